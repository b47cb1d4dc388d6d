/*
 * Robolectric tests for the viewers that open a resource already unpacked into a folder: web page,
 * 360° image, AR camera and video. Each test gets its own folder under the unzip directory and
 * opens an activity through an Intent holding one string extra, a folder or a file. It then checks
 * what the activity loaded, which toast it showed, or which activity it started. The panorama and
 * AR views are the stub classes, so the checks read the state those stubs keep.
 */
package mx.teldalio.raviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.wikitude.architect.ArchitectView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import mx.teldalio.Entorno;
import mx.teldalio.Utils.FileUtils;

/**
 * Los visores de un recurso ya descomprimido en su carpeta.
 */
@RunWith(RobolectricTestRunner.class)
public class VisoresTest {

    Application app;
    String carpeta;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The folder path ends with a separator, so file names can be appended directly in the
        // expected URLs.
        carpeta = FileUtils.getUnzipUnitDirectory(app) + "20260101_000000" + File.separator;
        // mkdirs creates the folder and its "sub" child together; it returns false if they can't
        // be made or already exist, and that fails the setup.
        assertTrue(new File(carpeta, "sub").mkdirs());
    }

    /**
     * Builds the activity with its Intent, runs it through create, start and resume, and returns
     * it.
     */
    private <T extends Activity> T Abrir(Class<T> clase, String extra, String valor) {
        return Robolectric.buildActivity(clase, new Intent(app, clase).putExtra(extra, valor)).setup().get();
    }

    @Test
    public void laActividadWebCargaElIndexDeSuCarpeta() throws Exception {
        // Opened before index.html exists, the web view is expected to load nothing.
        WebViewActivity sinIndex = Abrir(WebViewActivity.class, WebViewActivity.DIR_BASE, carpeta);
        assertNull(shadowOf((WebView) sinIndex.findViewById(R.id.webviewGlobal)).getLastLoadedUrl());
        assertTrue(new File(carpeta, "index.html").createNewFile());
        WebViewActivity activity = Abrir(WebViewActivity.class, WebViewActivity.DIR_BASE, carpeta);
        assertEquals("file:///" + carpeta + "index.html", shadowOf((WebView) activity.findViewById(R.id.webviewGlobal)).getLastLoadedUrl());
    }

    @Test
    public void laImagen360SeCargaEnElPanoramaYAvisaSinGiroscopio() throws Exception {
        File imagen = new File(carpeta, "index.jpg");
        // The source path is relative to the working directory, and Files.copy throws if the
        // target already exists.
        Files.copy(new File("stubs/editorial/datos/portada1.jpg").toPath(), imagen.toPath());
        final ImageVRActivity activity = Abrir(ImageVRActivity.class, ImageVRActivity.FILE_NAME, imagen.getPath());
        Entorno.Esperar(activity::isLoadImageSuccessful);
        // The stub panorama shows its bitmap as a plain ImageView, so a drawable means a bitmap
        // reached loadImageFromBitmap.
        assertTrue(((VrPanoramaView) activity.findViewById(R.id.pano_view)).getDrawable() != null);
        // The sensor manager starts with no gyroscope, so the warning toast is expected on the
        // first open.
        assertEquals("Su dispositivo no soporta giroscopio, el contenido se visualizará con funcionalidad limitada", ShadowToast.getTextOfLatestToast());

        SensorManager sensores = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensores).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        Abrir(ImageVRActivity.class, ImageVRActivity.FILE_NAME, imagen.getPath());
        // With a gyroscope added, the second open must not show another toast, so the count stays
        // at one.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void laCamaraDeRaCargaElMundoDeLaCarpetaSinLicencia() {
        SampleCamActivity activity = Abrir(SampleCamActivity.class, SampleCamActivity.EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL, carpeta);
        ArchitectView vista = activity.findViewById(R.id.architectView);
        // The stub only keeps the URL passed to load, so this checks the world the activity asked
        // for.
        assertEquals("file://" + carpeta + "index.html", vista.getWorldUrl());
        // The first child is the notice the stub adds in onCreate, which shows the activity called
        // it.
        assertEquals("La vista de realidad aumentada no tiene una licencia válida", ((TextView) vista.getChildAt(0)).getText().toString());
    }

    @Test
    public void elVideoSeReproduceYSuBotonAbreLaCamaraDeRa() throws Exception {
        // The video player reads the same extra key as the AR camera; with no video in the folder
        // it is expected to finish and show the toast.
        VideoPlayerActivity sinVideo = Abrir(VideoPlayerActivity.class, SampleCamActivity.EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL, carpeta);
        assertTrue(sinVideo.isFinishing());
        assertEquals("No se pudo reproducir el video. ", ShadowToast.getTextOfLatestToast());

        // The video sits in the "sub" folder, so the activity is expected to find it below the
        // folder's top level.
        File video = new File(carpeta, "sub/clase.mp4");
        assertTrue(video.createNewFile());
        VideoPlayerActivity activity = Abrir(VideoPlayerActivity.class, SampleCamActivity.EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL, carpeta);
        assertEquals(video.getPath(), shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString());
        // The button is expected to start the AR camera on the same folder and close the player.
        activity.findViewById(R.id.btnActivar).performClick();
        Intent ra = shadowOf(activity).getNextStartedActivity();
        assertEquals(SampleCamActivity.class.getName(), ra.getComponent().getClassName());
        assertEquals(carpeta, ra.getStringExtra(SampleCamActivity.EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL));
        assertTrue(activity.isFinishing());
    }
}
