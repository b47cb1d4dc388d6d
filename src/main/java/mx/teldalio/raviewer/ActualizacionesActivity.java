package mx.teldalio.raviewer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import mx.teldalio.Descargas.InternetUtils;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Utils.Actualizaciones;
import mx.teldalio.Utils.Constantes;
import mx.teldalio.Utils.FileUtils;
import mx.teldalio.Utils.JsonParser;
import mx.teldalio.Utils.Preferences;
import mx.teldalio.Utils.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registra las actualizaciones o recursos para mostrar
 */
public class ActualizacionesActivity extends AppCompatActivity {
    TextView tvTxt       = null;
    String url  = "";
    String isbn  = "";
    String subsistema;
    String directorio  = "";
    //Contiene el json a procesar
    JSONObject respuesta;
    /**
     * Keys for the launching Intent's extras; DESCARGA_DIRECTA chooses between the saved JSON and
     * a network fetch.
     */
    public static String URL = "URL";
    public static String SUBSISTEMA = "SUBSISTEMA";
    public static String DESCARGA_DIRECTA = "DESCARGA_DIRECTA";
    boolean descargaDirecta = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actualizaciones);

        //Recuperar los parametros de la descarga
        Bundle extras= getIntent().getExtras();

        // With no extras, url stays empty, so Descargar reports error code 4.
        if(extras != null){
            url = extras.getString(URL, "");
            subsistema = extras.getString(SUBSISTEMA, "");
            descargaDirecta = extras.getBoolean(DESCARGA_DIRECTA, false);
        }

        tvTxt = findViewById(R.id.tvTxt);
        // Computed before either path starts, because ProcesarDescargas passes it to
        // Actualizaciones.
        this.directorio = FileUtils.getExternalUnitsDirectory(this, FileUtils.UnitsDirectory);

        if(descargaDirecta) {
            DescargaDirecta();
        }else {
            Descargar();
        }
    }

    /**
     * Reads the JSON that BuscarActivity.Descargar stored under "JSON_DD"; if it does not parse as
     * a JSON object, no processing task is started.
     */
    private void DescargaDirecta() {
        Preferences pref = new Preferences(this);
        String jsonDd = pref.getString("JSON_DD");
        try {
            respuesta = new JSONObject(jsonDd);
            new ProcesarDescargas().execute();
        } catch (JSONException ex) {

        }
    }

    private void Descargar() {
        if(!url.isEmpty()){
            String fileName = FileUtils.getFileNameFromString(url);
            // The request path is Constantes.getbook with the file name taken from url appended.
            RestClient.get(Constantes.getbook + fileName, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Must be assigned before execute(), since doInBackground parses this field.
                    respuesta = response;
                    new ProcesarDescargas().execute();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Codes 1 to 3 tell apart the handler's failure overloads (text body, JSON
                    // array, JSON object); code 4 means no URL was given.
                    ShowMessage(getErrorString("1"));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    ShowMessage(getErrorString("2"));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    ShowMessage(getErrorString("3"));
                }
            });
        }
        else{
            ShowMessage(getErrorString("4"));
        }
    }

    private String getErrorString(String Codigo){
        // E.g. code "2" gives the error_descargar_json text, a space, then "2".
        return getResources().getString(R.string.error_descargar_json) + " " +Codigo;
    }

    private void ShowMessage(String Mensaje){
        if(tvTxt != null){
            tvTxt.setText(Mensaje);
        }
        // Error path: waits 2000 ms so the message can be read, then finishes with exito false.
        new WaitAndFinish().execute(2000, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the null checks in ShowMessage and in the tasks skip text updates if a task
        // completes after destruction.
        tvTxt = null;
    }

    /**
     * Expects exactly two params in order: an Integer pause in milliseconds and a Boolean result;
     * other types fail the casts.
     */
    class WaitAndFinish extends AsyncTask {
        boolean exito = false;

        @Override
        protected Object doInBackground(Object[] params) {
            int pause = (Integer) params[0];
            this.exito = (Boolean) params[1];

            try {
                Thread.sleep(pause);
            } catch (Exception ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            //Si no hay conexion wifi mostrar mensaje
            if(InternetUtils.getConnectivityStatus(ActualizacionesActivity.this) != InternetUtils.TYPE_WIFI) {
                // Shown on success and on failure alike whenever the connection is not Wi-Fi.
                Toast.makeText(ActualizacionesActivity.this, "Los recursos se descargarán cuando tenga una conexión a internet", Toast.LENGTH_LONG).show();
            }

            Finalizar(exito);
        }
    }

    class ProcesarDescargas extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(tvTxt != null){
                tvTxt.setText("Configurando las actualizaciones");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            //inicializar parser
            JsonParser jsonParser = new JsonParser();
            // isbn is saved here for the broadcast in Finalizar; if this task never runs, the
            // broadcast carries an empty ISBN.
            Libro libro = jsonParser.ToLibro(respuesta);
            isbn = libro.getIsbn();

            Actualizaciones actualizaciones = new Actualizaciones(ActualizacionesActivity.this, libro, directorio);
            // The result must be a Boolean, because onPostExecute casts it directly.
            return actualizaciones.ActualizarDescargas();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            boolean exito = (Boolean)o;

            if(exito && tvTxt != null){
                tvTxt.setText("Proceso terminado exitosamente");
            }

            // Success path waits 1500 ms before finishing, passing the task's result through.
            new WaitAndFinish().execute(1500, exito);
        }
    }

    public void Finalizar(boolean exito){
        Intent localIntent = new Intent(DescargasLibrosFragment.INTENT_FILTER_LIBRO_DESCARGADO);
        localIntent.putExtra("ISBN", isbn);
        localIntent.putExtra("SUBSISTEMA", subsistema);
        localIntent.putExtra("TODO_OK", exito);
        sendBroadcast(localIntent);
        finish();
    }

}
