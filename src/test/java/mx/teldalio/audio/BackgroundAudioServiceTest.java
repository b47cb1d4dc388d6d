/*
 * Stores a two-track list with StorageUtil and gives each file a duration through
 * ShadowMediaPlayer. It then drives the service's session callback directly. Playback state is
 * read back from the session's own controller, and metadata is read from the session
 * implementation by reflection.
 */
package mx.teldalio.audio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * El servicio reproduce la lista guardada. Robolectric no entrega las órdenes de un
 * controlador a la sesión, así que la prueba llama al callback de la sesión.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioServiceTest {

    // Los metadatos publicados en la sesión; el controlador de Robolectric no los recibe
    private static MediaMetadataCompat Metadatos(BackgroundAudioService servicio) {
        // Reads the private mMetadata of the session's mImpl, so it depends on those internal
        // field names of the support library.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(servicio.mMediaSessionCompat, "mImpl"), "mMetadata");
    }

    @Test
    public void reproducePausaAvanzaRetrocedeYBusca() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<Track> lista = new ArrayList<>();
        lista.add(new Track("pista1", "/audio/pista1.wav"));
        lista.add(new Track("pista2", "/audio/pista2.wav"));
        new StorageUtil(app).storeAudio(lista);
        // Lo que el decodificador del anfitrión sabe de cada archivo: su duración
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/audio/pista1.wav"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The two durations differ (3000 and 5000), so the reported duration tells which file is
        // loaded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/audio/pista2.wav"), new ShadowMediaPlayer.MediaInfo(5000, 0));

        BackgroundAudioService servicio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        MediaControllerCompat controlador = servicio.mMediaSessionCompat.getController();
        // Media id "1" selects index 1, the second track: track number 1 and duration 5000 both
        // come from pista2.
        servicio.mMediaSessionCallback.onPlayFromMediaId("1", null);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controlador.getPlaybackState().getState());
        assertEquals(1, Metadatos(servicio).getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        assertEquals(5000, Metadatos(servicio).getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

        servicio.mMediaSessionCallback.onPause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controlador.getPlaybackState().getState());
        // Seeking while paused still updates the position the session reports.
        servicio.mMediaSessionCallback.onSeekTo(2000);
        assertEquals(2000, controlador.getPlaybackState().getPosition());
        servicio.mMediaSessionCallback.onPlay();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controlador.getPlaybackState().getState());

        // Skipping forward from the last track keeps index 1, so the list does not wrap. Skipping
        // back then reaches index 0 with pista1's title and its 3000 duration.
        servicio.mMediaSessionCallback.onSkipToNext();
        assertEquals(1, Metadatos(servicio).getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        servicio.mMediaSessionCallback.onSkipToPrevious();
        assertEquals(0, Metadatos(servicio).getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        assertEquals("pista1", Metadatos(servicio).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(3000, Metadatos(servicio).getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
    }
}
