/*
 * Plays the stored track list from a media browser service. onCreate loads the list once from
 * StorageUtil and publishes an active media session. Clients browse items whose ids are list
 * positions and drive playback through the session callback, which either calls Reproducir or acts
 * on the single MediaPlayer. The player is created on first playback and reset between tracks.
 * audioActual holds the playing position, and each change is published through setEstado. When a
 * track ends, the next one plays until the list runs out.
 */
package mx.teldalio.audio;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Reproduce en segundo plano la lista que guardó StorageUtil. Se controla por su sesión de medios;
 * el id de cada audio es su posición en la lista.
 */
public class BackgroundAudioService extends MediaBrowserServiceCompat implements MediaPlayer.OnCompletionListener {

    /**
     * Created in onCreate and released in onDestroy; its token is what browser clients connect to.
     */
    MediaSessionCompat mMediaSessionCompat;
    private MediaPlayer mMediaPlayer;
    private ArrayList<Track> listaAudios;
    /**
     * Stays -1 until a track is prepared. From the start, skip-to-next therefore plays position 0
     * and skip-to-previous does nothing.
     */
    private int audioActual = -1;

    final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            // Before any track is chosen there is no player, so play does nothing; after a pause
            // it resumes the same track.
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
                setEstado(PlaybackStateCompat.STATE_PLAYING);
            }
        }

        @Override
        public void onPause() {
            // Pausing is ignored unless audio is playing, so a stopped or failed player never
            // reports PAUSED here.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                setEstado(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The media id is the list position assigned in onLoadChildren.
            Reproducir(Integer.parseInt(mediaId));
        }

        @Override
        public void onSkipToNext() {
            // Reproducir ignores positions outside the list, so skipping past the last or first
            // track keeps the current one.
            Reproducir(audioActual + 1);
        }

        @Override
        public void onSkipToPrevious() {
            Reproducir(audioActual - 1);
        }

        @Override
        public void onSeekTo(long pos) {
            if (mMediaPlayer != null) {
                // The requested position is published directly instead of being read back from the
                // player.
                mMediaPlayer.seekTo((int) pos);
                setEstado(mMediaPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, pos);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The list is read only here, so a list stored after the service starts is not seen until
        // the service is created again.
        listaAudios = new StorageUtil(this).loadAudio();
        mMediaSessionCompat = new MediaSessionCompat(this, "BackgroundAudioService");
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        mMediaSessionCompat.setActive(true);
        // Setting the session token is what lets MediaBrowser clients connect to this session.
        setSessionToken(mMediaSessionCompat.getSessionToken());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player exists only if a track was ever played.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaSessionCompat.release();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every caller gets the same root, named by the package, and onLoadChildren does not look
        // at the parent id.
        return new BrowserRoot(getPackageName(), null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Ids are the indices 0 to n-1 as strings, which is what onPlayFromMediaId parses; an
        // empty stored list gives an empty result.
        for (int i = 0; i < listaAudios.size(); i++) {
            MediaDescriptionCompat descripcion = new MediaDescriptionCompat.Builder()
                    .setMediaId(String.valueOf(i)).setTitle(listaAudios.get(i).getTitulo()).build();
            items.add(new MediaBrowserCompat.MediaItem(descripcion, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With 3 tracks, finishing position 1 plays position 2, and finishing position 2 publishes
        // STOPPED.
        if (audioActual + 1 < listaAudios.size()) {
            Reproducir(audioActual + 1);
        } else {
            setEstado(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    // Una posición fuera de la lista no cambia el audio actual
    private void Reproducir(int posicion) {
        if (posicion < 0 || posicion >= listaAudios.size())
            return;
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnCompletionListener(this);
            } else {
                // reset returns a reused player to idle so that setDataSource can be called again.
                mMediaPlayer.reset();
            }
            Track track = listaAudios.get(posicion);
            mMediaPlayer.setDataSource(track.getRuta());
            // prepare is synchronous, so the duration read for the metadata is already known
            // before start.
            mMediaPlayer.prepare();
            // audioActual changes only after prepare succeeds. A file that fails leaves the
            // previous position in place while the state becomes ERROR.
            audioActual = posicion;
            mMediaSessionCompat.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.getTitulo())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mMediaPlayer.getDuration())
                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, posicion)
                    .build());
            mMediaPlayer.start();
            setEstado(PlaybackStateCompat.STATE_PLAYING);
        } catch (Exception ex) {
            ex.printStackTrace();
            setEstado(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void setEstado(int estado) {
        // Without a player, the published position is 0.
        setEstado(estado, mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0);
    }

    // La búsqueda termina después, así que se publica la posición pedida
    private void setEstado(int estado, long posicion) {
        // Every published state advertises the same set of actions, whatever the current state,
        // with playback speed 1.0.
        mMediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(estado, posicion, 1.0f)
                .build());
    }
}
