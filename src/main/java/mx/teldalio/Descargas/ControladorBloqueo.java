/*
 * Keeps one partial wake lock in a static field, shared by all callers. It is created on the first
 * acquire, reused afterwards, and held until LiberarWakeLock releases it.
 */
package mx.teldalio.Descargas;

import android.content.Context;
import android.os.PowerManager;

public class ControladorBloqueo {	
	public static PowerManager.WakeLock wl = null;
	
	public static void LiberarWakeLock() {      
		if(wl != null) {
			if(wl.isHeld()) {
				wl.release();
			}
		}
	}
	
	public static void ObtenerWakeLock(Context context) {
		if(wl == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			if(pm != null) {
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raviewer:mywakelocktag");
			}
		}  
		if(!wl.isHeld()) {
			wl.acquire();
		}
	}
}
