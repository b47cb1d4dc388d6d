/*
 * Enqueues one file with DownloadManager and returns the system id that callers use to track it.
 */
package mx.teldalio.Descargas;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class GestorDescargas {

	public Context ctx = null;
	
	DownloadManager dwnManager = null;

	public GestorDescargas(Context context) {
		ctx = context;
	}

	public long Descargar(String descarga, String rutaArchivo, String nombreArchivo, String tituloDescarga, String notificacionDescarga) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
			if(descarga.startsWith("http:")) {
				descarga = descarga.replace("http:","https:");
			}
		}
	    Uri destinoDescarga = Uri.parse(descarga);
	    DownloadManager.Request request = new DownloadManager.Request(destinoDescarga);
	    // Downloads are allowed only over Wi-Fi and never while roaming. Progress shows as a
	    // notification but is hidden from the system Downloads UI.
	    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);
	    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setVisibleInDownloadsUi(false);
	    request.setDescription(notificacionDescarga);
	    request.setTitle(tituloDescarga);
	    // The file is saved as nombreArchivo inside the rutaArchivo folder of the app-specific
	    // external files directory.
	    request.setDestinationInExternalFilesDir(ctx, rutaArchivo, nombreArchivo);
	    dwnManager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
	    return dwnManager.enqueue(request);
	}
}
