/*
 * Plays an .mp4 found under the folder received in the intent, full screen with media controls. A
 * button switches to the camera screen with the same folder. If no video is found or setting its
 * URI throws, a toast is shown and the screen closes. Playback starts only after the player
 * reports it is prepared.
 */
package mx.teldalio.raviewer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

public class VideoPlayerActivity extends AppCompatActivity implements android.media.MediaPlayer.OnPreparedListener, android.media.MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Folder path read from the extra under SampleCamActivity's key, the same key used when
     * opening the camera screen.
     */
    String dirBase  = "";

    /**
     * Absolute path of the chosen .mp4; it stays null until findVideo finds one.
     */
    String           video;
    MediaController  mediaController;
    VideoView        videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        dirBase     =   getIntent().getExtras().getString(SampleCamActivity.EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL);

        // The scan runs before any view is bound, and its result decides whether the rest of setup
        // happens at all.
        findVideo(new File(dirBase));

        if(video != null && !video.isEmpty()){

            Button btnActivar   = findViewById(R.id.btnActivar);

            btnActivar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IniciarRA(dirBase);
                }
            });

            videoView           = findViewById(R.id.videoView);

            // The controller is built once, anchored to the video view and attached, on a freshly
            // created instance.
            if (mediaController == null) {
                mediaController = new MediaController(this);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
            }

            try
            {
                videoView.setVideoURI(Uri.parse(video));
                videoView.requestFocus();
                // Playback does not start here; it starts in onPrepared once the media is ready.
                videoView.setOnPreparedListener(this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Finalizar(e.getMessage());
            }
        }
        else {
            Finalizar("");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        videoView.start();
        // Registered only after preparation; each size change re-anchors the controller so its
        // controls follow the resized view.
        mp.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mediaController.setAnchorView(videoView);
    }

    /**
     * Calls finish() after launching, so going back from the camera screen does not return to this
     * video.
     */
    private void IniciarRA(String dirBase) {
        Intent intent = new Intent(this, SampleCamActivity.class);
        intent.putExtra(SampleCamActivity.EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL, dirBase);
        startActivity(intent);
        finish();
    }

    // Searches the tree recursively; the last .mp4 found is kept
    public  void    findVideo(File file){

        if(file.isDirectory()){

            File[]  files   = file.listFiles();

            for (File file1 : files) {
                findVideo(file1);
            }
        }

        // The name check runs after the recursion and is case-insensitive, so CLIP.MP4 matches,
        // and a later match in listing order overwrites an earlier one.
        if(file.getName().toLowerCase().endsWith(".mp4")){
            video   = file.getAbsolutePath();
        }
    }

    /**
     * The reason is appended to the fixed message; it is empty when no video was found.
     */
    private void Finalizar(String motivo) {
        Toast.makeText(this, "No se pudo reproducir el video. " + motivo, Toast.LENGTH_SHORT).show();
        finish();
    }
}
