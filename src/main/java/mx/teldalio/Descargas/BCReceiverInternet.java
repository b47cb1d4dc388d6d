/*
 * Receives a broadcast and, whatever its intent, sends a start command to ServicioDescargas.
 */
package mx.teldalio.Descargas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BCReceiverInternet extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    ServicioDescargas.IniciarServicioControlador(context);
  }

}
