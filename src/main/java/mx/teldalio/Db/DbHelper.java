/*
 * Builds and migrates the SQLite schema that holds books, blocks, downloads, indexes, index
 * resources and resource types. SQLiteOpenHelper calls onCreate the first time the database is
 * opened, and onCreate runs the six CREATE TABLE statements through CrearBD. When onUpgrade starts
 * from version 1, it drops all six tables, rebuilds them with CrearBD and sets a cleanup flag in
 * Preferences. The constructor also stores the given name in a static field that all instances
 * share.
 */
package mx.teldalio.Db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import mx.teldalio.Utils.Preferences;

/**
 * Clase auxiliar que permite crear y actualizar el esquema de la base de datos.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on databases that already exist,
     * but onUpgrade only acts when the old version is 1.
     */
    private static final int VERSION = 2;
    /**
     * Because the field is static, each new DbHelper replaces the name that every instance sees.
     */
    private static String DATABASE_NAME = "";

    private String sqlLibros = "CREATE TABLE Libros " +
            "(idLibro INTEGER PRIMARY KEY NOT NULL, " +
            "Nombre TEXT NOT NULL, " +
            "urlImagen TEXT NOT NULL, " +
            "Version INTEGER NOT NULL, " +
            "ISBN TEXT)";
    /**
     * The primary key is idBloque alone, so a block id must be unique across all books.
     */
    private String sqlBloques = "CREATE TABLE Bloques (" +
            " idBloque INTEGER NOT NULL, " +
            "idLibro INTEGER NOT NULL, " +
            "Titulo TEXT NOT NULL, " +
            "SubTitulo TEXT NOT NULL, " +
            "Consecutivo INTEGER NOT NULL, " +
            "Version INTEGER NOT NULL, " +
            "urlArchivo TEXT NOT NULL, " +
            "PRIMARY KEY(idBloque) " +
            ")";
    private String sqlDescargas = "CREATE TABLE Descargas (" +
            "idDescarga INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "idInterno INTEGER, " +
            "IdLibro        INTEGER, " +
            "idBloque       INTEGER, " +
            "urlDescarga TEXT NOT NULL, " +
            "esActualizable BOOLEAN DEFAULT 'FALSE', " +
            "Status INTEGER, " +
            "MD5 TEXT NOT NULL, " +
            "Descripcion TEXT, " +
            "Log TEXT, " +
            "Observacion TEXT, " +
            "Consecutivo INTEGER, " +
            "Tipo INTEGER)";
    private String sqlIndices = "CREATE TABLE Indices (" +
            " idIndice INTEGER NOT NULL, " +
            "idBloque INTEGER NOT NULL, " +
            "Descripcion TEXT, " +
            "Pagina TEXT, " +
            "Consecutivo INTEGER NOT NULL, " +
            "urlImagen TEXT NOT NULL, " +
            "Titulo TEXT NOT NULL, " +
            "PRIMARY KEY(idIndice) " +
            ")";

    private String sqlRecursos = "CREATE TABLE Recursos_Indices (" +
            " IdRecurso INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
            "idIndice INTEGER NOT NULL, " +
            "Archivo TEXT, " +
            "TipoRecurso INTEGER NOT NULL, " +
            "Json TEXT " +
            ")";

    private String sqlTipos = "CREATE TABLE TipoRecurso (" +
            " idTipo INTEGER PRIMARY KEY NOT NULL UNIQUE, " +
            "Tipo TEXT NOT NULL" +
            ")";

    private Context context;

    public DbHelper(Context context, String name) {
        super(context, name, null, VERSION);
        this.context = context;
        DATABASE_NAME = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CrearBD(db);
    }

    /**
     * Both onCreate and onUpgrade call this, and SQLiteOpenHelper runs both inside a transaction,
     * so a statement that fails leaves no partial schema behind.
     */
    private synchronized void CrearBD(SQLiteDatabase db){
        db.execSQL(sqlLibros);
        db.execSQL(sqlBloques);
        db.execSQL(sqlDescargas);
        db.execSQL(sqlIndices);
        db.execSQL(sqlRecursos);
        db.execSQL(sqlTipos);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 changes anything here, and it discards all stored data.
        if (oldVersion == 1){
            // IF EXISTS keeps the drop from failing when a table is absent from the old schema.
            db.execSQL("DROP TABLE IF EXISTS Descargas");
            db.execSQL("DROP TABLE IF EXISTS Recursos_Indices");
            db.execSQL("DROP TABLE IF EXISTS Indices");
            db.execSQL("DROP TABLE IF EXISTS Bloques");
            db.execSQL("DROP TABLE IF EXISTS Libros");
            db.execSQL("DROP TABLE IF EXISTS TipoRecurso");

            CrearBD(db);
            // The flag is set only after the tables are rebuilt, using the context kept by the
            // constructor.
            new Preferences(context).setLimpiar(true);
        }
    }
}
