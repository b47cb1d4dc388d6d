package mx.teldalio.raviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import editorial.ServidorEditorial;
import mx.teldalio.Db.DescargaBD;
import mx.teldalio.Db.IndiceBD;
import mx.teldalio.Db.IndiceRecursoBD;
import mx.teldalio.Db.LibroBD;
import mx.teldalio.Descargas.EstatusDescargas;
import mx.teldalio.Descargas.ServicioDescargas;
import mx.teldalio.Entidades.Descarga;
import mx.teldalio.Entidades.TipoRecurso;
import mx.teldalio.Entorno;
import mx.teldalio.Utils.Constantes;
import mx.teldalio.Utils.FileUtils;

/**
 * Instalar un libro desde el servidor de la editorial.
 */
@RunWith(RobolectricTestRunner.class)
public class ActualizacionesActivityTest {

    ServidorEditorial servidor;
    Application app;

    @Before
    public void setUp() throws Exception {
        servidor = Entorno.IniciarServidor();
        Entorno.Wifi();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stops this test's server; the next setUp starts a new one on a free port.
        servidor.Detener();
    }

    /**
     * Passes the isbn in the URL extra. setup() runs create, start and resume, and the install
     * finishes off the main thread, so the helper waits for isFinishing.
     */
    private ActualizacionesActivity Instalar(String isbn) throws Exception {
        Intent intent = new Intent(app, ActualizacionesActivity.class).putExtra(ActualizacionesActivity.URL, isbn);
        final ActualizacionesActivity activity = Robolectric.buildActivity(ActualizacionesActivity.class, intent).setup().get();
        Entorno.Esperar(activity::isFinishing);
        return activity;
    }

    /**
     * Scans every broadcast sent so far and keeps the last one with the LIBRO_DESCARGADO action,
     * or returns null when none was sent.
     */
    private Intent UltimoLibroDescargado() {
        List<Intent> enviados = shadowOf(app).getBroadcastIntents();
        Intent ultimo = null;
        for (Intent i : enviados)
            if (DescargasLibrosFragment.INTENT_FILTER_LIBRO_DESCARGADO.equals(i.getAction()))
                ultimo = i;
        return ultimo;
    }

    @Test
    public void guardaElLibroSusBloquesIndicesYDescargas() throws Exception {
        Instalar("978-607-9000-12-4");

        LibroBD libroBD = new LibroBD(app);
        assertEquals("Ciencias 1", libroBD.dameLibro(1).getNombre());
        libroBD.Close();
        IndiceBD indiceBD = new IndiceBD(app);
        // Block 11 has four indices. Index 111's image is a local file after install, and its
        // resource points at audio.zip under Unidades/1, where ServicioDescargas later unzips.
        assertEquals(4, indiceBD.DameIndices(11).size());
        assertTrue(new File(indiceBD.DameIndice(111).getUrlImagen()).exists());
        indiceBD.Close();
        IndiceRecursoBD recursoBD = new IndiceRecursoBD(app);
        assertEquals(FileUtils.getExternalUnitsDirectory(app, FileUtils.UnitsDirectory) + "/1/audio.zip",
                recursoBD.DameRecursoIndice(111).getArchivo());
        recursoBD.Close();
        assertTrue(new File(FileUtils.getDirectoryCoverPage(app), "portada1.jpg").exists());

        DescargaBD descargaBD = new DescargaBD(app);
        List<Descarga> descargas = descargaBD.DameDescargas(1);
        descargaBD.Close();
        // Six download rows: only bloque rows stay Pendiente for the service, and every other type
        // was fetched during install and is Terminado.
        assertEquals(6, descargas.size());
        for (Descarga d : descargas) {
            EstatusDescargas esperado = d.getTipo() == TipoRecurso.Bloque ? EstatusDescargas.Pendiente : EstatusDescargas.Terminado;
            assertEquals(esperado.ordinal(), d.getStatus());
        }

        assertEquals(ServicioDescargas.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent resultado = UltimoLibroDescargado();
        assertTrue(resultado.getBooleanExtra("TODO_OK", false));
        assertEquals("978-607-9000-12-4", resultado.getStringExtra("ISBN"));
    }

    @Test
    public void unIsbnDesconocidoTerminaConElErrorYSuCodigo() throws Exception {
        ActualizacionesActivity activity = Instalar("0000000000000");
        String texto = ((TextView) activity.findViewById(R.id.tvTxt)).getText().toString();
        // The shown text is the error_descargar_json string followed by a space and the code 3.
        assertEquals(app.getString(R.string.error_descargar_json) + " 3", texto);
        assertFalse(UltimoLibroDescargado().getBooleanExtra("TODO_OK", true));
        LibroBD libroBD = new LibroBD(app);
        assertTrue(libroBD.dameLibros().isEmpty());
        libroBD.Close();

        // El usuario sale antes de que el servidor responda con el fallo: el aviso llega igual
        int enviados = shadowOf(app).getBroadcastIntents().size();
        // A loopback socket with backlog 1 that never answers on its own, so the test decides when
        // the blocked request gets its reply.
        try (ServerSocket lento = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Overrides the url that IniciarServidor set; the next test's setUp sets it again.
            Constantes.getbook = "http://127.0.0.1:" + lento.getLocalPort() + "/getbook/";
            Intent intent = new Intent(app, ActualizacionesActivity.class).putExtra(ActualizacionesActivity.URL, "0000000000000");
            ActivityController<ActualizacionesActivity> pantalla = Robolectric.buildActivity(ActualizacionesActivity.class, intent).setup();
            try (Socket peticion = lento.accept()) {
                // The activity is destroyed while its request is pending, and only then is the 404
                // written. The broadcast count must still grow.
                pantalla.destroy();
                peticion.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                Entorno.Esperar(() -> shadowOf(app).getBroadcastIntents().size() > enviados);
            }
        }
        assertFalse(UltimoLibroDescargado().getBooleanExtra("TODO_OK", true));
    }

    @Test
    public void siFallaLaDescargaDeLaPortadaNoGuardaElLibroYAvisaElFallo() throws Exception {
        // A copy of the server data without portada2.jpg, so the cover download for this book's
        // install fails.
        File datos = new File(app.getCacheDir(), "datos");
        assertTrue(datos.mkdirs());
        for (File f : new File("stubs/editorial/datos").listFiles())
            if (!f.getName().equals("portada2.jpg"))
                Files.copy(f.toPath(), new File(datos, f.getName()).toPath());
        // The first server is stopped before the copy is served, so tearDown only has the new one
        // to stop.
        servidor.Detener();
        servidor = Entorno.IniciarServidor(datos);

        Instalar("978-607-9000-13-1");
        assertFalse(UltimoLibroDescargado().getBooleanExtra("TODO_OK", true));
        LibroBD libroBD = new LibroBD(app);
        assertTrue(libroBD.dameLibros().isEmpty());
        libroBD.Close();
    }
}
