/*
 * Started service that works through the download queue while the device is on Wi-Fi. Each start
 * command unzips, in the background, blocks that were left uncopied. It then starts or checks a
 * download through ControladorDescargas, or aborts everything when Wi-Fi is off or Actualizando is
 * set. A receiver for DownloadManager completion events reads the current download's status. A
 * finished Bloque is checked by MD5 and unzipped into its book's units directory before the next
 * item starts. descargaActual is the shared state, with null meaning idle, and success paths reset
 * it before calling DescargarArchivo again.
 */
package mx.teldalio.Descargas;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import mx.teldalio.Db.BloqueBD;
import mx.teldalio.Db.DescargaBD;
import mx.teldalio.Entidades.Descarga;
import mx.teldalio.Entidades.TipoRecurso;
import mx.teldalio.Utils.FileUtils;
import mx.teldalio.Utils.MdCinco;

import net.lingala.zip4j.core.ZipFile;

public class ServicioDescargas extends Service {

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	BroadcastDescargas broadcastDescargas = null;
	/**
	 * Download currently in DownloadManager, or null; a new item is started only while this is
	 * null.
	 */
	Descarga descargaActual = null;
	/**
	 * Static flag set through setActualizando; while it is true, onStartCommand aborts instead of
	 * downloading.
	 */
	private static boolean Actualizando = false;
	
	public ServicioDescargas() { }
	
	static public void IniciarServicioControlador(Context context) {
		try {
			Intent intent = new Intent(context,ServicioDescargas.class);
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setActualizando(boolean actualizando) {
		Actualizando = actualizando;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		ShowLog("onCreate");
		// Registered once per service instance, so repeated start commands share this receiver.
		IntentFilter filtro = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		broadcastDescargas = new BroadcastDescargas();
		registerReceiver(broadcastDescargas, filtro);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			ShowLog("onStartCommand");
			
			// Validamos descargas no copiadas
			atDescargasNoCopiadas arCopiar = new atDescargasNoCopiadas();
			// Runs in the background, so blocks may be unzipped while the download below starts.
			arCopiar.execute();
			
			// Validamos InternetConnection
			int status = InternetUtils.getConnectivityStatus(this);
			
			// Any status other than Wi-Fi, or a set flag, cancels system downloads and releases
			// the wake lock.
			if ((status == InternetUtils.TYPE_WIFI) && (!Actualizando)) {
				DescargarArchivo();
			} else {
				AbortarProceso();
			}
			
		} catch(Exception e ) {
			e.printStackTrace();
		}
		// START_STICKY lets the system recreate the service, and the new instance starts with
		// descargaActual null.
		return START_STICKY;
	}

	// Abortamos por completo una descarga que se tenia iniciada o en espera
	private void AbortarProceso() {
		// After this, a late completion broadcast queries id 0 instead of the cancelled download.
		descargaActual = null;
		ControladorDescargas.LimpiarDescargasIncompletas(this, -1);
		ControladorBloqueo.LiberarWakeLock();
	}
	
	@Override
	public void onDestroy() {
		ShowLog("onDestroy");
		AbortarProceso();
		if(broadcastDescargas != null) {
			unregisterReceiver(broadcastDescargas);
		}
	}

	private void DescargarArchivo() {
		NotificarVisorDescargas();
		
		// Validamos tipo de descarga a ejecutar y con esto obtenemos la descarga mas reciente de la Cola
		if(!ControladorDescargas.ValidarDescargaActual(this, descargaActual)) {
			// A failed current download is dropped, so the next call starts a new queued item
			// instead of returning it.
			descargaActual = null;
		}
		
		// If descargaActual is still set, it comes back unchanged, so a start command during a
		// running download keeps it.
		descargaActual = ControladorDescargas.DescargarArchivo(this, descargaActual);
	}
	
	/**
	 * Resets and moves to the next item only when Wi-Fi is up; otherwise descargaActual stays set.
	 */
	private void DescargaErronea() {
		ShowLog("DescargaErronea");
		try {
			int status = InternetUtils.getConnectivityStatus(this);
			if (status == InternetUtils.TYPE_WIFI) {
				descargaActual = null;
				
				// Intentamos volver a descargar la misma
				DescargarArchivo(); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Bloque files go to ProcesarRecurso, which starts the next item in onPostExecute. Other types
	 * move to the next item immediately.
	 */
	private void DescargaCompletada() {
		try {
			ShowLog("DescargaCompletada");
			if(descargaActual == null) {
				return;
			}
			
			switch (descargaActual.getTipo()) {
				case Bloque :
					String archivoDescarga = 
						FileUtils.getDirectoryDownloads(this) 
							+ File.separator 
							+ FileUtils.getFileNameFromString(descargaActual.getUrlDescarga());

					ProcesarRecurso procesarRecurso = new ProcesarRecurso(this, descargaActual, archivoDescarga);
					procesarRecurso.execute();
					break;
				default :
					descargaActual = null;
					DescargarArchivo();
					break;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the background threads of both AsyncTasks. The row is set to Terminado when
	 * unzipping succeeds or NoCopiado when it fails, and an update is broadcast only on success.
	 */
	private boolean ProcesarBloque(Context context, Descarga descarga) {
		boolean resultado = false;
		EstatusDescargas estatus;
		String directorioZip = FileUtils.getDirectoryDownloads(context) + File.separator + FileUtils.getFileNameFromString(descarga.getUrlDescarga());
		String directorioDestino = getDirectorioDestino(context, descarga.getTipo(), descarga.getIdBloque());
		boolean descomprimir = Unzip(directorioZip, directorioDestino);
		if(descomprimir) {
			resultado = true;
			estatus = EstatusDescargas.Terminado;
		} else {
			estatus = EstatusDescargas.NoCopiado;
		}
		ActualizarDescarga(context, descarga.getIdDescarga(), estatus.ordinal());
		if(estatus == EstatusDescargas.Terminado) {
			NotificarVisorDescargas();
		}
		return resultado;
	}

	/**
	 * Gives false if the file is missing or extraction throws. setRunInThread(false) makes
	 * extractAll block, so the result reflects the finished extraction.
	 */
	private boolean Unzip(String directorioZip, String directorioDestino) {
		boolean resultado = false;
		File zipFile = new File(directorioZip);
		if(zipFile.exists()) {
			try {
				ZipFile zip = new ZipFile(directorioZip);
				zip.setRunInThread(false);
				if(zip.isEncrypted()) {
					zip.setPassword("ZIP_PASSWORD_PLACEHOLDER");
				}
				zip.extractAll(directorioDestino);
				resultado = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultado;
	}

	private void ActualizarDescarga(Context context, int idDescarga, int estatus) {
		DescargaBD baseDb = new DescargaBD(context);
		try {
			baseDb.ActualizarEstatus(idDescarga, estatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			baseDb.Close();
		}
	}
	
	/**
	 * Example: a block whose getIdLibro is 3 unpacks into getExternalUnitsDirectory(context,
	 * UnitsDirectory + "/3"). Other types get an empty string.
	 */
	private String getDirectorioDestino(Context context, TipoRecurso tipoRecurso, int idPadre) {
		String directorioDestino = "";
		if(tipoRecurso == TipoRecurso.Bloque) {
			BloqueBD baseDb = new BloqueBD(context);
			try {
				directorioDestino  = FileUtils.getExternalUnitsDirectory(context, FileUtils.UnitsDirectory
						+ "/" 
						+ baseDb.getIdLibro(idPadre));
			} finally {
				baseDb.Close();
			}
		}
		return directorioDestino;
	}

	private class BroadcastDescargas extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the current download's stored id is queried; the id carried in the broadcast
			// intent is not read.
			long id = 0;
			if(descargaActual != null) {
				id = descargaActual.getIdInterno();
			}
			
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			downloadQuery.setFilterById(id, 0);
			Cursor descargaCursor = manager.query(downloadQuery);
			if (descargaCursor.moveToFirst()) {
				int status = descargaCursor.getInt(descargaCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int reason = descargaCursor.getInt(descargaCursor.getColumnIndex(DownloadManager.COLUMN_REASON));
				
				if (status == DownloadManager.STATUS_SUCCESSFUL) {	
					boolean error = false;
					try {
						// Opening and closing the downloaded file checks that it is readable. If
						// that fails, it is handled like a failed download.
						manager.openDownloadedFile(id).close();
						ShowLog("Fichero obtenido con Exito");
					} catch (Exception fallo) {
						error = true;
						ShowLog("Exception: " + fallo.getMessage());
					}
					
					if(error) {
						DescargaErronea();
					} else {
						DescargaCompletada();
					}
				}
				else if (status == DownloadManager.STATUS_FAILED) {	
					
					// Reason code converted to a Spanish message, empty for codes the method does
					// not list.
					String razon = checkReason(reason);
					ShowLog("FAILED: " + razon);
					
					DescargaBD baseDb = new DescargaBD(ServicioDescargas.this);
	        		try {
	        			int idDescarga = descargaActual.getIdDescarga();
						
	        			// The message is saved with the row's current status; the status becomes
	        			// Error below only for the listed reasons.
	        			baseDb.ActualizarObservaciones(idDescarga, razon, "", descargaActual.getStatus());
						// Insufficient space clears the item without a retry, so nothing starts
						// until the next start command.
						if(reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
							descargaActual = null;
						} else {
							// Example: 404 or ERROR_CANNOT_RESUME sets Error, while
							// ERROR_TOO_MANY_REDIRECTS or a 5xx code leaves the status as it is.
							// Either way DescargaErronea then moves on.
							if ((reason == DownloadManager.ERROR_CANNOT_RESUME)
									|| (reason == DownloadManager.ERROR_FILE_ERROR)
									|| (reason == DownloadManager.ERROR_HTTP_DATA_ERROR)
									|| (reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE)
									|| (reason == DownloadManager.ERROR_UNKNOWN)
									|| ((reason >= 400) && (reason < 500))) {
								ShowLog("FAILED: " + reason);
								baseDb.ActualizarEstatus(idDescarga, EstatusDescargas.Error.ordinal());
							}
							DescargaErronea();
						} 
	        		} catch(Exception errorFailed ) {
	        			errorFailed.printStackTrace();
	        			ShowLog("FAILED: " + errorFailed.getMessage());
	        		}
	        		baseDb.Close();				
				}
				else if (status == DownloadManager.STATUS_PAUSED) {
					ShowLog("PAUSED: " + reason);
				}
				else if (status == DownloadManager.STATUS_PENDING) {
					ShowLog("PENDING: " + reason);
				}
				else if (status == DownloadManager.STATUS_RUNNING) {
					ShowLog("RUNNING: " + reason);
				}
			}
			descargaCursor.close();	
		}
	}

	private void NotificarVisorDescargas() {
		// Broadcasts the update action with no extras to any receiver registered for it.
		String ACTION_UPDATE_DOWNLOADS = "com.gpoe.raviewer.Descargas.UPDATE_DOWNLOADS";
		this.sendBroadcast(new Intent(ACTION_UPDATE_DOWNLOADS));  
	}
	
	/**
	 * Adds '. Id:' and the code to the message. Examples: 404 gives 'Recurso no encontrado.
	 * Id:404', 503 gives 'Error en el servidor. Id:503', and an unlisted 420 gives an empty
	 * string.
	 */
	private String checkReason(int reason) {
		String razon = "";
		if (reason == 400) {
			razon = "Solicitud incorrecta. La solicitud contiene sintaxis errónea y no debería repetirse";
		} else if (reason == 401) {
			razon = "No autorizado";
		} else if (reason == 403) {
			razon = "Prohibido, el servidor se rehúsa a responderla";
		} else if (reason == 404) {
			razon = "Recurso no encontrado";
		} else if (reason == 405) {
			razon = "Método no permitido";
		} else if (reason == 406) {
			razon = "No aceptable";
		} else if (reason == 407) {
			razon = "Autenticación Proxy requerida";
		} else if (reason == 408) {
			razon = "Tiempo de espera agotado";
		} else if (reason == 409) {
			razon = "La solicitud no pudo ser procesada debido a un conflicto con el estado actual del recurso";
		} else if (reason == 410) {
			razon = "El recurso solicitado ya no está disponible y no lo estará de nuevo";
		} else if (reason == 411) {
			razon = "Requiere longitud";
		} else if (reason == 412) {
			razon = "Falló precondición";
		} else if (reason == 413) {
			razon = "Solicitud demasiado larga";
		} else if (reason == 414) {
			razon = "URI demasiado larga";
		} else if (reason == 415) {
			razon = "Tipo de medio no soportado";
		} else if (reason == 416) {
			razon = "Rango solicitado no disponible";
		} else if (reason == 417) {
			razon = "Falló expectativa";
		} else if (reason == 418) {
			razon = "Error 418";
		} else if (reason == 422) {
			razon = "Entidad no procesable";
		} else if (reason == 423) {
			razon = "Bloqueado";
		} else if (reason == 424) {
			razon = "Falló dependencia";
		} else if (reason == 425) {
			razon = "Colección sin ordenar";
		} else if (reason == 426) {
			razon = "Actualización requerida";
		} else if (reason == 429) {
			razon = "Demasiadas peticiones";
		} else if (reason == 449) {
			razon = "Error 449";
		} else if (reason == DownloadManager.ERROR_UNKNOWN) {
			//1000
			razon = "Error desconocido";
		} else if (reason == DownloadManager.ERROR_FILE_ERROR) {
			//1001
			razon = "Archivo Erróneo";
		} else if (reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE) {
			//1002
			razon = "La petición no se puede manejar";
		} else if (reason == DownloadManager.ERROR_HTTP_DATA_ERROR) {
			//1004
			razon = "Error de recepción o procesamiento de datos";
		} else if (reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS) {
			//1005
			razon = "Error redireccionamiento";
		} else if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
			//1006
			razon = "Espacio insuficiente";
		} else if (reason == DownloadManager.ERROR_DEVICE_NOT_FOUND) {
			//1007
			razon = "dispositivo externo no encontrado";
		} else if (reason == DownloadManager.ERROR_CANNOT_RESUME) {
			//1008
			razon = "No puede reanudar";
		} else if (reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS) {
			//1009
			razon = "El archivo ya existe";
		}
		if (reason >= 500) {
			razon = "Error en el servidor";
		}

		if(!razon.isEmpty()) {
			razon = razon + ". Id:" + reason;
		}
		return razon;
	}
	
	/**
	 * Runs ProcesarBloque again for each Bloque row that DameDescargasNoCopiadas returns. The
	 * database is closed in finally if it was opened.
	 */
	private class atDescargasNoCopiadas extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			DescargaBD baseDb = null;
			try {
				baseDb = new DescargaBD(ServicioDescargas.this);
				ArrayList<Descarga> descargasNoCopiadas = baseDb.DameDescargasNoCopiadas();
				if(descargasNoCopiadas != null) {
					int total = descargasNoCopiadas.size();
					for(int i = 0; i < total; i++) {
						if (descargasNoCopiadas.get(i).getTipo() == TipoRecurso.Bloque) {
							ProcesarBloque(ServicioDescargas.this, descargasNoCopiadas.get(i));
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
		      	if(baseDb != null) {
		      		baseDb.Close();
		      	}
			}
			return null;
		}
	}

	/**
	 * ** ProcesarRecurso - S e c c i ó n **
	 **/
	private class ProcesarRecurso extends AsyncTask<Object, Object, Boolean> {
		Context context = null;
		Descarga descarga = null;
		String archivoDescargado = "";

		public ProcesarRecurso(Context context, Descarga descarga,String archivoDescargado) {
			this.context = context;
			this.descarga = descarga;
			this.archivoDescargado = archivoDescargado;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Unpacks only when the file's MD5 matches the row's value. Otherwise it deletes the
			// file and sets the row to Error.
			boolean esArchivoCorrecto = MdCinco.esArchivoValido(
					archivoDescargado, descarga.getMD5());
			boolean exitoBloque = false;
			if (esArchivoCorrecto) {
				exitoBloque = ProcesarBloque(context, descarga);
			} else {
				ControladorDescargas.EliminarArchivoDeDownloads(context,
						descarga.getUrlDescarga());
				DescargaBD baseDb = new DescargaBD(context);
				baseDb.ActualizarObservaciones(descarga.getIdDescarga(),
						"Archivo erróneo (Md5)",
						"El tamaño del archivo no es válido, el MD5 no coincide",
						EstatusDescargas.Error.ordinal());
				baseDb.Close();
				exitoBloque = false;
			}
			return exitoBloque;
		}

		@Override
		protected void onPostExecute(Boolean procesoEjecutado) {
			// Runs on the main thread and moves to the next queued item whatever the result.
			descargaActual = null;
			DescargarArchivo();
		}
	}

	private void  ShowLog(String msg) {
	}
}
