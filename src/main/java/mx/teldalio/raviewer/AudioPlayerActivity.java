package mx.teldalio.raviewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import mx.teldalio.audio.AdapterAudios;
import mx.teldalio.audio.AudioUtils;
import mx.teldalio.audio.BackgroundAudioService;
import mx.teldalio.audio.StorageUtil;
import mx.teldalio.audio.Track;

/**
 * Plays the audio files found under DIR_BASE through BackgroundAudioService. Control goes through
 * a media session, and the screen shows the track list, the transport buttons and a seek bar kept
 * in step with playback.
 */
public class AudioPlayerActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    ImageButton btnPrevious, btnPlay, btnNext;
    ListView lvAudios;
    TextView tvTiempoActual, tvTiempoTotal;
    SeekBar sbAudio;
    private AdapterAudios adapterAudios = null;
    private ArrayList<Track> listaAudios = null;

    /**
     * Seek bar refresh period in milliseconds. The first refresh comes after
     * PROGRESS_UPDATE_INITIAL_INTERVAL, i.e. 100 ms.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;

    /* Para comprobar que el servicio en segundo plano del audio
     * este disponible, utilizar */
    private MediaBrowserCompat mMediaBrowserCompat;
    /*  MediaController*/
    private MediaControllerCompat mMediaControllerCompat;
    /* Para actualizar la seek-bar*/
    private final ScheduledExecutorService mExecutorService = Executors
            .newSingleThreadScheduledExecutor();
    /* El manejo de la tarea para actualizar el seek-bar*/
    private ScheduledFuture<?> mScheduleFuture;
    /* estado de pantalla despues de recuperar el estado de la reproduccion*/
    private PlaybackStateCompat mLastPlaybackState;
    /*Callbacks para trabajar directamente con el mediacompat*/
    private final Handler mHandler = new Handler();
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_player);
        // Establecer el toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Audio player");

        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras. A missing DIR_BASE falls back to an empty
        // string.
        String DirBase = b.getString(WebViewActivity.DIR_BASE, "");

        lvAudios = findViewById(R.id.lvAudios);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnPlay = findViewById(R.id.btnPlay);
        btnNext = findViewById(R.id.btnNext);
        tvTiempoActual = findViewById(R.id.tvTiempoActual);
        tvTiempoTotal = findViewById(R.id.tvTiempoTotal);
        sbAudio = findViewById(R.id.sbAudio);

        /* Si es nula signifca que la misma actividad se ha borrado, cargar audios*/
        if( savedInstanceState == null ) {
            //cargar lista de audios
            AudioUtils au = new AudioUtils();
            listaAudios = au.CargarAudios(DirBase);
            /* Salvar la lista de canciones en caso de
             * que se reinicie la misma activity*/
            StorageUtil storage = new StorageUtil(getApplicationContext());
            storage.storeAudio(listaAudios);
        } else {
            /* Recuperar la lista salvada al recrear la activity*/
            listaAudios = new StorageUtil(getApplicationContext()).loadAudio();
        }

        if(adapterAudios == null && listaAudios != null){
            adapterAudios = new AdapterAudios(this, listaAudios);
            lvAudios.setAdapter(adapterAudios);
        }

        Intent intent = new Intent(getApplicationContext(), BackgroundAudioService.class);

        // startService starts the service and also returns its ComponentName, which the browser
        // then connects to. A service started this way outlives the binding, so onDestroy stops it
        // explicitly, unless the activity is only being recreated.
        mMediaBrowserCompat = new MediaBrowserCompat(this,
                startService(intent),
                mMediaBrowserCompatConnectionCallback,
                getIntent().getExtras());
        mMediaBrowserCompat.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mExecutorService.shutdown();
        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(this);
        // If audio is playing, it is paused before the browser disconnects and the service is
        // stopped. A recreated activity (e.g. on rotation) keeps both.
        if(!isChangingConfigurations() && controllerCompat != null && controllerCompat.getPlaybackState() != null){
            if(controllerCompat.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING){
                controllerCompat.getTransportControls().pause();
            }
        }

        mMediaBrowserCompat.disconnect();
        if(!isChangingConfigurations()) {
            Intent intent = new Intent(getApplicationContext(), BackgroundAudioService.class);
            stopService(intent);
        }
    }

    @Override
    public void onClick(View v) {
        //Se obtiene el objeto mediacompat
        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(this);
        //Obtener el objeto TransportControl para obtener acceso a los metodos
        if(controllerCompat != null && controllerCompat.getTransportControls() != null){
            /*obtener transportcontrols para accesar a los
             * metodos del MediaSessionCallback del service*/
            MediaControllerCompat.TransportControls controls = controllerCompat.getTransportControls();
            switch (v.getId()){
                case R.id.btnPlay:{
                    // manejar los diferentes estados
                    PlaybackStateCompat stateCompat = controllerCompat.getPlaybackState();
                    if(stateCompat != null){
                        switch (stateCompat.getState()){
                            /*Estado stop cambiar a play*/
                            case PlaybackStateCompat.STATE_STOPPED: {
                                controls.play();
                                break;
                            }
                            case PlaybackStateCompat.STATE_PAUSED: {
                                /*Estado pausa*/
                                controls.play();
                                break;
                            }
                            case PlaybackStateCompat.STATE_PLAYING:
                            case PlaybackStateCompat.STATE_BUFFERING: {
                                controls.pause();
                                break;
                            }
                            default:
                                Logd( "onClick with state " + stateCompat.getState());
                        }
                    }
                    break;
                }
                case R.id.btnPrevious: {
                    controls.skipToPrevious();
                    break;
                }
                case R.id.btnNext: {
                    controls.skipToNext();
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //Se obtiene el objeto mediacompat
        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(this);
        //Obtener el objeto TransportControl para obtener acceso a los metodos
        if(controllerCompat != null && controllerCompat.getTransportControls() != null){
            /*obtener transportcontrols para accesar a los
             * metodos del MediaSessionCallback del service*/
            MediaControllerCompat.TransportControls controls = controllerCompat.getTransportControls();
            // The media id is the clicked list position as text, e.g. "2" for the third row.
            controls.playFromMediaId(String.valueOf(position), null);
        }
    }

    /*Callbacks para actualizar la interfas del usuario*/
    private MediaControllerCompat.Callback mMediaControllerCompatCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    /*Se ejecuta cuando el estado de la reproduccion def objeto
                     * cambia llamar al metodo updatePlaybackState*/
                    super.onPlaybackStateChanged(state);
                    if(state == null)
                    {
                        return;
                    }

                    // The state is kept so updateProgress can extrapolate the position between
                    // state changes.
                    mLastPlaybackState = state;
                    switch (state.getState()) {
                        case PlaybackStateCompat.STATE_PLAYING:
                        case PlaybackStateCompat.STATE_BUFFERING: {
                            /*Actualizar imageview con el estado de la repodruccion*/
                            btnPlay.setImageResource(R.drawable.ic_pause_circle_filled);
                            /*Recorrer el tiempo de la reproduccion*/
                            scheduleSeekbarUpdate();
                            break;
                        }
                        case PlaybackStateCompat.STATE_PAUSED: {
                            btnPlay.setImageResource(R.drawable.ic_play_circle_filled);
                            stopSeekbarUpdate();
                            break;

                        }
                        case PlaybackStateCompat.STATE_STOPPED: {
                            btnPlay.setImageResource(R.drawable.ic_play_circle_filled);
                            stopSeekbarUpdate();
                            // A stop refreshes the bar once with the last reported position,
                            // because the timer is no longer running.
                            updateProgress();
                            break;
                        }
                    }
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    super.onMetadataChanged(metadata);
                    // Each new track updates the bar maximum, the total time and the highlighted
                    // row.
                    if(metadata != null){
                        updateDuration(metadata);
                        updateTrackId(metadata);
                    }
                }
            };

    private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback(){
                @Override
                public void onConnected() {
                    super.onConnected();
                    try{
                        /*Instanciar MediaControllerCompat para
                        * tener acceso a la session y entre otras cosas
                        * obtener */
                        mMediaControllerCompat =
                                new MediaControllerCompat(AudioPlayerActivity.this,
                                mMediaBrowserCompat.getSessionToken());
                        /* Se salva para usarlo mas tarde
                        * buscar en otras actividades*/
                        MediaControllerCompat.setMediaController(
                                AudioPlayerActivity.this, mMediaControllerCompat);
                        /*Registrar para obtener los cambios
                        * en el servicio*/
                        mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
                        /*Recuperar el mediacontroller para obtener los diferentes estados
                        * con los que se inicia el algun video
                        * crear el objeto mediacontroller utilizando
                        * el getinstance*/
                        MediaControllerCompat controllerCompat = MediaControllerCompat
                                .getMediaController(AudioPlayerActivity.this);
                        if(controllerCompat != null){
                            /* Si el controller no es nulo significa que
                             * anteriromente se creo una session y ya tomo un estado
                             * como ultimo estado se tomara el estado.
                            * Pero es necesario sincronizar, convenientemente
                            * el estado y el onclick*/
                            setListeners();
                            if(controllerCompat.getPlaybackState() == null) {
                                /*Reproducir el primer audio de la lista*/
                                controllerCompat.getTransportControls().playFromMediaId("0", null);
                            } else {
                                /*Mostrar la pista y el estado que ya se reproducen*/
                                mMediaControllerCompatCallback.onMetadataChanged(controllerCompat.getMetadata());
                                mMediaControllerCompatCallback.onPlaybackStateChanged(controllerCompat.getPlaybackState());
                            }
                        }
                    }catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };

    /* Para configurar los metodos onclick y que prevengan del
    * aceso a los metodos*/
    private void setListeners(){
        btnPrevious.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        lvAudios.setOnItemClickListener(this);
        sbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is in milliseconds, but formatElapsedTime takes seconds; e.g. 65000
                // gives 01:05.
                tvTiempoActual.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                /*AL tocar el seekbar detener la op de
                * actualizar el tiempo*/
                stopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MediaControllerCompat controllerCompat =
                        MediaControllerCompat.getMediaController(AudioPlayerActivity.this);
                // Seeks to the dropped thumb position in milliseconds. It then restarts the
                // periodic update that onStartTrackingTouch stopped.
                if(controllerCompat != null && controllerCompat.getTransportControls() != null) {
                /*Conviene realizar un breador si el stop no se ejecuta
                * y si el progress cambia no solo al tocarlo,
                 * sino que se va recorriendo conforme lo va tocando se
                 * va cambiando a otros segundos.*/
                    controllerCompat.getTransportControls().seekTo(seekBar.getProgress());
                /*conviene programar el retardo*/
                    scheduleSeekbarUpdate();
                }
            }
        });
    }

    private void updateDuration(MediaMetadataCompat metadata){
        if(metadata == null)
        {
            return;
        }

        // Duration is in milliseconds and becomes the seek bar maximum, so progress, seekTo and
        // the time labels all share that unit. The int cast holds up to about 24.8 days.
        int duration = (int)metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        sbAudio.setMax(duration);
        tvTiempoTotal.setText(DateUtils.formatElapsedTime(duration / 1000));
    }

    private void updateTrackId(MediaMetadataCompat metadata){
        if(metadata == null) { return; }
        /* Obtener el identificador para ubicarse sobre la lista */
        int trackId = (int)metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);
        if(adapterAudios != null) {
            adapterAudios.setItemSeleccionado(trackId);
            lvAudios.smoothScrollToPosition(trackId);
        }
    }

    /**
     * Any running task is cancelled first, so only one repeating update exists. The executor
     * thread only posts to mHandler, because the views must be changed on the main thread.
     */
    private void scheduleSeekbarUpdate() {
        stopSeekbarUpdate();
        if(!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(mUpdateProgressTask);
                        }
                    },
                    PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERVAL,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    private void stopSeekbarUpdate() {
        if(mScheduleFuture != null){
            // Passing false lets a tick that is already running finish instead of interrupting it.
            mScheduleFuture.cancel(false);
        }
    }

    private void updateProgress() {
        if(mLastPlaybackState == null) { return; }
        long currentPosition = mLastPlaybackState.getPosition();
        if(mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING){
            /* Calcule la posicion
            * Calcular el tiempo
            * Ultima actualizacion al servicio
            * velocidad de la reproduccion*/
            int timeToUpdateInterval = (int) ((SystemClock.elapsedRealtime()
                    - mLastPlaybackState.getLastPositionUpdateTime()));
            /* Una vez obtenido el tiempo hay que transformar los milisegundos*/
            currentPosition += timeToUpdateInterval * mLastPlaybackState.getPlaybackSpeed();
        }

        sbAudio.setProgress((int) currentPosition);
    }

    private void Logd(String string) {
    }
}
