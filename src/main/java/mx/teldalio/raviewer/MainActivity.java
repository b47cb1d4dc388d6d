/*
 * Runs the app's main screen: a two-tab pager of downloaded books and the catalog, loaded only
 * once any pending cleanup of old resources is done. When `Preferences.isLimpiar()` is set, a
 * confirmation dialog starts `CleanData`, which deletes the app's stored folders under a progress
 * dialog and then calls `CargarVista`. Otherwise `CargarVista` runs at once. It binds the pager
 * and tabs, starts the download service, and can run a chain of tap-target prompts: first tab,
 * second tab, then toolbar actions. As the fragments' `CallbacksMaster`, it opens
 * `TargetsActivity` at the first block of a selected book.
 */
package mx.teldalio.raviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import mx.teldalio.Callbacks.CallbacksMaster;
import mx.teldalio.Db.BloqueBD;
import mx.teldalio.Db.LibroBD;
import mx.teldalio.Descargas.ServicioDescargas;
import mx.teldalio.Entidades.Bloque;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Utils.FileUtils;
import mx.teldalio.Utils.Preferences;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class MainActivity extends AppCompatActivity implements CallbacksMaster {

    /**
     * Holds the cleanup confirmation while it is on screen. The button handler nulls it, and
     * `onDestroy` dismisses it if it is still showing.
     */
    AlertDialog alertDialog = null;
    /**
     * Progress dialog opened by `CleanData.onPreExecute` and closed and nulled by `CloseDialog`.
     * `onDestroy` cancels it if the activity ends while the cleanup is still running.
     */
    ProgressDialog pd =null;

    /**
     * Built in `onCreate` but attached to `mViewPager` only in `CargarVista`, so the tabs stay
     * empty until any pending cleanup has finished.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    private TabLayout tabLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_main));
        setSupportActionBar(toolbar);

        mViewPager = findViewById(R.id.container);
        tabLayout=findViewById(R.id.tabs);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Decides whether the view loads now or only after `CleanData` reports success.
        ValidarVersionApp();
    }

    @Override
    protected void onDestroy() {
        if (pd!=null && pd.isShowing())
            pd.cancel();

        if (alertDialog!=null && alertDialog.isShowing())
            alertDialog.dismiss();

        super.onDestroy();
    }

    private void ValidarVersionApp() {
        LibroBD libroBD = new LibroBD(this);
        libroBD.Close();

        // With the flag set, loading is deferred. The dialog's only button starts `CleanData`,
        // whose `onPostExecute` clears the flag and calls `CargarVista` only when every deletion
        // succeeded. After a failure the flag stays set and the question returns on the next
        // launch.
        if (new Preferences(this).isLimpiar()){
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("La versión actual de la aplicación no es compatible con los recursos descargados anteriormente, procederemos a eliminarlos. \n\n En el catálogo podrá encontrar los recursos disponibles para su descarga")
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new CleanData(MainActivity.this).execute();
                            alertDialog = null;
                        }
                    })
                    .show();
        }else {
            CargarVista();
        }
    }

    /**
     * `setupWithViewPager` comes after `setAdapter` so the tabs are built from the adapter's two
     * pages and their titles.
     */
    private void CargarVista() {
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        ServicioDescargas.IniciarServicioControlador(this);

        if (new Preferences(this).showPrompt()) {
            // Starts the prompt chain at the first tab. Each finished or dismissed prompt opens
            // the next one.
            showTabPrompt(0);
        }
    }

    /**
     * Shared by `CleanData`'s completion and both cancel paths. `pd` is nulled even when it was
     * not showing, and any exception from `dismiss` is printed instead of propagating.
     */
    private void CloseDialog() {
        try {
            if (pd != null && pd.isShowing())
                pd.dismiss();

            pd = null;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(Libro libro) {
        // Called by `MainActivityFragment` when a book is tapped outside action mode. The
        // `finally` closes `BloqueBD` whether `DameBloques` returns or throws.
        BloqueBD bloqueBD=new BloqueBD(this);
        try {
            ArrayList<Bloque> bloques =  bloqueBD.DameBloques(libro.getIdLibro());

            // A null or empty block list means the book's resources are absent, so only a toast is
            // shown.
            if (bloques!=null && bloques.size()>0){
                TargetsActivity.StartNewInstance(this,bloques.get(0).getIdBloque());
            }else {
                Toast.makeText(this, "Recursos no encontrados, actualiza el libro para descargar los recursos", Toast.LENGTH_SHORT).show();
            }
        }finally {
            bloqueBD.Close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Last step of the prompt chain. The menu items live inside an `ActionMenuView` child of the
     * toolbar, so the children are scanned for the first one of that type.
     */
    public void showActionsPrompt() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        int childCount = toolbar.getChildCount();
        View actionView=null;

        for (int x=0;x<childCount;x++){
            View v = toolbar.getChildAt(x);

            if (v instanceof ActionMenuView){
                actionView=v;
                break;
            }
        }

        // If no `ActionMenuView` was found, `actionView` stays null and `showPrompt` shows
        // nothing. The preference then stays on and the chain runs again the next time
        // `CargarVista` runs.
        showPrompt(actionView, "", "Muestra el historial de los recursos descargados", new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                // Only a finished or dismissed prompt turns the preference off, which keeps
                // CargarVista from starting the chain again.
                if (state == MaterialTapTargetPrompt.STATE_FINISHED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                    new Preferences(MainActivity.this).setPrompt(false);
                }
            }
        });
    }

    /**
     * The first child of the `TabLayout` is the strip holding one view per tab, so `index` picks
     * the tab view directly. Index 0 gets the downloaded-books text and any other index gets the
     * catalog text. Trace: `CargarVista` calls `showTabPrompt(0)`, its finish calls
     * `showTabPrompt(1)`, and that finish calls `showActionsPrompt()`.
     */
    public void showTabPrompt(final int index) {
        TabLayout tabs=findViewById(R.id.tabs);
        ViewGroup tabStrip=(ViewGroup)tabs.getChildAt(0);
        View tab = tabStrip.getChildAt(index);

        String title="";
        String message="Lista de libros cuyos recursos han sido descargados en su dispositivo \n\nPara borrar un libro y sus recursos, mantenga presionado sobre la portada y la opción de eliminar aparecerá";

        if (index!=0){
            message="Lista de libros disponibles para descargar. \n\n Para descargar un libro:\n - Presiona la imagen de la portada \n - Captura los últimos 6 dígitos del ISBN correspondiente \n - Presiona el botón \"Descargar\"";
        }

        showPrompt(tab, title, message, new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                if (state == MaterialTapTargetPrompt.STATE_FINISHED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                    if (index==0){
                        showTabPrompt(1);
                    }else {
                        showActionsPrompt();
                    }
                }
            }
        });
    }

    /**
     * A null target skips the prompt entirely, and the listener too is never attached or called.
     * The listener is optional.
     */
    private void showPrompt(View target, String title, String message, MaterialTapTargetPrompt.PromptStateChangeListener promptStateChangeListener) {
        if (target!=null) {
            MaterialTapTargetPrompt.Builder builder=new MaterialTapTargetPrompt.Builder(this,R.style.MaterialTapTargetPromptTheme_FabTarget)
                    .setPrimaryText(title)
                    .setSecondaryText(message)
                    .setAnimationInterpolator(new FastOutSlowInInterpolator())
                    .setMaxTextWidth(R.dimen.tap_target_menu_max_width)
                    .setTarget(target);

            if (promptStateChangeListener!=null) {
                builder.setPromptStateChangeListener(promptStateChangeListener);
            }

            builder.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Only the downloads-viewer item is handled here. Every other id falls through to the
        // superclass.
        if (id == R.id.action_visor_descargas) {
            Intent intent = new Intent(this,VisorDescargasActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 and 1 are the only ones requested, because `getCount` returns 2. Any other
         * position yields null.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    return MainActivityFragment.newInstance();
                case 1:
                    return DescargasLibrosFragment.newInstance();
            }

            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles follow the same positions as `getItem`; `setupWithViewPager` puts them on the
            // tabs.
            switch (position) {
                case 0:
                    return "Descargados";
                case 1:
                    return "Catálogo";
            }
            return null;
        }
    }

    /**
     * Deletes every stored resource folder on a background thread. The result is true only when no
     * deletion threw. The UI-thread callbacks then close the dialog and, on success, load the
     * view.
     */
    private class CleanData extends AsyncTask<Object,Object,Boolean> {
        Context ctx;

        public CleanData(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            // The indeterminate dialog is stored in the activity's `pd` so `CloseDialog` and
            // `onDestroy` can reach it.
            pd = ProgressDialog.show(ctx, "Configurando", "Eliminando recursos incompatibles", true);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Stays false if any deletion throws, which leaves the cleanup flag set for the next
            // launch.
            boolean salida=false;

            try {
                //borrar directorio donde están alojados el total de los recursos
                File recursos= ctx.getDir("Recursos",Context.MODE_PRIVATE);
                FileUtils.EliminarCarpeta(recursos);

                //borrar directorio indices
                File indice = ctx.getDir("indices",Context.MODE_PRIVATE);
                FileUtils.EliminarCarpeta(indice);

                //borrar directorio de imagenes
                File imagenes= ctx.getDir("portadas",Context.MODE_PRIVATE);
                FileUtils.EliminarCarpeta(imagenes);

                //eliminar directorio de la SD
                File dir = ctx.getExternalFilesDir(FileUtils.UnitsDirectory);

                if (dir!=null) {
                    FileUtils.EliminarCarpeta(dir);
                }

                 //limpiar directorio de archivos -> bd
                File dirArchivos = ctx.getFilesDir();
                FileUtils.EliminarCarpeta(dirArchivos);

                salida=true;
                //limpiar directorio cache
                File dirCache = ctx.getCacheDir();

                if (dirCache!=null){
                    FileUtils.EliminarCarpeta(dirCache);
                }

                FileUtils.EliminarCarpeta(ctx.getDir("webview",Context.MODE_PRIVATE));
                salida=true;
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return salida;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            CloseDialog();

            // On false the dialog is closed but the pager is not loaded, so the screen stays empty
            // until the next launch retries.
            if (aBoolean){
                new Preferences(ctx).setLimpiar(false);
                CargarVista();
            }
        }

        /**
         * Both cancel overloads close the dialog, since either may be called depending on the
         * platform level.
         */
        @Override
        protected void onCancelled(Boolean aBoolean) {
            CloseDialog();
        }

        @Override
        protected void onCancelled() {
            CloseDialog();
        }
    }
}
