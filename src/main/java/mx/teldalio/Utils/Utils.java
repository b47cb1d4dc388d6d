package mx.teldalio.Utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class Utils {

    // El visor 360° sigue el movimiento del dispositivo solo si éste tiene giroscopio
    public static boolean canUseCardboard(Context ctx) {
        SensorManager sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }
}
