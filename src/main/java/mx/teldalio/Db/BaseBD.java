package mx.teldalio.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base de las clases de acceso a datos: abre la base de datos y agrega el contenido de Valores
 * a la tabla NombreTabla.
 */
public class BaseBD {

    public static String NOMBRE_BD = "raviewer.db";

    protected SQLiteDatabase conn;
    protected ContentValues Valores;
    protected String NombreTabla = "";
    private DbHelper helper;

    public BaseBD(Context context) {
        helper = new DbHelper(context, NOMBRE_BD);
        conn = helper.getWritableDatabase();
    }

    /**
     * Inserta Valores en NombreTabla y regresa el id del registro, o -1 en caso de error.
     */
    public long Agregar() {
        long id = -1;
        try {
            id = conn.insert(NombreTabla, null, Valores);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return id;
    }

    public void Close() {
        helper.close();
    }
}
