/*
 * Robolectric tests for the downloaded-books tab of MainActivity, backed by a local database that
 * setUp fills with two books, a copied cover image and two blocks for book 1. The tests drive the
 * GridView through item clicks and through the long-click action mode with its delete
 * confirmation. They then check the adapter, toasts, started intents, and what is left in the
 * database and on disk.
 */
package mx.teldalio.raviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mx.teldalio.Db.BloqueBD;
import mx.teldalio.Db.LibroBD;
import mx.teldalio.Entidades.Bloque;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Entorno;
import mx.teldalio.Utils.FileUtils;
import mx.teldalio.Utils.Preferences;

/**
 * La biblioteca de libros descargados y eliminar un libro.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFragmentTest {

    Application app;
    File portada;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new Preferences(app).setPrompt(false);
        // The cover is copied from the stub data so rows have a real image to load; both books
        // point at this same file.
        portada = new File(FileUtils.getDirectoryCoverPage(app), "portada1.jpg");
        java.nio.file.Files.copy(new File("stubs/editorial/datos/portada1.jpg").toPath(), portada.toPath());
        LibroBD libroBD = new LibroBD(app);
        // Matemáticas 1 (id 2) is inserted before Ciencias 1 (id 1), yet the grid lists Ciencias 1
        // first, so grid order does not follow insertion order.
        libroBD.Agregar(new Libro(2, "Matemáticas 1", portada.getPath(), 1, "978-607-9000-13-1"));
        libroBD.Agregar(new Libro(1, "Ciencias 1", portada.getPath(), 2, "978-607-9000-12-4"));
        libroBD.Close();
        BloqueBD bloqueBD = new BloqueBD(app);
        // Only book 1 gets blocks, and block 12 is inserted before block 11; opening the book must
        // still pick block 11.
        bloqueBD.Agregar(new Bloque(12, 1, "Bloque 2", "", 2, 1, ""));
        bloqueBD.Agregar(new Bloque(11, 1, "Bloque 1", "", 1, 1, ""));
        bloqueBD.Close();
    }

    private GridView Biblioteca(MainActivity activity) {
        return activity.findViewById(R.id.gvLibros);
    }

    @Test
    public void muestraLosLibrosYAbreElPrimerBloque() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = Biblioteca(activity);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Ciencias 1", ((Libro) grid.getAdapter().getItem(0)).getNombre());
        // Entorno.Esperar is given a condition that holds once the first row's cover has been set.
        Entorno.Esperar(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.ivPortada)).getDrawable() != null);

        // Clicking Ciencias 1 starts TargetsActivity with block 11.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TargetsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(11, intent.getIntExtra(TargetsActivity.ID_BLOQUE_SELECCIONADO, -1));

        // Matemáticas 1 has no blocks, so clicking it starts nothing and shows the
        // missing-resources toast.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Recursos no encontrados, actualiza el libro para descargar los recursos", ShadowToast.getTextOfLatestToast());

        // Un libro nuevo recarga la lista y conserva la selección
        LibroBD libroBD = new LibroBD(app);
        libroBD.Agregar(new Libro(3, "Español 3", "", 1, "978-607-9000-14-8"));
        libroBD.Close();
        activity.sendBroadcast(new Intent(MainActivityFragment.INTENT_FILTER_LIBRO_NUEVO));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getAdapter().getCount());
        // After the reload the selected index is still 1, even though index 1 now holds Español 3.
        assertEquals(1, ((mx.teldalio.adapters.AdapterLibros) grid.getAdapter()).getItemSeleccionado());

        // Una fila reciclada para un libro sin portada no conserva la anterior
        final ImageView imagen = grid.getChildAt(0).findViewById(R.id.ivPortada);
        Entorno.Esperar(() -> imagen.getDrawable() != null);
        assertEquals("Español 3", ((Libro) grid.getAdapter().getItem(1)).getNombre());
        // Español 3 was stored with an empty cover path; rendering it into the recycled row that
        // showed a cover must leave that ImageView with no drawable.
        grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertNull(imagen.getDrawable());
    }

    private static MainActivityFragment Fragmento(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MainActivityFragment)
                return (MainActivityFragment) f;
        return null;
    }

    /**
     * Calls the long-click listener directly and checks that the fragment's action mode opened. It
     * then fires the delete action from that mode's menu and returns the confirmation dialog it
     * raised.
     */
    private AlertDialog PedirEliminar(MainActivity activity, int posicion) {
        GridView grid = Biblioteca(activity);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(posicion), posicion, posicion);
        MainActivityFragment fragmento = Fragmento(activity);
        assertNotNull(fragmento.actionMode);
        fragmento.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void eliminaUnLibroTrasConfirmar() throws Exception {
        // A file in book 1's units folder lets the test confirm that deleting the book also
        // removes the folder.
        File unidades = new File(FileUtils.getExternalUnitsDirectory(app, FileUtils.UnitsDirectory + "/1"));
        assertTrue(new File(unidades, "audio.zip").createNewFile());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Cancelling leaves both books in place.
        PedirEliminar(activity, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Biblioteca(activity).getAdapter().getCount());

        // Confirming deletes Ciencias 1 (id 1, position 0). Its row, units folder, database row
        // and blocks all go, a success toast names it, and the action mode is closed.
        PedirEliminar(activity, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Biblioteca(activity).getAdapter().getCount());
        assertEquals("Matemáticas 1", ((Libro) Biblioteca(activity).getAdapter().getItem(0)).getNombre());
        assertFalse(unidades.exists());
        assertEquals(app.getString(R.string.msg_exito_libro) + "Ciencias 1", ShadowToast.getTextOfLatestToast());
        LibroBD libroBD = new LibroBD(app);
        assertNull(libroBD.dameLibro(1));
        libroBD.Close();
        BloqueBD bloqueBD = new BloqueBD(app);
        assertNull(bloqueBD.DameBloques(1));
        bloqueBD.Close();
        assertNull(Fragmento(activity).actionMode);
    }
}
