package mx.teldalio.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import mx.teldalio.Entidades.Bloque;

/**
 * Clase que almacena y administra los bloques de un libro
 */
public class BloqueBD extends BaseBD {

    public static String IDBLOQUE = "idBloque";
    public static String IDLIBRO = "idLibro";
    public static String TITULO = "Titulo";
    public static String SUBTITULO = "SubTitulo";
    public static String CONSECUTIVO = "Consecutivo";
    public static String VERSION = "Version";
    public static String URLARCHIVO = "urlArchivo";

    public BloqueBD(Context context) {
        super(context);
        NombreTabla = "Bloques";
    }

    /**
     * @summary
     * Método para obtener el identificador del libro de acuerdo al identificador del bloque recibido.
     * @param idBloque Identificador del bloque
     * @return Identificador del libro en caso de que exista algún bloque con el identificador recibido.
     */
    public int getIdLibro(int idBloque) {
        // -1 is returned both when no block has this id and when the query throws.
        int idLibro = -1;
        Cursor cursor = null;
        try {
            cursor = conn.rawQuery("Select idLibro from Bloques where idBloque = ? ", new String[]{Integer.toString(idBloque)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    idLibro = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return idLibro;
    }

    /**
     * @summary
     * Método para obtener la lista de bloques de acuerdo a un identificador de libro recibido.
     * @param idLibro Identificador del libro
     * @return La lista de bloques que pertenecen al identificador de libro regresado.
     */
    public ArrayList<Bloque> DameBloques(int idLibro) {
        // Stays null, not an empty list, when the book has no blocks or the query fails, so
        // callers must check for null.
        ArrayList<Bloque> lista = null;
        Cursor cursor = null;
        try {
            // Blocks come back ordered by Consecutivo, which is the reading order callers receive.
            cursor = conn.rawQuery("select * from Bloques where idLibro = ? order by Consecutivo asc", new String[]{Integer.toString(idLibro)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lista = new ArrayList<Bloque>();
                    while (!cursor.isAfterLast()) {
                        lista.add(new Bloque(cursor.getInt(cursor.getColumnIndex(IDBLOQUE)),
                                cursor.getInt(cursor.getColumnIndex(IDLIBRO)),
                                cursor.getString(cursor.getColumnIndex(TITULO)),
                                cursor.getString(cursor.getColumnIndex(SUBTITULO)),
                                cursor.getInt(cursor.getColumnIndex(CONSECUTIVO)),
                                cursor.getInt(cursor.getColumnIndex(VERSION)),
                                cursor.getString(cursor.getColumnIndex(URLARCHIVO))));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lista;
    }

    /**
     * @summary
     * Obtiene un bloque a partir del identificador del mismo bloque recibido
     * @param idBloque Identificador del bloque
     * @return El bloque que existe con el identificador de bloque recibido como parámetro.
     */
    public Bloque DameBloque(int idBloque) {
        // Null when no row matches or the query fails.
        Bloque bloque = null;
        Cursor cursor = null;
        try {
            cursor = conn.rawQuery("select * from Bloques where idBloque = ?", new String[]{Integer.toString(idBloque)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                        bloque = new Bloque(cursor.getInt(cursor.getColumnIndex(IDBLOQUE)),
                                cursor.getInt(cursor.getColumnIndex(IDLIBRO)),
                                cursor.getString(cursor.getColumnIndex(TITULO)),
                                cursor.getString(cursor.getColumnIndex(SUBTITULO)),
                                cursor.getInt(cursor.getColumnIndex(CONSECUTIVO)),
                                cursor.getInt(cursor.getColumnIndex(VERSION)),
                                cursor.getString(cursor.getColumnIndex(URLARCHIVO)));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bloque;
    }


    /**
     * @summary
     * Método que agrega un bloque del libro a la base de datos en caso de que no exista.
     *          En caso de que ya exista, se genera la modificación del mismo en caso de ser una versión más nueva.
     * @param bloque Bloque del libro a almacenar
     * @return BloqueId del bloque recién agregado o -1 en caso de error. Si BloqueId == 1 indica que el bloque ya existe y es de la misma versión.
     */
    public long Agregar(Bloque bloque) {
        // Returns -1 for a null block or a failed insert.
        long BloqueId = -1;
        if (bloque == null)
            return BloqueId;
        else {
            // Existence is checked by idBloque alone, which is the table's primary key.
            Bloque bloqueExistente = DameBloque(bloque.getIdBloque());
            if (bloqueExistente != null) {
                // Only a strictly higher version replaces the stored row. For example, stored 2
                // and incoming 3 updates the row, while incoming 2 or 1 leaves it untouched.
                if (bloqueExistente.getVersion() < bloque.getVersion()) {
                    // La versión recibida es más nueva que la almacenada, se actualiza el bloque.
                    return Modificar(bloque);
                }
                else
                    return 1;
            } else {
                // super.Agregar() reads the shared Valores field, so Valores must be fully filled
                // before that call.
                Valores = new ContentValues();
                Valores.put(IDBLOQUE, bloque.getIdBloque());
                Valores.put(IDLIBRO, bloque.getIdLibro());
                Valores.put(TITULO, bloque.getTitulo());
                Valores.put(SUBTITULO, bloque.getSubTitulo());
                Valores.put(CONSECUTIVO, bloque.getConsecutivo());
                Valores.put(VERSION, bloque.getVersion());
                Valores.put(URLARCHIVO, bloque.getUrlArchivo());

                BloqueId = super.Agregar();
            }
        }
        return BloqueId;
    }

    /**
     * @summary
     * Método que actualiza un bloque en la base de datos.
     * @param bloque Bloque de libro a modificar.
     * @return El número de filas afectadas o -1 en caso de error.
     */
    public int Modificar(Bloque bloque) {
        int filas = -1;
        if (bloque == null) {
            return filas;
        } else {
            // idBloque is left out of the values because it is the key the update is matched on.
            Valores = new ContentValues();
            Valores.put(IDLIBRO, bloque.getIdLibro());
            Valores.put(TITULO, bloque.getTitulo());
            Valores.put(SUBTITULO, bloque.getSubTitulo());
            Valores.put(CONSECUTIVO, bloque.getConsecutivo());
            Valores.put(VERSION, bloque.getVersion());
            Valores.put(URLARCHIVO, bloque.getUrlArchivo());

            try {
                // The id is an int concatenated into the where clause; the result is the number of
                // rows changed, 0 when the block does not exist.
                filas = conn.update(NombreTabla, Valores, IDBLOQUE + " = " + bloque.getIdBloque(), null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return filas;
    }
}
