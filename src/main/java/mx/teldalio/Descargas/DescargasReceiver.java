/*
 * Passes each received broadcast to the listener's Actualizar. While no listener is set,
 * broadcasts are ignored.
 */
package mx.teldalio.Descargas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DescargasReceiver extends BroadcastReceiver {
	
	private IDescargasReceiver listener = null;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		if(listener != null) { 
			listener.Actualizar();
		}
	}

	public void setListenerOnReceive(IDescargasReceiver listener) {
		this.listener = listener;
	}
}
