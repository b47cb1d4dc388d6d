/*
 * Searches a book by its full ISBN in BuscarActivity against the local server, then follows the
 * direct download. The download button saves the book's JSON under JSON_DD, and MainActivity
 * starts ActualizacionesActivity with DESCARGA_DIRECTA. That install adds the book to the library
 * grid and labels it as downloaded in the catalog.
 */
package mx.teldalio.raviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import editorial.ServidorEditorial;
import mx.teldalio.Entorno;
import mx.teldalio.Utils.Preferences;

/**
 * Buscar un libro por su ISBN completo y descargarlo directamente (la instalación con el JSON guardado).
 */
@RunWith(RobolectricTestRunner.class)
public class BuscarActivityTest {

    ServidorEditorial servidor;
    Application app;

    @Before
    public void setUp() throws Exception {
        servidor = Entorno.IniciarServidor();
        Entorno.Wifi();
        app = RuntimeEnvironment.getApplication();
        // Guides are turned off and storage permission is granted, so the search runs without a
        // prompt or a permission request in the way.
        new Preferences(app).setPrompt(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        servidor.Detener();
    }

    private static void Buscar(BuscarActivity activity, String isbn) {
        ((EditText) activity.findViewById(R.id.editISBN)).setText(isbn);
        // Fills the ISBN field and taps search.
        activity.findViewById(R.id.btnBuscar).performClick();
    }

    @Test
    public void unCampoVacioOUnIsbnDesconocidoAvisan() throws Exception {
        BuscarActivity activity = Robolectric.buildActivity(BuscarActivity.class).setup().get();
        // An empty field is rejected at once with a toast, before any request.
        Buscar(activity, "");
        assertEquals("Captura el ISBN completo del libro, para descargar los recursos disponibles", ShadowToast.getTextOfLatestToast());

        Buscar(activity, "9780000000000");
        // An unknown ISBN is answered off the main thread, so the test waits for the second toast
        // and checks that the download panel stays hidden.
        Entorno.Esperar(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("El ISBN capturado no corresponde a ningún libro", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.llDescargar).getVisibility());
    }

    @Test
    public void descargaElLibroEncontradoPorElCatalogo() throws Exception {
        // MainActivity is created first so that it is running when the download button hands the
        // book over. The direct install is observed as an activity that MainActivity starts.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final BuscarActivity activity = Robolectric.buildActivity(BuscarActivity.class).setup().get();
        Buscar(activity, "9786079000124");
        final ImageView portada = activity.findViewById(R.id.imgPortada);
        // The cover loads off the main thread; its drawable appearing shows the search has
        // finished.
        Entorno.Esperar(() -> portada.getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDescargar).getVisibility());

        activity.findViewById(R.id.btnDescargar).performClick();
        assertTrue(activity.isFinishing());
        // The saved JSON is the found book's, with idLibro 1.
        assertTrue(new Preferences(app).getString("JSON_DD").contains("\"idLibro\":1"));
        Entorno.Esperar(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent directa = shadowOf(main).getNextStartedActivity();
        assertEquals(ActualizacionesActivity.class.getName(), directa.getComponent().getClassName());
        assertTrue(directa.getBooleanExtra(ActualizacionesActivity.DESCARGA_DIRECTA, false));

        // La instalación con el JSON guardado marca el libro en el catálogo y lo agrega a la biblioteca
        final ActualizacionesActivity instalacion = Robolectric.buildActivity(ActualizacionesActivity.class, directa).setup().get();
        Entorno.Esperar(instalacion::isFinishing);
        final GridView biblioteca = main.findViewById(R.id.gvLibros);
        // The library grid fills off the main thread, so the test waits for its single book before
        // reading the catalog's row at position 1.
        Entorno.Esperar(() -> biblioteca.getAdapter().getCount() == 1);
        RecyclerView catalogo = DescargasLibrosFragmentTest.Catalogo(main).getView().findViewById(R.id.recycler_view);
        ImageView etiqueta = catalogo.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageViewLabelGreen);
        assertEquals(R.drawable.label_descargado, shadowOf(etiqueta.getDrawable()).getCreatedFromResId());
    }
}
