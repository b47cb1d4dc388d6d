/*
 * Builds an audio folder by taking audio.zip out of the bloque package and unzipping it. It binds
 * the player's media browser to a real BackgroundAudioService binder and opens AudioPlayerActivity
 * on that folder. Because session changes do not reach the controller, the tests call the
 * activity's controller callback with hand-built metadata and playback states. They then check the
 * track list, seek bar, time label and play button, and which service gets started or stopped
 * across recreate and destroy.
 */
package mx.teldalio.raviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

import mx.teldalio.Utils.FileUtils;
import mx.teldalio.audio.BackgroundAudioService;
import mx.teldalio.audio.StorageUtil;

/**
 * El reproductor de audio lista los audios de la carpeta, arranca el servicio y muestra lo que
 * éste publica. Robolectric no lleva los cambios de la sesión al controlador: la prueba los entrega
 * al callback del controlador.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    Application app = RuntimeEnvironment.getApplication();

    private ActivityController<AudioPlayerActivity> Pantalla() throws Exception {
        // The directory string ends with a separator, so plain concatenation gives the zip's path.
        String carpeta = FileUtils.getUnzipAudioDirectory(app);
        new ZipFile("stubs/editorial/datos/bloque11.zip").extractFile("audio.zip", carpeta);
        new ZipFile(carpeta + "audio.zip").extractAll(carpeta);
        // Deleting the inner zip leaves only the audio files, which the list counts as two tracks.
        new File(carpeta, "audio.zip").delete();
        // El anfitrión enlaza el navegador de medios con el servicio
        IBinder binder = Robolectric.buildService(BackgroundAudioService.class).create().get()
                .onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        // Any bindService call for this component receives the service's binder, which lets the
        // activity's media browser connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService.class), binder);
        Intent intent = new Intent(app, AudioPlayerActivity.class).putExtra(WebViewActivity.DIR_BASE, carpeta);
        return Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
    }

    @Test
    public void listaLosAudiosYMuestraLaPistaYElEstado() throws Exception {
        AudioPlayerActivity activity = Pantalla().get();

        ListView lista = activity.findViewById(R.id.lvAudios);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("pista1", ((TextView) lista.getChildAt(0)).getText().toString());
        // The activity stored the listed tracks for the service through StorageUtil.
        assertEquals(2, new StorageUtil(app).loadAudio().size());
        assertEquals(BackgroundAudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MediaControllerCompat.Callback callback = ReflectionHelpers.getField(activity, "mMediaControllerCompatCallback");
        // Duration 65000 ms becomes the seek bar maximum and shows as 01:05 (65 s is 1 min 5 s).
        // Track number 1 highlights the list row at position 1.
        callback.onMetadataChanged(new MediaMetadataCompat.Builder()
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 65000)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1).build());
        SeekBar barra = activity.findViewById(R.id.sbAudio);
        assertEquals(65000, barra.getMax());
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.tvTiempoTotal)).getText().toString());
        int resaltado = app.getResources().getColor(R.color.highlight_selector);
        assertEquals(resaltado, ((ColorDrawable) lista.getAdapter().getView(1, null, lista).getBackground()).getColor());

        ImageButton play = activity.findViewById(R.id.btnPlay);
        // Playing shows the pause icon. Stopped at 30000 shows the play icon and moves the bar to
        // 30000.
        callback.onPlaybackStateChanged(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build());
        assertEquals(R.drawable.ic_pause_circle_filled, shadowOf(play.getDrawable()).getCreatedFromResId());
        callback.onPlaybackStateChanged(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, 30000, 1f).build());
        assertEquals(R.drawable.ic_play_circle_filled, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(30000, barra.getProgress());
    }

    @Test
    public void alRecrearLaPantallaConservaLaListaYElServicio() throws Exception {
        ActivityController<AudioPlayerActivity> pantalla = Pantalla();
        // The executor is taken before recreate so the test can see that the old instance shuts it
        // down.
        ScheduledExecutorService ejecutor = ReflectionHelpers.getField(pantalla.get(), "mExecutorService");
        pantalla.recreate();
        assertTrue(ejecutor.isShutdown());
        assertEquals(2, ((ListView) pantalla.get().findViewById(R.id.lvAudios)).getAdapter().getCount());
        // Recreating the screen does not stop the service; destroying it does.
        assertNull(shadowOf(app).getNextStoppedService());
        pantalla.destroy();
        assertEquals(BackgroundAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
