/*
 * Background task that unpacks a zip file into a destination folder while a modal progress dialog
 * is shown, then reports the result through the CallbacksExtracter. doInBackground first empties
 * the unit and audio unzip folders and then extracts the whole archive; onPostExecute closes the
 * dialog and passes the result on.
 */
package mx.teldalio.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import mx.teldalio.Callbacks.CallbacksExtracter;
import mx.teldalio.Entidades.TipoRecursoIndice;

import net.lingala.zip4j.core.ZipFile;

public class AssetsExtracterZip extends AsyncTask<Integer, Integer, Boolean> {

    private CallbacksExtracter mCallbacks = null;
    private ProgressDialog progress;
    private String nombreUnidad;

    private Context ctx;
    private String dirUnzip;

    TipoRecursoIndice tipo = TipoRecursoIndice.Ninguno;

    /**
     * A null sender throws IllegalStateException here, so mCallbacks is never null afterwards.
     * nombreUnidad is the archive path and dirDestino the extraction folder.
     */
    public AssetsExtracterZip(Context ctx, CallbacksExtracter sender, String nombreUnidad, TipoRecursoIndice tipo, String dirDestino){

        if(sender == null)
            throw new IllegalStateException("Activity must implement callbacks extracter.");

        this.mCallbacks = sender;

        this.progress = new ProgressDialog(ctx);

        this.ctx = ctx;
        this.nombreUnidad = nombreUnidad;
        this.tipo = tipo;
        this.dirUnzip = dirDestino;
    }

    @Override
    protected void onPreExecute() {

        progress.setMessage("Procesando");
        // Not cancelable, so the user cannot dismiss it while extraction runs.
        progress.setCancelable(false);
        progress.show();

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // A failure dismissing the dialog is only printed, so the callback below still receives
        // the result.
        try
        {
            if (progress.isShowing())
            {
                progress.dismiss();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if(mCallbacks != null){
            mCallbacks.onPostExecute(aBoolean);
        }
    }

    /**
     * Empties both unzip folders before each extraction so files from an earlier archive do not
     * remain; any error is printed and ignored.
     */
    protected void Limpiar(){
        try {

            String unzipUnitsDirectory = FileUtils.getUnzipUnitDirectory(this.ctx);
            File unzipDirectory = new File(unzipUnitsDirectory);
            FileUtils.EliminarCarpeta(unzipDirectory, false);

            String unzipAudioDirectory = FileUtils.getUnzipAudioDirectory(this.ctx);
            File unzipAudioDir = new File(unzipAudioDirectory);
            FileUtils.EliminarCarpeta(unzipAudioDir, false);

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Integer... params) {

        boolean resultado = false;

        try {

            Limpiar();

            File f = new File(this.nombreUnidad);

            if(f.exists()){

                try {

                    ZipFile zipFile = new ZipFile(this.nombreUnidad);

                    // Encrypted archives get a fixed password before extraction; plain ones are
                    // read as they are.
                    if (zipFile.isEncrypted()) {
                        zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
                    }

                    zipFile.extractAll(this.dirUnzip);

                    resultado = true;

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return resultado;
    }
}
