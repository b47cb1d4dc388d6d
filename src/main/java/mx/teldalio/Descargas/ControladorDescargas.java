/*
 * Runs a download queue stored in DescargaBD through the Android DownloadManager, one item at a
 * time. DescargarArchivo starts the next queued row only when no download is current.
 * ValidarDescargaActual asks DownloadManager about the current one and marks the row as Error if
 * it failed. LimpiarDescargasIncompletas cancels system downloads and returns their rows to
 * Pendiente. A row and its system download are linked by the internal id saved through
 * ActualizarIdInterno.
 */
package mx.teldalio.Descargas;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;

import mx.teldalio.Db.DescargaBD;
import mx.teldalio.Entidades.Descarga;
import mx.teldalio.Entidades.TipoRecurso;
import mx.teldalio.Utils.FileUtils;

public class ControladorDescargas {

	/**
	 * Builds the path from the downloads directory and the file name FileUtils takes from url.
	 * Returns false if that directory string is empty, if deletion fails, or on any exception.
	 */
	public static boolean EliminarArchivoDeDownloads(Context context, String url) {
		boolean resultado = false;
		try {
			String directorioDownload = FileUtils.getDirectoryDownloads(context);
			if(!directorioDownload.isEmpty()) {
				String archivo = directorioDownload + File.separator + FileUtils.getFileNameFromString(url);
				resultado = FileUtils.DeleteFile(archivo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	// Devuelve el siguiente item de la cola de descargas
	public static Descarga DescargarArchivo(Context context, Descarga descargaActual) {
		// A non-null descargaActual is returned unchanged, so nothing new starts while a download
		// is in progress.
		if(descargaActual == null) {
			// The -1 argument cancels leftover incomplete rows before the next item is chosen.
			LimpiarDescargasIncompletas(context, -1);
		
			DescargaBD baseDb = new DescargaBD(context);
			try {
				descargaActual = baseDb.DameSiguienteDescarga();
				if(descargaActual != null) {
					ControladorBloqueo.ObtenerWakeLock(context);

					String url = descargaActual.getUrlDescarga();
					String nombreArchivo = FileUtils.getFileNameFromString(url);

					// Target URLs are cut at the last '?' before the old local copy is found and
					// deleted, so the new file does not collide with it.
					String archivoParaEliminar = (descargaActual.getTipo() == TipoRecurso.Target)
							? FileUtils.getStringBeforeLastIndexOf(descargaActual.getUrlDescarga(), "?")
							: descargaActual.getUrlDescarga();

					EliminarArchivoDeDownloads(context, archivoParaEliminar);

					GestorDescargas gestorDescargas = new GestorDescargas(context);
					long idDescarga = gestorDescargas.Descargar(
							url,
							FileUtils.DownloadsDirectory,
							nombreArchivo,
							descargaActual.getDescripcion(),
							""
					);
					// Completion handling and ValidarDescargaActual look up the system download by
					// this internal id. The row moves to Descargando.
					descargaActual.setIdInterno((int) idDescarga);
					baseDb.ActualizarIdInterno(descargaActual.getIdDescarga(), idDescarga, EstatusDescargas.Descargando.ordinal());
				} else {
					ControladorBloqueo.LiberarWakeLock();
				}
			} catch (Exception e) {
				e.printStackTrace();
				descargaActual = null;
			}
			baseDb.Close();
		}
		return descargaActual;
	}

	/**
	 * Returns false only when DownloadManager reports STATUS_FAILED for the current id. In that
	 * case the row is set to Error with a message and the system entry is removed. Null input, a
	 * missing entry or any other status give true.
	 */
	public static boolean ValidarDescargaActual(Context context, Descarga descargaActual) {
		if(descargaActual == null) {
			return true;
		}
		boolean resultado = true;
		Cursor cursorDownloads;
		try {
			long idDescarga = descargaActual.getIdInterno();
			
	    	DownloadManager dwnManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		    DownloadManager.Query downloadQuery = new DownloadManager.Query();
		    downloadQuery.setFilterById(idDescarga, 0);
		    
		    cursorDownloads = dwnManager.query(downloadQuery);
		    
		    if(cursorDownloads != null) {
		    	if (cursorDownloads.moveToFirst()) {
			    	int status = cursorDownloads.getInt(cursorDownloads.getColumnIndex(DownloadManager.COLUMN_STATUS));
			    	int reason = cursorDownloads.getInt(cursorDownloads.getColumnIndex(DownloadManager.COLUMN_REASON));
					String observaciones = "";
					String detalles = "";
					// Si status = 16 significa que la descarga del archivo presento algun error y no se completo
			        switch (status) {
			        	case DownloadManager.STATUS_FAILED:
			        		// Example: ERROR_INSUFFICIENT_SPACE stores 'Espacio insuficiente'. An
			        		// HTTP 404 falls to the default case, and its details end in 'reason:
			        		// 404'.
			        		switch (reason) {
								case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
									observaciones = "El archivo ya existe en el directorio de descarga";
									detalles = "status: STATUS_FAILED,  reason: " + "ERROR_FILE_ALREADY_EXISTS";
									break;
								case DownloadManager.ERROR_INSUFFICIENT_SPACE:
									observaciones = "Espacio insuficiente";
									detalles = "status: STATUS_FAILED,  reason: " + "ERROR_INSUFFICIENT_SPACE";
									break;
								default:
									observaciones = "Error al intentar realizar la descarga";
									detalles = "status: STATUS_FAILED,  reason: " + reason;
									break;
							}
			        		DescargaBD baseDb = new DescargaBD(context);
			        		baseDb.ActualizarObservaciones(descargaActual.getIdDescarga(),
										observaciones, 
										detalles,
										EstatusDescargas.Error.ordinal());
			        		baseDb.Close();
			        		dwnManager.remove(idDescarga);
			        		resultado = false;
			        		break;
						default:
			        		resultado = true;
							break;
			        }
	    		}
		    	cursorDownloads.close();
	    	}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	/**
	 * Removes from DownloadManager each row that DameDescargasIncompletas returns, then resets it
	 * to internal id 0 and Pendiente. A null context or list does nothing, and the database is
	 * closed in finally.
	 */
	public static void LimpiarDescargasIncompletas(Context context, int idDescarga) {
		if(context != null) {
			DescargaBD baseDb = new DescargaBD(context);
			try {
				ArrayList<Descarga> descargas = baseDb.DameDescargasIncompletas(idDescarga);
				if(descargas != null) {
					DownloadManager dwnManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
					int total = descargas.size();
					for(int i = 0; i < total; i++) {
						Descarga actual = descargas.get(i);
						dwnManager.remove(actual.getIdInterno());
						baseDb.ActualizarIdInterno(actual.getIdDescarga(), 0, EstatusDescargas.Pendiente.ordinal());
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				baseDb.Close();
			}
		}
	}
	
}
