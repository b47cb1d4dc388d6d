/*
 * Shows the books that have downloads as an expandable list, with each book's downloads as its
 * child rows. The list is refreshed on resume and whenever DescargasReceiver delivers a broadcast
 * with the registered action, which calls Actualizar. Tapping a failed download offers to queue it
 * again and start the download service. The menu's clear item deletes finished downloads after a
 * confirmation. That item is enabled only while the list has books, tracked in activarBtnLimpiar
 * and applied in onPrepareOptionsMenu after invalidateOptionsMenu.
 */
package mx.teldalio.raviewer;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mx.teldalio.Db.DescargaBD;
import mx.teldalio.Db.LibroBD;
import mx.teldalio.Descargas.DescargasReceiver;
import mx.teldalio.Descargas.EstatusDescargas;
import mx.teldalio.Descargas.IDescargasReceiver;
import mx.teldalio.Descargas.ServicioDescargas;
import mx.teldalio.Entidades.Descarga;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.adapters.AdapterVisorExpandable;

public class VisorDescargasActivity extends AppCompatActivity  implements IDescargasReceiver {

    /**
     * Created on the first non-empty load and reused afterwards, so later refreshes only swap its
     * data.
     */
    AdapterVisorExpandable  adapterVisor    = null;
    ExpandableListView      elvVisor;

    DescargasReceiver       myReceiver;
    IntentFilter            intentFilter;

    TextView                tvEmptyList    = null;

    MenuItem                btnLimpiar;
    /**
     * Recomputed at the end of each ActualizarLista and read by onPrepareOptionsMenu.
     */
    boolean                 activarBtnLimpiar  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descargas);

        // Registered in onCreate and unregistered in onDestroy, so broadcasts still refresh the
        // list while the screen is paused or stopped.
        myReceiver             = new DescargasReceiver();
        myReceiver.setListenerOnReceive(this);
        intentFilter           = new IntentFilter("com.gpoe.raviewer.Descargas.UPDATE_DOWNLOADS");
        registerReceiver(myReceiver, intentFilter);

        tvEmptyList = findViewById(R.id.tvEmptyList);
        elvVisor    = findViewById(R.id.elvVisor);
        // The empty view shows whenever no adapter is set or the adapter has no groups.
        elvVisor.setEmptyView(tvEmptyList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, which covers changes made while the screen was hidden.
        ActualizarLista();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    /**
     * Entry point for DescargasReceiver; it reloads the whole list from the database.
     */
    @Override
    public void Actualizar() {
        ActualizarLista();
    }

    private void ActualizarLista(){

        LibroBD bd      = new LibroBD(this);
        ArrayList<Libro> librosDescargas   = bd.getLibrosDescargas();
        bd.Close();

        if(librosDescargas != null && !librosDescargas.isEmpty()){

            DescargaBD descargaBD   = new DescargaBD(this);

            for(Libro libro : librosDescargas){
                // One database connection fills the downloads of every book and is closed after
                // the loop.
                libro.setDescargas(descargaBD.DameDescargas(libro.getIdLibro()));
            }
            descargaBD.Close();

            // The first load sets the adapter, the child click listener and group expansion; later
            // loads only replace the data, so the expansion step never runs again.
            if(adapterVisor == null){

                adapterVisor        = new AdapterVisorExpandable(this, librosDescargas);
                elvVisor.setAdapter(adapterVisor);
                elvVisor.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                        Descarga descarga   = (Descarga) adapterVisor.getChild(groupPosition, childPosition);

                        // Only downloads in the Error status open the retry dialog; taps on other
                        // rows do nothing here.
                        if(EstatusDescargas.getEstatus(descarga.getStatus()) == EstatusDescargas.Error) {
                            Dialogo(descarga);
                        }

                        // Returning false leaves the click unconsumed, so the list's default
                        // handling still runs.
                        return false;
                    }
                });

                // Every group is expanded once on the first load, so all downloads are visible
                // without tapping.
                int groupCount  = adapterVisor.getGroupCount();
                for (int i=0; i < groupCount; i++) {
                    elvVisor.expandGroup(i);
                }

            }
            else {
                adapterVisor.setObjects(librosDescargas);
            }
        }
        else {
            // With no books left, an existing adapter is emptied so that the empty view appears.
            if(adapterVisor != null) {
                adapterVisor.setObjects(new ArrayList<Libro>());
            }
        }

        // The clear item is enabled only when at least one book is listed.
        activarBtnLimpiar   = (librosDescargas != null && librosDescargas.size() > 0);
        // Makes the framework call onPrepareOptionsMenu again, which applies activarBtnLimpiar.
        invalidateOptionsMenu();
    }

    private void Dialogo(final Descarga descarga){
        String message  =   "No se pudo realizar esta descarga ¿Deseas ponerlo en la lista de decargas nuevamente?";
        new AlertDialog.Builder(this).setTitle(descarga.getDescripcion()).setMessage(message)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DescargaBD descargaBD   = new DescargaBD(VisorDescargasActivity.this);
                        // Puts the row back in the Pendiente status with internal id 0 and an
                        // empty observation.
                        descargaBD.ActualizarIdInterno(descarga.getIdDescarga(), 0L, EstatusDescargas.Pendiente.ordinal());
                        descargaBD.ActualizarObservacion(descarga.getIdDescarga(), "");
                        descargaBD.Close();

                        Toast.makeText(VisorDescargasActivity.this, "La descarga iniciará cuando tenga una conexión a internet", Toast.LENGTH_LONG).show();
                        // The service is started and the list refreshed right away, so the row
                        // shows its new status.
                        ServicioDescargas.IniciarServicioControlador(VisorDescargasActivity.this);
                        ActualizarLista();
                        dialog.dismiss();
                    }

                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void EliminarDescargasTerminadas() {

        new android.app.AlertDialog.Builder(this).setTitle("Confirmación")
                .setMessage(getResources().getString(R.string.confirmar_limpiar_descargas))
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            DescargaBD descargaBD   = new DescargaBD(VisorDescargasActivity.this);
                            // Only downloads in the Terminado status are deleted; rows in every
                            // other status stay.
                            descargaBD.Eliminar(EstatusDescargas.Terminado);
                            descargaBD.Close();
                            ActualizarLista();
                        }
                        catch (Exception ex){
                            // A failure is only logged; the dialog is dismissed either way.
                            ex.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_descargas, menu);
        btnLimpiar  = menu.findItem(R.id.action_limpiar);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // btnLimpiar is assigned in onCreateOptionsMenu, which the framework calls before this
        // method.
        btnLimpiar.setEnabled(activarBtnLimpiar);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_limpiar) {
            EliminarDescargasTerminadas();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
