/*
 * Robolectric tests for TargetsActivity showing block 11. In setUp the block's stub package is
 * extracted into book 1's units folder, and six index rows are stored: five point at a resource
 * file and the sixth has none. The tests read the ListView rows and click them to open resources.
 * They answer the camera permission request by calling onRequestPermissionsResult on the activity,
 * then check the activity each click starts or the toast it shows.
 */
package mx.teldalio.raviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mx.teldalio.Db.IndiceBD;
import mx.teldalio.Db.IndiceRecursoBD;
import mx.teldalio.Entidades.Indice;
import mx.teldalio.Entidades.IndiceRecurso;
import mx.teldalio.Entidades.TipoRecursoIndice;
import mx.teldalio.Entorno;
import mx.teldalio.Utils.FileUtils;

/**
 * Los índices de un bloque y la apertura de sus recursos, con el paquete del bloque del
 * servidor de la editorial ya descomprimido.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetsActivityTest {

    /**
     * Absolute path of the stub target image, used both as every index's image and as the expected
     * ImageView tag.
     */
    static final String IMAGEN = new File("stubs/editorial/datos/target1.jpg").getAbsolutePath();
    Application app;
    TargetsActivity activity;
    ListView lista;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String unidad = FileUtils.getExternalUnitsDirectory(app, FileUtils.UnitsDirectory + "/1");
        new ZipFile("stubs/editorial/datos/bloque11.zip").extractAll(unidad);
        IndiceBD indiceBD = new IndiceBD(app);
        IndiceRecursoBD recursoBD = new IndiceRecursoBD(app);
        // Each entry is an id, a page label, a resource file name and a resource type; index 115
        // points at falta.zip.
        Object[][] indices = {{111, "12", "audio.zip", TipoRecursoIndice.Audio}, {112, "14", "actividad.zip", TipoRecursoIndice.Carrusel},
                {113, "Portada interior", "imagen360.zip", TipoRecursoIndice.Imagen_VR}, {114, "20", "realidad.zip", TipoRecursoIndice.Modelo_3D},
                {115, "3.5", "falta.zip", TipoRecursoIndice.Audio}};
        for (Object[] i : indices) {
            int id = (Integer) i[0];
            // Every index belongs to block 11 and repeats its id in the fifth field; titles and
            // descriptions are built from the id, for example Índice 111.
            indiceBD.Agregar(new Indice(id, 11, "Descripción " + id, (String) i[1], id, IMAGEN, "Índice " + id));
            // Resource ids run from 1 to 5 (id minus 110). The type is stored as the enum ordinal,
            // so reordering TipoRecursoIndice changes what each stored row means.
            recursoBD.Agregar(new IndiceRecurso(id - 110, id, unidad + "/" + i[2], ((TipoRecursoIndice) i[3]).ordinal()));
        }
        // Un índice sin recurso
        indiceBD.Agregar(new Indice(116, 11, "Descripción 116", "22", 116, IMAGEN, "Índice 116"));
        indiceBD.Close();
        recursoBD.Close();
        Pantalla();
    }

    /**
     * Launches TargetsActivity for block 11 and reassigns activity and lista, so calling it again
     * gives a fresh screen with no recorded intents.
     */
    private void Pantalla() {
        Intent intent = new Intent(app, TargetsActivity.class).putExtra(TargetsActivity.ID_BLOQUE_SELECCIONADO, 11);
        activity = Robolectric.buildActivity(TargetsActivity.class, intent).setup().get();
        lista = activity.findViewById(R.id.lvTargets);
    }

    private static String Texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /**
     * peekNextStartedActivity leaves the intent in place while the test waits;
     * getNextStartedActivity then removes it so the next call starts clean.
     */
    private Intent Abrir(int posicion) throws Exception {
        lista.performItemClick(lista.getChildAt(posicion), posicion, posicion);
        Entorno.Esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void muestraLosIndicesYAbreElVisorDeCadaRecurso() throws Exception {
        assertEquals(6, lista.getAdapter().getCount());
        assertEquals("Índice 111", Texto(lista.getChildAt(0), R.id.tvTitulo));
        assertEquals("Descripción 111", Texto(lista.getChildAt(0), R.id.tvDescripcion));
        // Numeric pages get the Página prefix, as 12 and 3.5 show, while Portada interior is shown
        // as it is. Row 4 is built with a null convertView instead of being read from the list's
        // children.
        assertEquals("Página 12", Texto(lista.getChildAt(0), R.id.tvPagina));
        assertEquals("Portada interior", Texto(lista.getChildAt(2), R.id.tvPagina));
        assertEquals("Página 3.5", Texto(lista.getAdapter().getView(4, null, lista), R.id.tvPagina));
        final ImageView imagen = lista.getChildAt(0).findViewById(R.id.ivTarget);
        assertEquals(IMAGEN, imagen.getTag());
        Entorno.Esperar(() -> imagen.getDrawable() != null);
        // La fila reciclada para el índice sin recurso queda sin imagen
        lista.getAdapter().getView(5, lista.getChildAt(0), lista);
        assertEquals("", imagen.getTag());
        assertNull(imagen.getDrawable());

        // Row 0, the audio resource, unzips audio.zip into the audio folder, where pista1.wav must
        // then exist.
        Intent audio = Abrir(0);
        assertEquals(AudioPlayerActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(FileUtils.getUnzipAudioDirectory(app), audio.getStringExtra(WebViewActivity.DIR_BASE));
        assertTrue(new File(FileUtils.getUnzipAudioDirectory(app), "pista1.wav").exists());

        // Row 1, the carousel, opens WebViewActivity on a folder under the unzip folder that
        // contains index.html.
        Intent web = Abrir(1);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        String carpeta = web.getStringExtra(WebViewActivity.DIR_BASE);
        assertTrue(carpeta.startsWith(FileUtils.getUnzipUnitDirectory(app)) && new File(carpeta, "index.html").exists());

        // Camera permission is granted before row 3, the 3D model, and the click then opens
        // SampleCamActivity on a folder holding index.html.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent ra = Abrir(3);
        assertEquals(SampleCamActivity.class.getName(), ra.getComponent().getClassName());
        assertTrue(new File(ra.getStringExtra(SampleCamActivity.EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL), "index.html").exists());
    }

    // El anfitrión pide el permiso de la cámara y responde
    private void Camara(int resultado) {
        // Checks that the camera was the first permission in the last request and discards any
        // recorded intent, then passes the given result for the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity();
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{resultado});
    }

    @Test
    public void laRealidadAumentadaPideLaCamaraYUnArchivoFaltanteAvisa() throws Exception {
        // Row 2, the 360 image, asks for the camera; once granted, it opens ImageVRActivity with
        // an index.jpg path that exists on disk.
        lista.performItemClick(lista.getChildAt(2), 2, 2);
        Camara(PackageManager.PERMISSION_GRANTED);
        Entorno.Esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String imagen = shadowOf(activity).getNextStartedActivity().getStringExtra(ImageVRActivity.FILE_NAME);
        assertTrue(imagen.endsWith(File.separator + "index.jpg") && new File(imagen).exists());

        Pantalla();
        lista.performItemClick(lista.getChildAt(2), 2, 2);
        // With the camera denied, nothing is started.
        Camara(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Row 4's resource is falta.zip; the click shows the file-not-found toast and starts
        // nothing.
        lista.performItemClick(lista.getChildAt(4), 4, 4);
        assertEquals("No se encontró el archivo, para el recurso seleccionado", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
