package mx.teldalio.Callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Descripción: BroadcastReceiver que notifica la descarga finalizada de un archivo. Utiliza la interfaz ILibroDescargadoReceiver para comunicarse con quien lo escucha.
 */

 public  class LibroDescargadoReceiver extends BroadcastReceiver {
     /**
      * Only one listener is held; a later setListenerOnReceive call replaces the previous one.
      */
     private ILibroDescargadoReceiver listener = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no listener set, the broadcast is dropped and the result is lost.
            if(listener != null){
                // Missing extras fall back to false and empty strings, so a bare broadcast reports
                // a failed download.
                boolean todoOK = intent.getExtras().getBoolean("TODO_OK", false);
                String isbn = intent.getExtras().getString("ISBN", "");
                String subSistema = intent.getExtras().getString("SUBSISTEMA", "");
                listener.LibroDescargado(isbn, subSistema, todoOK);
            }
        }

        public void setListenerOnReceive(ILibroDescargadoReceiver listener){
            this.listener = listener;
    }
}
