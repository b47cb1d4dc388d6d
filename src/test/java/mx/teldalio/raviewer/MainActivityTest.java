package mx.teldalio.raviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import editorial.ServidorEditorial;
import mx.teldalio.Entorno;

/**
 * J1, y el arranque de la aplicación: MainActivity con el catálogo del servidor de la editorial.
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
            RecyclerView catalogo = activity.findViewById(R.id.recycler_view);
            return catalogo != null && catalogo.getAdapter() != null;
        });
        RecyclerView catalogo = activity.findViewById(R.id.recycler_view);
        assertEquals(5, catalogo.getAdapter().getItemCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_visor_descargas));
        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisorDescargasActivity.class.getName(), siguiente.getComponent().getClassName());
    }
}
