/*
 * Looks up a book by the ISBN the user types and, if the user chooses to download it, passes the
 * book's JSON to the direct-download flow. Buscar validates the input and shows a progress dialog,
 * then getBook requests Constantes.getbook with the ISBN's file name appended. On success the raw
 * JSON and the parsed ISBN are stored, the cover is loaded with Picasso and the download panel is
 * shown. Descargar writes that JSON to the "JSON_DD" preference, which ActualizacionesActivity
 * reads in direct mode, broadcasts INTENT_FILTER_DESCARGA_DIRECTA and closes. Finalizar closes the
 * dialog on every outcome.
 */
package mx.teldalio.raviewer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import mx.teldalio.Entidades.Libro;
import mx.teldalio.Utils.Constantes;
import mx.teldalio.Utils.FileUtils;
import mx.teldalio.Utils.JsonParser;
import mx.teldalio.Utils.Preferences;
import mx.teldalio.Utils.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuscarActivity extends AppCompatActivity implements View.OnClickListener {
    EditText editISBN;
    ImageView imgPortada;
    LinearLayout llDescargar;
    ImageButton btnBuscar;
    Button btnDescargar;
    ScrollView scrollView;
    /**
     * Stay empty until a search succeeds; Descargar does nothing while mResponse is empty.
     */
    String mISBN = "";
    String mResponse = "";
    ProgressDialog progressDlg = null;
    public static String INTENT_FILTER_DESCARGA_DIRECTA = "com.gpoe.raviewer.DESCARGA_DIRECTA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar);
        setTitle(R.string.titulo_buscar);

        scrollView = findViewById(R.id.scrollView);
        llDescargar = findViewById(R.id.llDescargar);
        editISBN = findViewById(R.id.editISBN);
        imgPortada = findViewById(R.id.imgPortada);
        btnDescargar = findViewById(R.id.btnDescargar);
        btnBuscar = findViewById(R.id.btnBuscar);
        btnBuscar.setOnClickListener(this);
        btnDescargar.setOnClickListener(this);

        // The download panel is hidden until a lookup succeeds.
        llDescargar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here in case the activity is destroyed while a search is still
        // running.
        if(progressDlg != null){
            progressDlg.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnBuscar:
                Buscar();
                break;
            case R.id.btnDescargar:
                Descargar();
                break;
        }
    }

    public void Descargar(){
        if(mResponse.isEmpty()){ return; }
        Preferences pref = new Preferences(this);
        // The key must match the one ActualizacionesActivity.DescargaDirecta reads.
        pref.setString("JSON_DD", mResponse);
        //enviar broadcast para la descarga directa
        Intent localIntent = new Intent(INTENT_FILTER_DESCARGA_DIRECTA);
        // The ISBN comes from the parsed server response, not from the typed text.
        localIntent.putExtra("ISBN", mISBN);
        sendBroadcast(localIntent);

        //regresar al activity de la biblioteca
        finish();
    }

    private void Buscar(){
        String isbn = editISBN.getText().toString();
        // Only an empty field is rejected; any other text is sent as is.
        if(isbn.isEmpty()){
            Toast.makeText(this, "Captura el ISBN completo del libro, para descargar los recursos disponibles", Toast.LENGTH_SHORT).show();
            return;
        }

        //Se genera el mensaje de espera
        progressDlg = new ProgressDialog(this);
        progressDlg.setIndeterminate(true);
        progressDlg.setMessage("Buscando...");
        progressDlg.show();

        getBook(isbn);
    }

    private void scroll(){
        // Posted so the scroll runs after the now visible panel has been laid out, letting it
        // reach the bottom.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private void getBook(String isbn){
        RestClient.get(Constantes.getbook + FileUtils.getFileNameFromString(isbn), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Kept as a string so Descargar can save it to preferences.
                mResponse = response.toString();
                JsonParser jsonParser = new JsonParser();
                Libro libro = jsonParser.ToLibro(response);
                Picasso.with(BuscarActivity.this).load(libro.getUrlImagen()).into(imgPortada);
                mISBN = libro.getIsbn();
                llDescargar.setVisibility(View.VISIBLE);
                scroll();
                // An empty message only closes the dialog, with no toast.
                Finalizar("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                llDescargar.setVisibility(View.GONE);
                Finalizar("No se pudo realizar la búsqueda");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                llDescargar.setVisibility(View.GONE);
                Finalizar("No se pudo realizar la búsqueda");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                llDescargar.setVisibility(View.GONE);
                String mensajeError = "";
                // Only a JSON object error containing an "Error" key produces a message; any other
                // such failure just closes the dialog.
                if(errorResponse != null && errorResponse.has("Error")) {
                    mensajeError = "El ISBN capturado no corresponde a ningún libro";
                }
                Finalizar(mensajeError);
            }
        });

    }

    /**
     * Runs on every outcome of getBook to close the dialog; a non-empty mensaje is also shown as a
     * short toast.
     */
    private void Finalizar(String mensaje){
        if(progressDlg != null) {
            progressDlg.dismiss();
        }

        if(!mensaje.isEmpty()) {
            Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
        }
    }
}
