/*
 * Shows one panorama image, read from the local file path given in the FILE_NAME extra, in a
 * full-screen mono VrPanoramaView. Every intent, both at creation and through onNewIntent, goes
 * through handleIntent, which cancels any earlier load and starts an ImageLoaderTask. The task
 * decodes the file off the UI thread and hands the bitmap to the view in onPostExecute. The view's
 * event listener then records whether the panorama loaded, which isLoadImageSuccessful exposes,
 * while the lifecycle callbacks pause, resume and shut down the widget.
 */
package mx.teldalio.raviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import mx.teldalio.Utils.Utils;

public class ImageVRActivity extends Activity {
    private static final String TAG = ImageVRActivity.class.getSimpleName();

    // Archivo local
    public static final String FILE_NAME = "FILE_NAME";

    private VrPanoramaView panoWidgetView;
    private VrPanoramaView.Options panoOptions = new VrPanoramaView.Options();
    private ImageLoaderTask backgroundImageLoaderTask;
    /**
     * Path of the current file. It keeps the previous intent's value when a new intent has no
     * extras, and an empty value makes the task load nothing.
     */
    String archivo ="";
    /**
     * Written by the background task and read in onPostExecute on the UI thread.
     */
    Bitmap bitmap= null;
    private boolean loadImageSuccessful;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_vr);

        panoWidgetView = findViewById(R.id.pano_view);
        panoWidgetView.setEventListener(new ActivityEventListener());
        panoWidgetView.setInfoButtonEnabled(false);
        panoWidgetView.setDisplayMode(VrPanoramaView.DisplayMode.FULLSCREEN_MONO);
        handleIntent(getIntent());

        //  Indicar si dispositivo soporta giroscopio
        if (savedInstanceState == null && !Utils.canUseCardboard(this))
        {
            Toast.makeText(this,"Su dispositivo no soporta giroscopio, el contenido se visualizará con funcionalidad limitada",Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, this.hashCode() + ".onNewIntent()");

        // Save the intent. This allows the getIntent() call in onCreate() to use this new Intent during
        // future invocations of the app's activity (e.g. onResume()).
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Load the bitmap in a background thread to avoid blocking the UI thread.


        Bundle bundle = intent.getExtras();
        // Mono input matches the single image that the task loads.
        panoOptions.inputType = VrPanoramaView.Options.TYPE_MONO;
        if(bundle != null){
            archivo = bundle.getString(FILE_NAME,"");
        }

        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so an image from an
        // earlier intent is not shown over the new one.
        if (backgroundImageLoaderTask != null) {
            // Cancel any task from a previous intent sent to this activity.
            backgroundImageLoaderTask.cancel(true);
        }

        backgroundImageLoaderTask = new ImageLoaderTask();
        backgroundImageLoaderTask.execute();
    }

    public boolean isLoadImageSuccessful() {
        return loadImageSuccessful;
    }

    @Override
    protected void onPause() {
        // Each widget call is wrapped, so a failure inside the VR widget is printed instead of
        // ending the lifecycle callback.
        try {
            panoWidgetView.pauseRendering();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            panoWidgetView.resumeRendering();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Destroy the widget and free memory.
        try {
            panoWidgetView.shutdown();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Cancelling here keeps onPostExecute from loading a bitmap into the widget after
        // shutdown.
        if (backgroundImageLoaderTask != null) {
            backgroundImageLoaderTask.cancel(true);
        }
        super.onDestroy();
    }

    private class ActivityEventListener extends VrPanoramaEventListener {
        @Override
        public void onLoadSuccess() {
            loadImageSuccessful = true;
        }

        @Override
        public void onLoadError(String errorMessage) {
            loadImageSuccessful = false;
            Log.e(TAG, "Error loading pano: " + errorMessage);
        }
    }


    /**
     * Helper class to manage threading.
     */


     class ImageLoaderTask extends AsyncTask<Object, Void, Boolean> {
        Context context = ImageVRActivity.this;

        /**
         * Reads the bitmap from disk in the background.
         */
        @Override
        protected Boolean doInBackground(Object... params) {

            // Returning false makes onPostExecute skip the load and leaves the view empty.
            if(archivo.isEmpty()) return false;

            try {
                bitmap = Picasso.with(context).load("file://"+ archivo)
                        .resize(2048,1024)
                        .get();
            } catch (IOException e) {
                Log.e(TAG, "Could not load file: " + e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                panoWidgetView.loadImageFromBitmap(bitmap, panoOptions);
            }
        }
    }
}
