/*
 * Robolectric tests of the downloads viewer. Each test seeds the app's book and download
 * databases, builds the activity, and drains the main looper so the list is filled. They then read
 * the expandable list's rows by screen position: row 0 is the book's header, and rows 1 and 2 are
 * its cover and block downloads. The first test retries a failed block through a confirm dialog
 * and then clears the finished downloads. The second test starts with no data and expects the list
 * to refresh on the service's broadcast.
 */
package mx.teldalio.raviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import mx.teldalio.Db.DescargaBD;
import mx.teldalio.Db.LibroBD;
import mx.teldalio.Descargas.EstatusDescargas;
import mx.teldalio.Descargas.ServicioDescargas;
import mx.teldalio.Entidades.Descarga;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Entidades.TipoRecurso;

/**
 * El visor de descargas.
 */
@RunWith(RobolectricTestRunner.class)
public class VisorDescargasActivityTest {

    /**
     * The second test expects an empty list at start, so it relies on Robolectric giving each test
     * a fresh application with its own databases.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Seeds book 1 with a finished cover and a block whose download failed the MD5 check.
     */
    private void Datos() {
        LibroBD libroBD = new LibroBD(app);
        libroBD.Agregar(new Libro(1, "Ciencias 1", "", 1, "978-607-9000-12-4"));
        libroBD.Close();
        DescargaBD descargaBD = new DescargaBD(app);
        descargaBD.Agregar(new Descarga("http://127.0.0.1/portada1.jpg", EstatusDescargas.Terminado.ordinal(), "0", "Portada", 1, 1, TipoRecurso.Portada, 1));
        descargaBD.Agregar(new Descarga("http://127.0.0.1/bloque11.zip", EstatusDescargas.Pendiente.ordinal(), "0", "Recursos Multimedia", 11, 1, TipoRecurso.Bloque, 1));
        // The block's id is read back from the stored rows rather than assumed; get(1) counts on
        // the rows coming back in insertion order, cover first.
        int idBloque = descargaBD.DameDescargas(1).get(1).getIdDescarga();
        // The block is stored as Pendiente and then switched to Error with its message, so the
        // viewer finds it already failed.
        descargaBD.ActualizarObservaciones(idBloque, "Archivo erróneo (Md5)", "", EstatusDescargas.Error.ordinal());
        descargaBD.Close();
    }

    /**
     * getChildAt counts views on screen, so fila 1 and 2 are the cover and block only while book
     * 1's group is shown expanded under its header.
     */
    private static String Estatus(ExpandableListView lista, int fila) {
        return ((TextView) lista.getChildAt(fila).findViewById(R.id.tvEstatus)).getText().toString();
    }

    @Test
    public void muestraLasDescargasReintentaUnaFallidaYLimpiaLasTerminadas() {
        Datos();
        VisorDescargasActivity activity = Robolectric.buildActivity(VisorDescargasActivity.class).setup().get();
        ExpandableListView lista = activity.findViewById(R.id.elvVisor);
        // Lets the work posted on the main thread fill the list before any row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ciencias 1", ((TextView) lista.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Terminado", Estatus(lista, 1));
        assertEquals("Error", Estatus(lista, 2));
        assertEquals("Archivo erróneo (Md5)", ((TextView) lista.getChildAt(2).findViewById(R.id.tvErrorDesplegar)).getText().toString());
        ImageView icono = lista.getChildAt(2).findViewById(R.id.ivEstatus);
        assertEquals(R.drawable.error_descargas, shadowOf(icono.getDrawable()).getCreatedFromResId());
        assertTrue(activity.btnLimpiar.isEnabled());

        // Una descarga con error vuelve a la cola
        lista.performItemClick(lista.getChildAt(2), 2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the retry is confirmed, the block should show Pendiente again, its error text
        // should be hidden, and the download service should have been started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pendiente", Estatus(lista, 2));
        assertFalse(lista.getChildAt(2).findViewById(R.id.tvErrorDesplegar).isShown());
        assertEquals(ServicioDescargas.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Limpiar quita las terminadas tras confirmar
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_limpiar));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After clearing, only the retried block is left under the book, so it moves up to row 1.
        assertEquals(1, lista.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Pendiente", Estatus(lista, 1));
    }

    @Test
    public void seActualizaConElAvisoDelServicioYSinDescargasNoLimpia() {
        // No data is seeded first, so the button should be disabled and the empty-list view shown.
        VisorDescargasActivity activity = Robolectric.buildActivity(VisorDescargasActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.btnLimpiar.isEnabled());
        assertTrue(activity.findViewById(R.id.tvEmptyList).isShown());

        Datos();
        // The rows are added after the activity has loaded, so they can only appear if the
        // activity reloads on this broadcast action.
        activity.sendBroadcast(new Intent("com.gpoe.raviewer.Descargas.UPDATE_DOWNLOADS"));
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView lista = activity.findViewById(R.id.elvVisor);
        assertEquals("Error", Estatus(lista, 2));
        assertTrue(activity.btnLimpiar.isEnabled());
    }
}
