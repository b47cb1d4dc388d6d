package mx.teldalio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.Callable;

import editorial.ServidorEditorial;
import mx.teldalio.Utils.Constantes;

/**
 * Lo que las pruebas hacen por el anfitrión: el servidor de la editorial (stand-in) en este equipo,
 * la red Wi-Fi y la espera de las tareas en segundo plano.
 */
public class Entorno {

    public static ServidorEditorial IniciarServidor() throws Exception {
        return IniciarServidor(new File("stubs/editorial/datos"));
    }

    public static ServidorEditorial IniciarServidor(File datos) throws Exception {
        ServidorEditorial servidor = new ServidorEditorial(0, datos);
        Constantes.getlist = servidor.getUrl() + "getlist/";
        Constantes.getbook = servidor.getUrl() + "getbook/";
        return servidor;
    }

    public static void Wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // Deja correr el tiempo del hilo principal hasta que se cumpla la condición (10 s como máximo)
    public static void Esperar(Callable<Boolean> condicion) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condicion.call())
                return;
            Thread.sleep(20);
        }
        fail("La condición no se cumplió a tiempo");
    }

    public static String Md5(File archivo) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(archivo.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
