/*
 * Drives the download service under Robolectric. Each test stores bloque 11 in setUp and a pending
 * Descarga row, then starts the service with Iniciar. Terminar then plays the host's part: it
 * copies the package into the downloads directory, sets the request status on the shadow
 * DownloadManager and broadcasts ACTION_DOWNLOAD_COMPLETE. ProveedorDescargas, registered under
 * the "downloads" authority, serves the copied package, and the tests poll the stored row with
 * Entorno.Esperar. The order matters: the row must exist before Iniciar, and Terminar needs the
 * request id that the service wrote into the row when it enqueued.
 */
package mx.teldalio.Descargas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

import mx.teldalio.Db.BloqueBD;
import mx.teldalio.Db.DescargaBD;
import mx.teldalio.Entidades.Bloque;
import mx.teldalio.Entidades.Descarga;
import mx.teldalio.Entidades.TipoRecurso;
import mx.teldalio.Entorno;
import mx.teldalio.Utils.FileUtils;

/**
 * Descarga en segundo plano de los paquetes de los bloques. El DownloadManager es del anfitrión:
 * la prueba deja el archivo donde se pidió, fija el estatus y avisa que terminó.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicioDescargasTest {

    /**
     * Relative path, resolved against the test's working directory. The same zip is both the file
     * copied into place and the source of the expected MD5, so verification passes unless a test
     * seeds a different digest.
     */
    static final File PAQUETE = new File("stubs/editorial/datos/bloque11.zip");
    Application app;
    ShadowDownloadManager descargas;

    /** El proveedor "downloads" del anfitrión, por el que DownloadManager abre lo descargado. */
    public static class ProveedorDescargas extends ContentProvider {
        /**
         * Ignores the uri and mode and always opens the package's name inside the app's downloads
         * directory. If Terminar has not copied the file yet, the open throws and null is returned
         * instead.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(new File(FileUtils.getDirectoryDownloads(getContext()), PAQUETE.getName()),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception ex) {
                return null;
            }
        }
        /**
         * Only openFile is used; the other operations do nothing so that the provider can be
         * created.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The provider is created under the "downloads" authority so that content uris of that
     * authority reach it. Bloque 11 carries the same number that the pending rows in Pendiente
     * pass as 11.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        descargas = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        Robolectric.buildContentProvider(ProveedorDescargas.class).create("downloads");
        BloqueBD bloqueBD = new BloqueBD(app);
        bloqueBD.Agregar(new Bloque(11, 1, "Bloque 1", "", 1, 1, ""));
        bloqueBD.Close();
    }

    /**
     * Queues one bloque download in state Pendiente with the given expected digest. The url is
     * plain http, so the first test can check that the service requests the https form.
     */
    private void Pendiente(String md5) {
        DescargaBD descargaBD = new DescargaBD(app);
        descargaBD.Agregar(new Descarga("http://127.0.0.1/bloque11.zip", EstatusDescargas.Pendiente.ordinal(), md5,
                "Recursos Multimedia", 11, 1, TipoRecurso.Bloque, 1));
        descargaBD.Close();
    }

    /**
     * Opens and closes its own DescargaBD on every call, so each read sees what the service has
     * written since. Returns element 0 of DameDescargas(1), and the get fails when no row is
     * stored.
     */
    static Descarga Fila(Application app) {
        DescargaBD descargaBD = new DescargaBD(app);
        Descarga descarga = descargaBD.DameDescargas(1).get(0);
        descargaBD.Close();
        return descarga;
    }

    /**
     * create() runs onCreate, then startCommand(0, 1) runs onStartCommand with start id 1. The
     * retry test later restarts the same controller with start id 2.
     */
    private ServiceController<ServicioDescargas> Iniciar() {
        ServiceController<ServicioDescargas> servicio = Robolectric.buildService(ServicioDescargas.class).create().startCommand(0, 1);
        return servicio;
    }

    // Lo que hace el anfitrión al terminar la descarga
    private void Terminar(int estatus) throws Exception {
        // Only valid after Iniciar has queued the download, because getIdInterno must already hold
        // the DownloadManager request id.
        Descarga fila = Fila(app);
        // Files.copy fails if the target already exists, so within one test only one package can
        // be dropped into downloads this way.
        Files.copy(PAQUETE.toPath(), new File(FileUtils.getDirectoryDownloads(app), PAQUETE.getName()).toPath());
        // The status is set on the shadow request with that id, which the service reads when it
        // handles the broadcast.
        shadowOf(descargas.getRequest(fila.getIdInterno())).setStatus(estatus);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Test
    public void descargaVerificaYDescomprimeElPaqueteDelBloque() throws Exception {
        // Wifi must be active before starting; soloDescargaConWifiYSinUnLibroGuardandose shows
        // that without it nothing is enqueued.
        Entorno.Wifi();
        Pendiente(Entorno.Md5(PAQUETE));
        Iniciar();
        Descarga fila = Fila(app);
        // Right after start, with no completion yet, the row is already Descargando and the
        // request uri is the https form of the stored http url.
        assertEquals(EstatusDescargas.Descargando.ordinal(), fila.getStatus());
        assertEquals("https://127.0.0.1/bloque11.zip", shadowOf(descargas.getRequest(fila.getIdInterno())).getUri().toString());

        Terminar(DownloadManager.STATUS_SUCCESSFUL);
        // Verification and unzip finish off the main thread. The test waits for Terminado before
        // checking that audio.zip landed in Unidades/1.
        Entorno.Esperar(() -> Fila(app).getStatus() == EstatusDescargas.Terminado.ordinal());
        assertTrue(new File(FileUtils.getExternalUnitsDirectory(app, FileUtils.UnitsDirectory + "/1"), "audio.zip").exists());
    }

    @Test
    public void unaDescargaQueNoEsDeBloqueDaPasoALaSiguiente() throws Exception {
        Entorno.Wifi();
        DescargaBD descargaBD = new DescargaBD(app);
        descargaBD.Agregar(new Descarga("http://127.0.0.1/portada1.jpg", EstatusDescargas.Pendiente.ordinal(), "0",
                "Portada", 1, 0, TipoRecurso.Portada, 1));
        descargaBD.Close();
        Pendiente(Entorno.Md5(PAQUETE));
        Iniciar();
        Terminar(DownloadManager.STATUS_SUCCESSFUL);
        // Two queued rows, one portada and one bloque. After the first completion the service must
        // enqueue a second request, so the count reaches 2.
        Entorno.Esperar(() -> descargas.getRequestCount() == 2);
    }

    @Test
    public void unPaqueteConOtroMd5QuedaConError() throws Exception {
        Entorno.Wifi();
        // A digest that does not match the package, so the MD5 check rejects the file.
        Pendiente("0123456789abcdef0123456789abcdef");
        Iniciar();
        Terminar(DownloadManager.STATUS_SUCCESSFUL);
        Entorno.Esperar(() -> Fila(app).getStatus() == EstatusDescargas.Error.ordinal());
        // On a mismatch the row keeps this observation, the downloaded zip is deleted and nothing
        // is unzipped.
        assertEquals("Archivo erróneo (Md5)", Fila(app).getObservacion());
        assertFalse(new File(FileUtils.getDirectoryDownloads(app), PAQUETE.getName()).exists());
        assertFalse(new File(FileUtils.getExternalUnitsDirectory(app, FileUtils.UnitsDirectory + "/1"), "audio.zip").exists());
    }

    @Test
    public void unaDescargaFallidaSePideOtraVezYAlReiniciarQuedaConError() throws Exception {
        Entorno.Wifi();
        Pendiente(Entorno.Md5(PAQUETE));
        ServiceController<ServicioDescargas> servicio = Iniciar();
        // Keeps the first request id. A failed download is enqueued again, which shows up as a new
        // id on the same row while the status stays Descargando.
        int primera = Fila(app).getIdInterno();
        Terminar(DownloadManager.STATUS_FAILED);
        Entorno.Esperar(() -> Fila(app).getIdInterno() != primera);
        assertEquals(EstatusDescargas.Descargando.ordinal(), Fila(app).getStatus());

        // Un nuevo arranque revisa la descarga en curso con el anfitrión
        shadowOf(descargas.getRequest(Fila(app).getIdInterno())).setStatus(DownloadManager.STATUS_FAILED);
        // A second start on the same service checks the running request with DownloadManager. A
        // failure found this way ends in Error with no further retry, and it is written before
        // startCommand returns, since the asserts follow without Esperar.
        servicio.startCommand(0, 2);
        assertEquals(EstatusDescargas.Error.ordinal(), Fila(app).getStatus());
        assertEquals("Error al intentar realizar la descarga", Fila(app).getObservacion());
    }

    @Test
    public void soloDescargaConWifiYSinUnLibroGuardandose() throws Exception {
        // No Wifi has been set yet, so this first start enqueues nothing.
        Pendiente(Entorno.Md5(PAQUETE));
        Iniciar();
        assertEquals(0, descargas.getRequestCount());
        Entorno.Wifi();
        // setActualizando is static state shared by every test, so the finally block resets it
        // even when the assertion fails.
        ServicioDescargas.setActualizando(true);
        try {
            Iniciar();
            assertEquals(0, descargas.getRequestCount());
        } finally {
            ServicioDescargas.setActualizando(false);
        }
        // A connectivity change broadcast makes the app start the service again, which shows up as
        // a started-service intent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Entorno.Esperar(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(ServicioDescargas.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void unPaqueteNoCopiadoSeDescomprimeAlIniciar() throws Exception {
        Pendiente(Entorno.Md5(PAQUETE));
        DescargaBD descargaBD = new DescargaBD(app);
        // Puts the row in NoCopiado with request id 7 and copies the zip into downloads. Starting
        // the service must then verify and unzip it directly, without Terminar.
        descargaBD.ActualizarIdInterno(Fila(app).getIdDescarga(), 7, EstatusDescargas.NoCopiado.ordinal());
        descargaBD.Close();
        Files.copy(PAQUETE.toPath(), new File(FileUtils.getDirectoryDownloads(app), PAQUETE.getName()).toPath());
        Iniciar();
        Entorno.Esperar(() -> Fila(app).getStatus() == EstatusDescargas.Terminado.ordinal());
        assertTrue(new File(FileUtils.getExternalUnitsDirectory(app, FileUtils.UnitsDirectory + "/1"), "audio.zip").exists());
    }
}
