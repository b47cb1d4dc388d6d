/*
 * Shows the catalogue of books in a sectioned grid and sends each download request through a
 * storage-permission check before opening ActualizacionesActivity. The list is fetched over the
 * network only on Wi-Fi, merged with the books stored locally in LibroBD, and handed to
 * SectionedGridAdapter, which calls back into itemClicked. Two broadcast receivers, registered
 * together with the view, feed the fragment. One reports finished downloads, so the grid status is
 * refreshed and a new-book broadcast is sent again. The other starts a direct download by ISBN.
 * The descargaDirecta flag and the pending ISBN fields carry state from the click or broadcast to
 * the later permission callback and activity launch.
 */
package mx.teldalio.raviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import mx.teldalio.Callbacks.IDescargaDirecta;
import mx.teldalio.Callbacks.ILibroDescargadoReceiver;
import mx.teldalio.Callbacks.ItemClickListener;
import mx.teldalio.Callbacks.LibroDescargadoReceiver;
import mx.teldalio.Db.LibroBD;
import mx.teldalio.Descargas.InternetUtils;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Utils.Constantes;
import mx.teldalio.Utils.JsonParser;
import mx.teldalio.Utils.RestClient;
import mx.teldalio.adapters.SectionedGridAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DescargasLibrosFragment extends Fragment implements ItemClickListener, ILibroDescargadoReceiver,IDescargaDirecta {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so only
     * this request resumes a pending download.
     */
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Action that myReceiver listens for; a sender must use exactly this string for
     * LibroDescargado to be called.
     */
    public static String INTENT_FILTER_LIBRO_DESCARGADO = "com.gpoe.raviewer.LIBRO_DESCARGADO";
    TextView emptyView = null;
    RecyclerView mRecyclerView;
    SectionedGridAdapter mSectionedGridAdapter;
    TextView header;
    LibroDescargadoReceiver myReceiver;
    IntentFilter intentFilter;
    /**
     * ISBNActual and SubsistemaActual hold the book that waits on the permission dialog. They are
     * set only when the permission is missing and are reset to empty after the grant starts the
     * download.
     */
    String ISBNActual;
    String SubsistemaActual;
    /**
     * True only for downloads started by the direct-download broadcast. Each path that starts a
     * download writes this flag first, and IniciarActualizacion passes its value at that moment to
     * ActualizacionesActivity.
     */
    private boolean descargaDirecta = false;
    IntentFilter intentFilterDD;
    BroadcastDescargaDirecta myReceiverDD;

    public static DescargasLibrosFragment newInstance() {
        return new DescargasLibrosFragment();
    }

    public DescargasLibrosFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_descargas_libros, container, false);

        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        emptyView = rootView.findViewById(R.id.tvEmptyList);
        header = rootView.findViewById(R.id.text_section);

        // The list request runs asynchronously, so its callbacks rely on mRecyclerView, emptyView
        // and header having been found just above.
        getBookList();

        // Listener de receptor de broadcast
        myReceiver = new LibroDescargadoReceiver();
        myReceiver.setListenerOnReceive(this);
        intentFilter = new IntentFilter(INTENT_FILTER_LIBRO_DESCARGADO);
        // Registered on the activity, so it must be unregistered in onDestroyView; each new view
        // creates and registers a fresh receiver.
        getActivity().registerReceiver(myReceiver, intentFilter);

        registerBroadcast();

        return rootView;
    }

    /**
     * Registers the receiver for BuscarActivity's direct-download action, so each ISBN it receives
     * is passed to DescargaDirecta on this fragment.
     */
    private void registerBroadcast() {
        myReceiverDD = new BroadcastDescargaDirecta();
        myReceiverDD.setListenerOnReceive(this);
        intentFilterDD = new IntentFilter(BuscarActivity.INTENT_FILTER_DESCARGA_DIRECTA);
        getActivity().registerReceiver(myReceiverDD,intentFilterDD);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the search action handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_buscar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            Buscar();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registrations in onCreateView and registerBroadcast; both receivers are
        // removed before the superclass call.
        if (myReceiver != null) {
            getActivity().unregisterReceiver(myReceiver);
        }
        if(myReceiverDD != null){
            getActivity().unregisterReceiver(myReceiverDD);
        }
        super.onDestroyView();
    }

    @Override
    public void DescargaDirecta(String isbn) {
        // A direct download carries no subsystem, so an empty string is passed. The flag is set
        // first because, when permission must be requested, IniciarActualizacion reads it only
        // later from the permission callback.
        descargaDirecta = true;
        ValidarPermiso(isbn,"");
    }

    @Override
    public void LibroDescargado(String isbn, String subsistema, boolean descargado) {
        // Only successful downloads update the grid and trigger the new-book broadcast; a false
        // descargado does nothing.
        if (mSectionedGridAdapter != null && descargado) {
            mSectionedGridAdapter.ActualizarStatus(isbn);
        }

        // Enviar broadcast
        if (descargado) {
            // Broadcast again under MainActivityFragment's action, so that screen can refresh its
            // own list.
            Intent intent = new Intent(MainActivityFragment.INTENT_FILTER_LIBRO_NUEVO);
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void itemClicked(final Libro item) {
        // Actualizar goes straight to the permission check. Descargado asks for confirmation and
        // then uses the same ISBN-code dialog as NoDescargado. Any other status does nothing.
        switch (item.getEstatus()) {
            case Actualizar:
                // Iniciar descargas
                descargaDirecta = false;
                ValidarPermiso(item.getIsbn(),item.getSubsistema());
                break;
            case Descargado:
                // Preguntar si desea sobreescribir
                new AlertDialog.Builder(getActivity()).setTitle("Libro descargado")
                        .setMessage(getResources().getString(R.string.libro_descargado))
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DescargarLibro(item);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
                break;

            case NoDescargado:
                DescargarLibro(item);
                break;
        }
    }

    private void Buscar() {
        Intent intent = new Intent(getActivity(), BuscarActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the user to type the last six characters of the ISBN with dashes removed, and starts
     * the download only if they match, ignoring case.
     */
    private void DescargarLibro(final Libro item) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View vista = inflater.inflate(R.layout.layout_descargar_libro, null);
        final TextView textView = vista.findViewById(R.id.isbn);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(vista);
        builder.setTitle("Descarga Contenido").setMessage(getActivity().getResources().getString(R.string.msg_captura_isbn))
                .setPositiveButton("Descargar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        descargaDirecta = false;
                        String isbn = item.getIsbn().replace("-", "");
                        // Example: 978-607-123-456-7 becomes 9786071234567, of length 13, so
                        // substring(7, 13) gives 234567, which is the code the user must enter.
                        String codigoValidacion = isbn.substring(isbn.length() - 6, isbn.length());

                        if (codigoValidacion.equalsIgnoreCase(textView.getText().toString())) {
                            ValidarPermiso(item.getIsbn(), item.getSubsistema());

                        }else{
                        // On a mismatch no download starts; the dialog is dismissed in either
                        // case.
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.isbn_incorrecto),
                                Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }


    /**
     * Starts the download at once when WRITE_EXTERNAL_STORAGE is granted. Otherwise it stores the
     * book and requests the permission, and onRequestPermissionsResult resumes from the stored
     * fields.
     */
    private void ValidarPermiso(String isbn, String subsistema) {
        // En Android 6.0 o superior, checar si se cuenta con el permiso requerido
        int permisoWriteStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permisoWriteStorage != PackageManager.PERMISSION_GRANTED) {
            // La aplicación no cuenta con el permiso
            ISBNActual = isbn;
            SubsistemaActual = subsistema;

            // Se tiene que solicitar el permiso
            // Solicitar el permiso WRITE_EXTERNAL_STORAGE
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_WRITE_EXTERNAL_STORAGE);
        } else {
            // Iniciar actualización
            IniciarActualizacion(isbn, subsistema);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
            // Only the first result is checked because a single permission is requested. The
            // empty-ISBN check skips resuming when no book is pending, and on denial nothing is
            // started.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !TextUtils.isEmpty(ISBNActual)) {
                // Iniciar actualizacion
                IniciarActualizacion(ISBNActual, SubsistemaActual);
                ISBNActual = "";
                SubsistemaActual = "";
            }
        }
    }

    /**
     * The ISBN travels under the ActualizacionesActivity.URL key, together with the subsystem and
     * the direct-download flag.
     */
    private void IniciarActualizacion(String isbn, String subsistema) {
        Intent intent = new Intent(getActivity(), ActualizacionesActivity.class);
        intent.putExtra(ActualizacionesActivity.URL, isbn);
        intent.putExtra(ActualizacionesActivity.SUBSISTEMA, subsistema);
        intent.putExtra(ActualizacionesActivity.DESCARGA_DIRECTA,descargaDirecta);
        startActivity(intent);
    }

    /**
     * Builds the grid with the column count from resources and a new adapter. isAdded guards
     * against the network callback arriving after the fragment has left its activity.
     */
    private void MostrarLibros(ArrayList<Object> json) {
        if (isAdded()) {
            int span = getResources().getInteger(R.integer.sectioned_grid_columns);
            final GridLayoutManager manager = new GridLayoutManager(getActivity(), span);

            mRecyclerView.setLayoutManager(manager);
            mSectionedGridAdapter = new SectionedGridAdapter(getActivity(), json, manager, this, header);
            mRecyclerView.setAdapter(mSectionedGridAdapter);

            // View scroll listeners exist only from API 23. Older versions recompute the top
            // header on touch instead and return false, so the RecyclerView still receives the
            // touch and scrolls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mRecyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        mSectionedGridAdapter.ConfigurarTopHeader();
                    }
                });
            } else {
                mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        mSectionedGridAdapter.ConfigurarTopHeader();
                        return false;
                    }
                });
            }
        }
    }


    /**
     * Returns the books stored in LibroBD and closes the database even when the query throws. Any
     * exception is only printed, and the method then returns null.
     */
    private ArrayList<Libro> getLibrosDescargados() {
        LibroBD libroBD;
        ArrayList<Libro> libros = null;

        try {
            libroBD = new LibroBD(getActivity());

            try {
                libros = libroBD.dameLibros();
            } finally {
                libroBD.Close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return libros;
    }

    private void getBookList() {
        // Only Wi-Fi triggers the request; any other connectivity status just shows the empty
        // view.
        if (InternetUtils.getConnectivityStatus(getActivity()) == InternetUtils.TYPE_WIFI) {
            RestClient.get(Constantes.getlist, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (isAdded()) {
                        ArrayList<Libro> libros = getLibrosDescargados();

                        // Merges the server array with the locally stored books into the flat
                        // object list that the sectioned adapter takes.
                        ArrayList<Object> json = new JsonParser().ToArrayObjects(response, libros);
                        MostrarLibros(json);
                        emptyView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The suffixes 1, 2 and 3 tell which failure overload fired: a plain-text, a
                    // JSON-array or a JSON-object error body.
                    ShowToast("1");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    ShowToast("2");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    ShowToast("3");
                }
            });
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void ShowToast(String valor) {
        // Guarded because failures arrive asynchronously. It shows the empty view together with
        // the error text.
        if (isAdded()) {
            emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getResources().getString(R.string.error_json_libros) + " " + valor, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reads the ISBN extra, or an empty string when it is absent, and forwards it to the listener
     * set by registerBroadcast; without a listener the broadcast is ignored.
     */
    private class BroadcastDescargaDirecta extends BroadcastReceiver {
        private  IDescargaDirecta mlistener = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            String ISBN  = intent.getExtras().getString("ISBN","");
            if(mlistener != null){
                mlistener.DescargaDirecta(ISBN);
            }
        }

        public void setListenerOnReceive(IDescargaDirecta mlistener) {
            this.mlistener = mlistener;
        }
    }
}
