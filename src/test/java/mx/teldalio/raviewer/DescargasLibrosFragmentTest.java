/*
 * Robolectric tests for the catalog tab of MainActivity, run against the local publisher server
 * that setUp starts and tearDown stops. Each test builds a fresh MainActivity and finds its
 * DescargasLibrosFragment. It then drives the catalog RecyclerView by clicking cells, filling in
 * the ISBN dialog and sending broadcasts, and checks labels, toasts and the intents the activity's
 * shadow records. Books stored beforehand with Guardar decide which label each cell shows and
 * which path a click takes. Helpers that read the activity field only work after AbrirCatalogo or
 * the test itself has assigned it.
 */
package mx.teldalio.raviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import editorial.ServidorEditorial;
import mx.teldalio.Db.LibroBD;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Entorno;
import mx.teldalio.Utils.Preferences;

/**
 * El catálogo y obtener un libro del catálogo.
 */
@RunWith(RobolectricTestRunner.class)
public class DescargasLibrosFragmentTest {

    /**
     * A fresh publisher server is started for each test; sinWifiOConFallaMuestraLaVistaVacia stops
     * it early to force a load failure.
     */
    ServidorEditorial servidor;
    Application app;
    /**
     * Assigned by AbrirCatalogo or by the test itself; Catalogo lookups, Celda clicks and the
     * shadow intent checks all read it.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        servidor = Entorno.IniciarServidor();
        app = RuntimeEnvironment.getApplication();
        // Clears the prompt flag, which MainActivityTest shows governs the first-run guides, so no
        // guide is expected over the screen here.
        new Preferences(app).setPrompt(false);
    }

    @After
    public void tearDown() {
        servidor.Detener();
    }

    /**
     * Stores a book in the local database as already downloaded, with an empty third field, and
     * closes the connection before any activity is built.
     */
    static void Guardar(Application app, int id, String nombre, int version, String isbn) {
        LibroBD libroBD = new LibroBD(app);
        libroBD.Agregar(new Libro(id, nombre, "", version, isbn));
        libroBD.Close();
    }

    /**
     * Returns the first DescargasLibrosFragment among the activity's fragments, or null when none
     * is attached.
     */
    static DescargasLibrosFragment Catalogo(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DescargasLibrosFragment)
                return (DescargasLibrosFragment) f;
        return null;
    }

    /**
     * Builds and resumes a MainActivity, then hands Entorno.Esperar a condition that holds once
     * the adapter is set and position 1 has a view holder, meaning the server list is loaded and
     * that row is laid out.
     */
    private RecyclerView AbrirCatalogo() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView catalogo = Catalogo(activity).getView().findViewById(R.id.recycler_view);
        Entorno.Esperar(() -> catalogo.getAdapter() != null && catalogo.findViewHolderForAdapterPosition(1) != null);
        return catalogo;
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out, so only
     * positions already on screen may be passed.
     */
    private static View Celda(RecyclerView catalogo, int posicion) {
        return catalogo.findViewHolderForAdapterPosition(posicion).itemView;
    }

    @Test
    public void muestraSeccionesYLibrosConSuEstatus() throws Exception {
        Entorno.Wifi();
        Guardar(app, 1, "Ciencias 1", 1, "978-607-9000-12-4");
        Guardar(app, 3, "Español 3", 1, "978-607-9000-14-8");
        RecyclerView catalogo = AbrirCatalogo();

        // Five items mix section headers and books. Position 1 (ISBN ending 12-4, stored at
        // version 1) carries the update label, position 2 (not stored) has no label, and position
        // 4 (ISBN ending 14-8, stored) shows the downloaded label.
        assertEquals(5, catalogo.getAdapter().getItemCount());
        assertEquals(R.drawable.label_actualizacion, Etiqueta(catalogo, 1));
        assertEquals(View.GONE, Celda(catalogo, 2).findViewById(R.id.imageViewLabelGreen).getVisibility());
        assertEquals(R.drawable.label_descargado, Etiqueta(catalogo, 4));
        assertEquals(View.GONE, Catalogo(activity).getView().findViewById(R.id.tvEmptyList).getVisibility());

        // Al desplazarse, el encabezado fijo muestra la sección de arriba
        catalogo.scrollBy(0, 20);
        // The fragment's root view holds the sticky header as its second child, and the header's
        // first child is the TextView with the section name.
        ViewGroup encabezado = (ViewGroup) ((ViewGroup) Catalogo(activity).getView()).getChildAt(1);
        assertEquals(View.VISIBLE, encabezado.getVisibility());
        assertEquals("Secundaria", ((TextView) encabezado.getChildAt(0)).getText().toString());
    }

    /**
     * Asserts that the label image is visible and returns the drawable resource it was created
     * from, read through Robolectric's drawable shadow.
     */
    private static int Etiqueta(RecyclerView catalogo, int posicion) {
        ImageView etiqueta = Celda(catalogo, posicion).findViewById(R.id.imageViewLabelGreen);
        assertEquals(View.VISIBLE, etiqueta.getVisibility());
        return shadowOf(etiqueta.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sinWifiOConFallaMuestraLaVistaVacia() throws Exception {
        // No Entorno.Wifi call comes before this first activity, and it is expected to show the
        // empty view.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View vacia = Catalogo(activity).getView().findViewById(R.id.tvEmptyList);
        assertEquals(View.VISIBLE, vacia.getVisibility());

        Entorno.Wifi();
        // With Wifi on but the server stopped, the load fails. Only the start of the toast is
        // compared with the error string, so text after it does not matter.
        servidor.Detener();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View vaciaConFalla = Catalogo(activity).getView().findViewById(R.id.tvEmptyList);
        Entorno.Esperar(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_json_libros)));
        assertEquals(View.VISIBLE, vaciaConFalla.getVisibility());
    }

    @Test
    public void pideLosUltimosSeisDigitosDelIsbnAntesDeInstalar() throws Exception {
        Entorno.Wifi();
        // Write-storage permission is granted before any click; the test then expects the ISBN
        // dialog to be the latest dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView catalogo = AbrirCatalogo();

        Celda(catalogo, 2).findViewById(R.id.item_image_view).performClick();
        // A wrong six-digit answer gives the isbn_incorrecto toast and starts no activity.
        Capturar("123456");
        assertEquals(app.getString(R.string.isbn_incorrecto), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Celda(catalogo, 2).findViewById(R.id.item_image_view).performClick();
        // The digits of 978-607-9000-13-1 without hyphens end in 000131, so this answer is
        // accepted. ActualizacionesActivity then starts with the full ISBN as URL and
        // DESCARGA_DIRECTA false; the default true passed to getBooleanExtra makes a missing extra
        // fail.
        Capturar("000131");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActualizacionesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("978-607-9000-13-1", intent.getStringExtra(ActualizacionesActivity.URL));
        assertFalse(intent.getBooleanExtra(ActualizacionesActivity.DESCARGA_DIRECTA, true));
    }

    /**
     * Counts the receivers registered with the application whose intent filter includes the given
     * action.
     */
    private int Receptores(String accion) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction(accion))
                n++;
        return n;
    }

    @Test
    public void alRecrearSuVistaLosFragmentosNoDuplicanSusReceptores() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fragmentos = activity.getSupportFragmentManager();
        for (Fragment f : fragmentos.getFragments()) {
            // commitNow runs each detach and attach at once, so every fragment's view is torn down
            // and rebuilt before the counts are taken.
            fragmentos.beginTransaction().detach(f).commitNow();
            fragmentos.beginTransaction().attach(f).commitNow();
        }
        // Each of the three broadcast actions must still have exactly one receiver after the
        // rebuild.
        assertEquals(1, Receptores(DescargasLibrosFragment.INTENT_FILTER_LIBRO_DESCARGADO));
        assertEquals(1, Receptores(BuscarActivity.INTENT_FILTER_DESCARGA_DIRECTA));
        assertEquals(1, Receptores(MainActivityFragment.INTENT_FILTER_LIBRO_NUEVO));
    }

    /**
     * Types the digits into the isbn field of the latest dialog and presses its positive button.
     * It then idles the main looper so work posted by the click runs before the caller checks
     * toasts or intents.
     */
    private static void Capturar(String digitos) {
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialogo.findViewById(R.id.isbn)).setText(digitos);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unLibroDescargadoPreguntaYUnoPorActualizarEmpiezaEnseguida() throws Exception {
        Entorno.Wifi();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Guardar(app, 1, "Ciencias 1", 1, "978-607-9000-12-4");
        Guardar(app, 3, "Español 3", 1, "978-607-9000-14-8");
        RecyclerView catalogo = AbrirCatalogo();

        // Tras una descarga directa desde la búsqueda, el libro por actualizar se pide al servidor
        activity.sendBroadcast(new Intent(BuscarActivity.INTENT_FILTER_DESCARGA_DIRECTA).putExtra("ISBN", "978-607-9000-13-1"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper is idled, the direct-download broadcast has started an activity whose
        // DESCARGA_DIRECTA extra is true; false as the default makes a missing extra fail.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(ActualizacionesActivity.DESCARGA_DIRECTA, false));
        // A cell with the update label starts ActualizacionesActivity for its own ISBN at once,
        // with no dialog and DESCARGA_DIRECTA false.
        Celda(catalogo, 1).findViewById(R.id.item_image_view).performClick();
        Intent actualizar = shadowOf(activity).getNextStartedActivity();
        assertEquals("978-607-9000-12-4", actualizar.getStringExtra(ActualizacionesActivity.URL));
        assertFalse(actualizar.getBooleanExtra(ActualizacionesActivity.DESCARGA_DIRECTA, true));

        // A downloaded book starts nothing on click. It first asks for confirmation, and only
        // after the positive button and the digits 000148 does ActualizacionesActivity start for
        // 978-607-9000-14-8.
        Celda(catalogo, 4).findViewById(R.id.item_image_view).performClick();
        // getNextStartedActivity removes each intent it returns, so each check sees only what the
        // step just before it started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Capturar("000148");
        assertEquals("978-607-9000-14-8", shadowOf(activity).getNextStartedActivity().getStringExtra(ActualizacionesActivity.URL));
    }
}
