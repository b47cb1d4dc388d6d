/*
 * Lists the index entries of one block and turns a tapped entry into the matching viewer screen.
 * onStart loads the entries for the block id from the launch intent, and a tap runs
 * ProcesarRecurso, which looks up the entry's resource and checks that its file exists.
 * Camera-based types first pass through ValidarPermisoCamara. ExtraerRecurso then unzips the
 * resource on a background extracter into a folder chosen by type, and its callback opens the
 * activity for that type. While the camera permission is being asked, the pending resource waits
 * in recursoSeleccionado until onRequestPermissionsResult resumes it or drops it.
 */
package mx.teldalio.raviewer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mx.teldalio.Callbacks.CallbacksExtracter;
import mx.teldalio.Db.IndiceBD;
import mx.teldalio.Db.IndiceRecursoBD;
import mx.teldalio.Entidades.Indice;
import mx.teldalio.Entidades.IndiceRecurso;
import mx.teldalio.Entidades.TipoRecursoIndice;
import mx.teldalio.Utils.AssetsExtracterZip;
import mx.teldalio.Utils.FileUtils;
import mx.teldalio.adapters.AdapterTargets;

public class TargetsActivity extends AppCompatActivity {

    /**
     * Intent extra key under which StartNewInstance passes the block id and onCreate reads it
     * back.
     */
    static  String   ID_BLOQUE_SELECCIONADO =   "ID_BLOQUE_SELECCIONADO";
    ListView         lvIndices;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when the
     * answer carries this same code.
     */
    private final   static  int           PERMISSIONS_CAMERA    = 2;
    /**
     * Extraction currently running, kept so onDestroy can cancel it; the completion callback sets
     * it back to null.
     */
    AssetsExtracterZip          extracter   =   null;
    /**
     * Kept across recreation through onSaveInstanceState under the key "extraer" and restored in
     * onCreate.
     */
    private                 boolean       extraer               = true;

    /**
     * Set only when the camera permission has to be requested, so the resource can be extracted
     * once the user answers.
     */
    private                 IndiceRecurso recursoSeleccionado   = null;
    /**
     * -1 means no block; onStart loads only ids above 0, so an id of 0 or a missing extra leaves
     * the list empty.
     */
    private                 int           idBloqueSeleccionado  = -1;

    /**
     * Callers use this instead of building the intent themselves, so the block id always travels
     * under ID_BLOQUE_SELECCIONADO.
     */
    public  static  void        StartNewInstance(Context context, int idBloque){
        Intent intent   = new Intent(context, TargetsActivity.class);
        intent.putExtra(ID_BLOQUE_SELECCIONADO, idBloque);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_targets);

        idBloqueSeleccionado    = getIntent().getExtras().getInt(ID_BLOQUE_SELECCIONADO, -1);

        lvIndices   = findViewById(R.id.lvTargets);

        if(savedInstanceState != null){
            extraer = savedInstanceState.getBoolean("extraer", true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the list is rebuilt from the database each
        // time, not only on creation.
        if(idBloqueSeleccionado > 0 ){
            AsignarAdapterTargets();
        }
    }

    @Override
    protected void onDestroy() {
        // An extraction still running when the screen is destroyed is cancelled, and the field is
        // cleared.
        if(extracter != null){
            extracter.cancel(true);
            extracter = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("extraer", extraer);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PERMISSIONS_CAMERA) {
            // Only the first result is checked because only CAMERA is requested; on denial the
            // pending resource is simply discarded.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(recursoSeleccionado != null)
                    ExtraerRecurso(recursoSeleccionado);
            }
        }

        // Cleared whatever the answer, so a later permission result cannot reuse a stale resource.
        recursoSeleccionado = null;
    }

    /**
     * Timestamp precise to the second, used as a folder name; two extractions in the same second
     * map to the same folder.
     */
    private   String    getCurrentDateTime(){
        SimpleDateFormat df     =   new SimpleDateFormat("yyyyMMdd_HHmmss");
        return  df.format(new Date());
    }

    /**
     * Returns the folder path ending in a separator, or an empty string when mkdirs fails. The
     * timestamp is appended directly to the base path, so that base must already end with a
     * separator for the result to be a subfolder.
     */
    private String getDirUnzip(){
        String dir  = "";

        File unzipDirectory = new File(FileUtils.getUnzipUnitDirectory(this) + getCurrentDateTime());

        if (!unzipDirectory.exists()) {
            if (unzipDirectory.mkdirs()){
                dir = unzipDirectory.getAbsolutePath() + File.separator;
            }
        }
        else {
            dir = unzipDirectory.getAbsolutePath() + File.separator;
        }

        return  dir;
    }

    private void ExtraerRecurso(final IndiceRecurso recurso) {

        final String dirUnzip;

        // Non-audio resources get a fresh timestamped folder per extraction; audio always goes to
        // the one audio directory.
        if(recurso.getTipoRecurso() != TipoRecursoIndice.Audio.ordinal()) {
            dirUnzip = getDirUnzip();
        }
        else {
            dirUnzip = FileUtils.getUnzipAudioDirectory(this);
        }

        // An empty path means no target folder could be prepared, so nothing is extracted.
        if(dirUnzip.isEmpty())
        {
            Toast.makeText(this, "No se pudo procesar el recurso",  Toast.LENGTH_SHORT).show();
            return;
        }

        extracter  = new AssetsExtracterZip(this, new CallbacksExtracter() {
            @Override
            public void onPostExecute(Boolean result) {
                // Cleared first so that onDestroy no longer tries to cancel a task that has
                // already finished.
                extracter   = null;
                // A false result means the extraction failed, and no viewer is opened.
                if (!result) return;

                // Video and Modelo_3D both open the camera screen; a type not listed here opens
                // nothing.
                switch (TipoRecursoIndice.get(recurso.getTipoRecurso())) {

                    case Video:
                    case Modelo_3D:
                        IniciarRA(dirUnzip);
                        break;

                    case Imagen_VR:
                        IniciarImagenVR(dirUnzip);
                        break;

                    case Audio:
                        Intent intent = new Intent(TargetsActivity.this, AudioPlayerActivity.class);
                        // The audio player receives the folder under WebViewActivity's DIR_BASE
                        // key.
                        intent.putExtra(WebViewActivity.DIR_BASE, dirUnzip);
                        startActivity(intent);
                        break;

                    case Herramienta_Evaluacion:
                    case Evaluacion_Rapida:
                    case Carrusel:
                        IniciarWebviewActivity(dirUnzip);
                        break;
                }
            }

        }, recurso.getArchivo(), TipoRecursoIndice.get(recurso.getTipoRecurso()), dirUnzip);

        extracter.execute();
    }

    private void AsignarAdapterTargets() {

        try {

            IndiceBD bd = new IndiceBD(this);
            final ArrayList<Indice> lista   = bd.DameIndices(idBloqueSeleccionado);
            // The connection is closed right after the query; the returned list is used after
            // closing.
            bd.Close();

            // A null list leaves any earlier adapter and click listener in place.
            if(lista != null) {

                AdapterTargets adapterTargets = new AdapterTargets(this, R.layout.item_row_indices, lista);
                lvIndices.setAdapter(adapterTargets);

                lvIndices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The item is taken from the adapter attached to the list, not from the
                        // captured list.
                        AdapterTargets adapter = (AdapterTargets) parent.getAdapter();
                        ProcesarRecurso(adapter.getItem(position));
                    }
                });
            }
        }
        catch (Exception e){
            // Any database or adapter error is only logged, so the screen stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Each of the four checks below ends with the same "file not found" toast and returns without
     * extracting.
     */
    private void ProcesarRecurso(Indice indice) {

        if(indice == null){
            Toast.makeText(this, "No se encontró el archivo, para el recurso seleccionado",  Toast.LENGTH_SHORT).show();
            return;
        }

        IndiceRecursoBD bd          = new IndiceRecursoBD(this);
        IndiceRecurso   recurso     = bd.DameRecursoIndice(indice.getIdIndice());
        bd.Close();

        if(recurso == null){
            Toast.makeText(this, "No se encontró el archivo, para el recurso seleccionado",  Toast.LENGTH_SHORT).show();
            return;
        }

        String archivo  = recurso.getArchivo();

        if(archivo.isEmpty()){
            Toast.makeText(this, "No se encontró el archivo, para el recurso seleccionado",  Toast.LENGTH_SHORT).show();
            return;
        }

        // The stored path must point to an existing file on the device; a path recorded for a file
        // that has since been deleted stops here.
        File file   = new File(archivo);

        if(!file.exists()){
            Toast.makeText(this, "No se encontró el archivo, para el recurso seleccionado",  Toast.LENGTH_SHORT).show();
            return;
        }

        // Resources shown over the camera need the camera permission first
        switch (TipoRecursoIndice.get(recurso.getTipoRecurso())) {

            case Video:
            case Modelo_3D:
            case Imagen_VR:
                ValidarPermisoCamara(recurso);
                break;

            default:
                ExtraerRecurso(recurso);
                break;
        }
    }

    /**
     * When the permission is already held, extraction starts at once; otherwise it waits for
     * onRequestPermissionsResult.
     */
    private void ValidarPermisoCamara(IndiceRecurso recurso) {
        int permissionVerification = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);

        if (permissionVerification != PackageManager.PERMISSION_GRANTED) {
            recursoSeleccionado = recurso;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSIONS_CAMERA);
        }
        else{
            ExtraerRecurso(recurso);
        }
    }

    private void IniciarWebviewActivity(String dirUnzip) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.DIR_BASE, dirUnzip);
        startActivity(intent);
    }

    private void IniciarImagenVR(String dirUnzip) {
        Intent intent   = new Intent(this, ImageVRActivity.class);
        // The extracted archive must contain index.jpg at its root; dirUnzip already ends with a
        // separator.
        intent.putExtra("FILE_NAME", dirUnzip + "index.jpg");
        startActivity(intent);
    }

    private void IniciarRA(String dirUnzip) {

        Intent intent = new Intent(this, SampleCamActivity.class);
        intent.putExtra(SampleCamActivity.EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL, dirUnzip);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
