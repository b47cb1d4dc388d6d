/*
 * Shows the downloaded books in a grid read from `LibroBD`, refreshing when a broadcast with the
 * new-book action reaches `LibroNuevoReceiver`, which calls `NuevoLibroDescargado`. `CargarLibros`
 * reloads `Libros`, and `DesplegarLibros` builds a fresh `AdapterLibros` from it while restoring
 * `posicionItemSeleccionado`, which is also kept across instance-state saves. A tap highlights the
 * book and hands it to the host's `CallbacksMaster` unless action mode is active. A long press
 * starts action mode, whose delete item runs `EliminarLibro`. `mCallbacks` points at the host only
 * between `onAttach` and `onDetach`, and at a no-op otherwise.
 */
package mx.teldalio.raviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import mx.teldalio.Callbacks.CallbacksMaster;
import mx.teldalio.Db.LibroBD;
import mx.teldalio.Descargas.ILibroNuevoReceiver;
import mx.teldalio.Descargas.LibroNuevoReceiver;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Utils.FileUtils;
import mx.teldalio.adapters.AdapterLibros;

/**
 * Muestra los libros descargados en el dispositivo.
 */
public class MainActivityFragment extends Fragment implements ILibroNuevoReceiver{

    /**
     * Action the receiver is registered for in `onCreateView`. A broadcast carrying it triggers
     * `NuevoLibroDescargado`.
     */
    static String INTENT_FILTER_LIBRO_NUEVO="com.gpoe.raviewer.Descargas.LIBRO_NUEVO";
    /**
     * Bundle key for the highlighted grid position, written in `onSaveInstanceState` and read in
     * `onCreateView`.
     */
    static String POSICION_ITEM_SELECCIONADO="POSICION_ITEM_SELECCIONADO";

    GridView gvLibros;

    LibroNuevoReceiver myReceiver;
    IntentFilter intentFilter;

    /**
     * Never null once `CargarLibros` has run, because a null query result becomes an empty list.
     */
    ArrayList<Libro> Libros;
    /**
     * Starts as the no-op so a tap before `onAttach` or after `onDetach` does nothing.
     */
    private CallbacksMaster mCallbacks = sDummyCallbacks;
    private static CallbacksMaster sDummyCallbacks = new CallbacksMaster (){
        @Override
        public void onItemSelected(Libro libro) {

        }
    };

    /**
     * -1 means nothing highlighted. `DesplegarLibros` scrolls to this value plus one, so -1
     * scrolls to position 0.
     */
    int posicionItemSeleccionado=-1;

    /**
     * Non-null while the contextual delete bar is shown. Taps then only highlight, and further
     * long presses return false.
     */
    ActionMode actionMode=null;

    public MainActivityFragment() {
    }

    public static MainActivityFragment newInstance(){
        return new MainActivityFragment();
    }

    /**
     * The selection is read from the adapter still attached before `DesplegarLibros` replaces it,
     * so the highlighted position survives the refresh.
     */
    @Override
    public void NuevoLibroDescargado() {
        CargarLibros();
        AdapterLibros adLibros=(AdapterLibros)gvLibros.getAdapter();

        if (adLibros!=null) {
            posicionItemSeleccionado = adLibros.getItemSeleccionado();
        }

        DesplegarLibros();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null)
        {
            posicionItemSeleccionado=savedInstanceState.getInt(POSICION_ITEM_SELECCIONADO,-1);
        }
        View v= inflater.inflate(R.layout.fragment_main, container, false);

         gvLibros=v.findViewById(R.id.gvLibros);
         gvLibros.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                 Libro libroSeleccionado= (Libro)adapterView.getItemAtPosition(i);

                 AdapterLibros adLibros=(AdapterLibros)adapterView.getAdapter();
                 // The highlight is updated even in action mode, and `notifyDataSetChanged` makes
                 // the grid redraw it.
                 adLibros.setItemSeleccionado(i);
                 adLibros.notifyDataSetChanged();
                 if (actionMode==null) {
                     mCallbacks.onItemSelected(libroSeleccionado);
                 }
             }
         });

         // The grid swaps to `tvEmptyList` whenever the adapter holds no books.
         gvLibros.setEmptyView(v.findViewById(R.id.tvEmptyList));

        gvLibros.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (actionMode!=null)
                    return false;
                    AdapterLibros adLibros=(AdapterLibros)adapterView.getAdapter();
                    adLibros.setItemSeleccionado(i);
                    adLibros.notifyDataSetChanged();
                    // Marks the position as checked. `EliminarLibro` reads it back through
                    // `getCheckedItemCount` and `getCheckedItemPositions`.
                    gvLibros.setItemChecked(i,true);
                    actionMode =getActivity().startActionMode(new CallBackActionBar());
                return true;
            }
        });

        // Only loads the data here. The grid is filled in `onStart` through `DesplegarLibros`.
        CargarLibros();

        myReceiver =new LibroNuevoReceiver();
        myReceiver.setListenerOnReceive(this);
        intentFilter=new IntentFilter(INTENT_FILTER_LIBRO_NUEVO);
        // Registered with the activity, so onDestroyView must unregister through getActivity() as
        // well.
        getActivity().registerReceiver(myReceiver,intentFilter);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, replacing the adapter with one built from the current `Libros`.
        DesplegarLibros();
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(myReceiver);
        super.onDestroyView();
    }


    private void DesplegarLibros() {
        // A new adapter is created on each call from an array copy of `Libros`, then given the
        // saved highlight.
        AdapterLibros adapterLibros = new AdapterLibros(getActivity(),R.layout.layout_items,Libros.toArray(new Libro[0]));
        adapterLibros.setItemSeleccionado(posicionItemSeleccionado);
        gvLibros.setAdapter(adapterLibros);
        gvLibros.smoothScrollToPosition(posicionItemSeleccionado+1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on `onStart` having attached an adapter, so `getItemSeleccionado` holds the
        // current highlight.
        AdapterLibros adapterLibros = (AdapterLibros)gvLibros.getAdapter();
        outState.putInt(POSICION_ITEM_SELECCIONADO,adapterLibros.getItemSeleccionado());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when the host cannot receive selections, since taps call `mCallbacks`
        // directly.
        if (!(activity instanceof CallbacksMaster)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (CallbacksMaster) activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Each call opens and closes its own `LibroBD`. A null result becomes an empty list so
     * `DesplegarLibros` can call `toArray`.
     */
    private void CargarLibros() {
        LibroBD libroBD=new LibroBD(getActivity());
        Libros = libroBD.dameLibros();
        libroBD.Close();

        if (Libros==null){
            Libros = new ArrayList<>();
        }
    }


    /**
     * Elimina un libro descargado
     */
    protected void EliminarLibro() {
        // Does nothing unless a grid item is checked. On confirmation it walks the adapter
        // positions to the first checked one and deletes that book's row. If at least one row was
        // removed, it deletes the external folder `UnitsDirectory/<idLibro>`, reloads, clears the
        // highlight and redraws. The `finally` closes the database, dismisses the dialog and ends
        // action mode.
        if (gvLibros.getCheckedItemCount()>0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Eliminar libro")
                    .setMessage(getResources().getString(R.string.msg_eliminar_libro))
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SparseBooleanArray sbidItems = gvLibros.getCheckedItemPositions();

                            AdapterLibros adapterLibros=(AdapterLibros) gvLibros.getAdapter();

                            if (adapterLibros!=null) {
                                LibroBD libroBD = new LibroBD(getActivity());
                                try {
                                    int cantidad_items = adapterLibros.getCount();
                                    Libro libro;
                                    for (int x = 0; x < cantidad_items; x++) {
                                        if (sbidItems.get(x)) {
                                            libro = adapterLibros.getItem(x);

                                            if (libroBD.Eliminar(libro.getIdLibro()) > 0) {
                                                String folderName=FileUtils.getExternalUnitsDirectory(getActivity(),FileUtils.UnitsDirectory+"/"+libro.getIdLibro());

                                                File folder=new File(folderName);
                                                FileUtils.EliminarCarpeta(folder);
                                                CargarLibros();
                                                posicionItemSeleccionado=-1;
                                                DesplegarLibros();
                                                Toast.makeText(getActivity(), getResources().getString(R.string.msg_exito_libro) + libro.getNombre(), Toast.LENGTH_SHORT).show();
                                            }
                                            // Stops at the first checked position whether or not
                                            // the delete succeeded, so at most one book is removed
                                            // per confirmation.
                                            break;
                                        }
                                    }
                                } finally {
                                    libroBD.Close();
                                    dialogInterface.dismiss();

                                    if (actionMode!=null)
                                        actionMode.finish();
                                }
                            }
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    }).show();
        }
    }



    /**
     * Drives the contextual bar opened by a long press. It inflates the delete menu, and
     * `onPrepareActionMode` returns false because the menu never changes. The delete item runs
     * `EliminarLibro`.
     */
    class CallBackActionBar implements ActionMode.Callback{
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.delete,menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId()== R.id.action_delete){
                EliminarLibro();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the field lets taps call the host again and lets a later long press start a
            // new mode.
            MainActivityFragment.this.actionMode=null;
        }
    }
}
