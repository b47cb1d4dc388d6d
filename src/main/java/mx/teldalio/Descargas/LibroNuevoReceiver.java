/*
 * Calls the listener's NuevoLibroDescargado for each received broadcast. It does nothing until
 * setListenerOnReceive has been given a listener.
 */
package mx.teldalio.Descargas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LibroNuevoReceiver extends BroadcastReceiver {
	
	private ILibroNuevoReceiver listener = null;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		if(listener != null) { 
			listener.NuevoLibroDescargado();
		}
	}

	public void setListenerOnReceive(ILibroNuevoReceiver listener) {
		this.listener = listener;
	}
}
