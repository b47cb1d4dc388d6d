/*
 * Robolectric tests for MainActivity startup, with the local publisher server running and Wifi set
 * for every test. They check the two tabs and their fragments, the catalog load and a menu action.
 * They walk the first-run guides by dispatching touches to the guide view found in the window's
 * view tree. They also check that a database left at schema version 1 brings up a cleanup dialog
 * that empties resource folders before the tabs load.
 */
package mx.teldalio.raviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import editorial.ServidorEditorial;
import mx.teldalio.Db.BaseBD;
import mx.teldalio.Entorno;
import mx.teldalio.Utils.FileUtils;
import mx.teldalio.Utils.Preferences;

/**
 * El arranque de la aplicación (MainActivity con el catálogo del servidor de la editorial) y sus
 * guías de la primera ejecución; la limpieza tras actualizar el esquema.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ServidorEditorial servidor;

    @Before
    public void setUp() throws Exception {
        servidor = Entorno.IniciarServidor();
        Entorno.Wifi();
    }

    @After
    public void tearDown() {
        servidor.Detener();
    }

    @Test
    public void arrancaConDosPestanasYAbreElVisorDeDescargas() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Descargados", tabs.getTabAt(0).getText());
        assertEquals("Catálogo", tabs.getTabAt(1).getText());
        ViewPager pager = activity.findViewById(R.id.container);
        MainActivity.SectionsPagerAdapter adapter = (MainActivity.SectionsPagerAdapter) pager.getAdapter();
        assertTrue(adapter.getItem(0) instanceof MainActivityFragment);
        assertTrue(adapter.getItem(1) instanceof DescargasLibrosFragment);

        // El catálogo muestra las secciones y los libros del servidor
        Entorno.Esperar(() -> {
            // The catalog view is looked up inside the condition because it may not exist until
            // the catalog fragment's view is built.
            RecyclerView catalogo = activity.findViewById(R.id.recycler_view);
            return catalogo != null && catalogo.getAdapter() != null;
        });
        RecyclerView catalogo = activity.findViewById(R.id.recycler_view);
        // Five items, the same count DescargasLibrosFragmentTest sees for this server data.
        assertEquals(5, catalogo.getAdapter().getItemCount());

        // The menu handler is called directly with a RoboMenuItem carrying the downloads-viewer
        // id, so no real menu is inflated or tapped.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_visor_descargas));
        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisorDescargasActivity.class.getName(), siguiente.getComponent().getClassName());
    }

    /**
     * Returns the first view in the window whose class simple name is PromptView, or null when no
     * guide is showing. The class is matched by name because the test never refers to its type.
     */
    private static View Guia(MainActivity activity) {
        ArrayList<View> vistas = new ArrayList<>();
        Vistas(activity.getWindow().getDecorView(), vistas);
        for (View v : vistas)
            if (v.getClass().getSimpleName().equals("PromptView"))
                return v;
        return null;
    }

    /**
     * Collects the view and all its descendants depth first, each parent before its children.
     */
    private static void Vistas(View v, ArrayList<View> vistas) {
        vistas.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                Vistas(((ViewGroup) v).getChildAt(i), vistas);
    }

    // Toca el objetivo de la guía que se muestra y deja terminar su animación
    private static void Tocar(MainActivity activity, View objetivo) {
        // The touch point is the target's center in window coordinates: its left edge from
        // getLocationInWindow plus half its width, and likewise for y. For example, a tab 100
        // pixels wide at x 40 is touched at x 90.
        int[] xy = new int[2];
        objetivo.getLocationInWindow(xy);
        float x = xy[0] + objetivo.getWidth() / 2f, y = xy[1] + objetivo.getHeight() / 2f;
        // Only a down event is sent, with down and event time 0 and no meta state.
        Guia(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void lasGuiasDeLaPrimeraEjecucionVanDeLasPestanasALasAcciones() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time let the first guide appear; no test in this class clears the
        // prompt flag beforehand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup pestanas = (ViewGroup) ((TabLayout) activity.findViewById(R.id.tabs)).getChildAt(0);
        Tocar(activity, pestanas.getChildAt(0));
        Tocar(activity, pestanas.getChildAt(1));
        // After the two tab guides the flag is still set, because the action-menu guide is still
        // to come.
        assertTrue(new Preferences(activity).showPrompt());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        View acciones = null;
        // The toolbar's action buttons sit in an ActionMenuView child; if there were several, the
        // last one would be kept.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ActionMenuView)
                acciones = toolbar.getChildAt(i);
        Tocar(activity, acciones);
        assertNull(Guia(activity));
        // Finishing the last guide clears the flag, so a second activity shows no guide.
        assertFalse(new Preferences(activity).showPrompt());

        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(Guia(otra));
    }

    @Test
    public void trasActualizarDesdeLaVersionUnoLimpiaLosRecursosYCargaLasPestanas() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A version-1 database with only a minimal Libros table is created at BaseBD.NOMBRE_BD
        // before the activity opens it.
        SQLiteDatabase antigua = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(BaseBD.NOMBRE_BD), null);
        antigua.execSQL("CREATE TABLE Libros (idLibro INTEGER PRIMARY KEY NOT NULL, Nombre TEXT)");
        antigua.setVersion(1);
        antigua.close();
        // One marker file goes into each of six folders: three app dirs, the external units
        // folder, the files dir and the cache dir.
        File[] carpetas = {app.getDir("Recursos", 0), app.getDir("indices", 0), app.getDir("portadas", 0),
                app.getExternalFilesDir(FileUtils.UnitsDirectory), app.getFilesDir(), app.getCacheDir()};
        for (File carpeta : carpetas)
            assertTrue(new File(carpeta, "recurso.zip").createNewFile());

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(new Preferences(app).isLimpiar());
        final ViewPager pager = activity.findViewById(R.id.container);
        // The pager has no adapter while the cleanup dialog waits for an answer.
        assertNull(pager.getAdapter());
        // This dialog is the support-library AlertDialog imported here, so it is fetched through
        // ShadowDialog rather than ShadowAlertDialog.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Entorno.Esperar(() -> pager.getAdapter() != null);

        // Confirming deletes every marker file, clears the cleanup flag and loads both tabs.
        for (File carpeta : carpetas)
            assertFalse(new File(carpeta, "recurso.zip").exists());
        assertFalse(new Preferences(app).isLimpiar());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
    }
}
