package mx.teldalio.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import mx.teldalio.Descargas.EstatusDescargas;
import mx.teldalio.Entidades.Descarga;
import mx.teldalio.Entidades.TipoRecurso;

/**
 * Clase que almacena y administra las descargas de la aplicación.
 */

public class DescargaBD extends BaseBD{
    /**
     * Column names must match the CREATE TABLE text in DbHelper, since they are used both for
     * writing and for getColumnIndex lookups.
     */
    public static String IDDESCARGA = "idDescarga";
    public static String IDINTERNO = "idInterno";
    public static String URLDESCARGA = "urlDescarga";
    public static String ESACTUALIZABLE = "esActualizable";
    public static String STATUS = "Status";
    public static String MD5 = "MD5";
    public static String DESCRIPCION = "Descripcion";
    public static String LOG = "Log";
    public static String IDBLOQUE = "idBloque";
    /**
     * Spelled "IdLibro" as in the Descargas schema, unlike "idLibro" in the Bloques table.
     */
    private static String IDLIBRO = "IdLibro";
    public static String OBSERVACION = "Observacion";
    public static String CONSECUTIVO = "Consecutivo";
    public static String TIPO = "Tipo";

    public DescargaBD(Context context) {
        super(context);
        NombreTabla = "Descargas";
    }

    /**
     * @summary
     * Agrega un objeto al Descargas almacenado en la BD. Si ya existe una descarga con el mismo bloque y tipo, la modifica.
     * @param descarga Objeto de la clase Descarga a almacenar.
     * @return Número regresado por la base de datos.
     */
    public long Agregar(Descarga descarga)
    {
        long DescargaId = -1;
        if(descarga == null)
            return DescargaId;
        else {
            // A download's identity is the pair (idBloque, Tipo). The schema does not enforce it;
            // only this check does.
            boolean existeDescarga = existeDescarga(descarga.getIdBloque(), descarga.getTipo().ordinal());
            if (existeDescarga){
                // Returns a count of affected rows, not a row id, when the pair already exists.
                return Modificar(descarga);
            }else {
                Valores = new ContentValues();
                Valores.put(IDINTERNO, descarga.getIdInterno());
                Valores.put(URLDESCARGA, descarga.getUrlDescarga());
                Valores.put(STATUS, descarga.getStatus());
                Valores.put(MD5, descarga.getMD5());
                Valores.put(DESCRIPCION, descarga.getDescripcion());
                Valores.put(LOG, descarga.getLog());
                Valores.put(IDBLOQUE, descarga.getIdBloque());
                Valores.put(OBSERVACION, descarga.getObservacion());
                Valores.put(CONSECUTIVO, descarga.getConsecutivo());
                // Tipo is stored as an ordinal, so reordering TipoRecurso changes the meaning of
                // every stored row.
                Valores.put(TIPO, descarga.getTipo().ordinal());
                Valores.put(IDLIBRO, descarga.getIdLibro());

                DescargaId = super.Agregar();
            }
        }
        return DescargaId;
    }


    /**
     * @summary
     * Actualiza un objeto del Descargas almacenado en la base de datos
     * @param descarga Objeto de la clase Descarga a modificar.
     * @return Número de filas afectadas o -1 en caso de error.
     */
    public int Modificar(Descarga descarga)
    {
        int filas = -1;
        if(descarga == null){
            return filas;
        } else {
            // Tipo is not written because it is part of the match key. idDescarga is also left
            // out, so the existing row keeps its id.
            Valores = new ContentValues();
            Valores.put(IDINTERNO, descarga.getIdInterno());
            Valores.put(URLDESCARGA, descarga.getUrlDescarga());
            Valores.put(STATUS, descarga.getStatus());
            Valores.put(MD5, descarga.getMD5());
            Valores.put(DESCRIPCION, descarga.getDescripcion());
            Valores.put(LOG, descarga.getLog());
            Valores.put(IDBLOQUE, descarga.getIdBloque());
            Valores.put(OBSERVACION, descarga.getObservacion());
            Valores.put(CONSECUTIVO, descarga.getConsecutivo());
            Valores.put(IDLIBRO, descarga.getIdLibro());

            try {
                // Every row with this idBloque and Tipo is updated, not only one.
                String where = IDBLOQUE + " = ? and " + TIPO + " = ?";
                filas = conn.update(NombreTabla, Valores, where, new String[]{Integer.toString(descarga.getIdBloque()), Integer.toString(descarga.getTipo().ordinal())});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return filas;
    }

    /**
     * Método para eliminar una descarga de acuerdo a su estatus indicado.
     * @param status Estatus de la descarga a buscar en la base de datos.
     * @return El número de filas afectadas, o -1 en caso de error.
     */
    public int Eliminar(EstatusDescargas status){

        // Deletes every download in the given status. The value stored is
        // EstatusDescargas.ordinal(), so the enum order must not change.
        String where = STATUS + " = ?";
        int rowsAffected = -1;
        try{
            rowsAffected = conn.delete(NombreTabla, where, new String[]{Integer.toString(status.ordinal())});
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return rowsAffected;
    }

    /**
     * @summary
     * Verifica si ya existe una descarga con el identificador y tipo de descarga indicados.
     * @param idBloque Identificador del bloque a obtener su descarga.
     * @param tipo Tipo de recurso de la descarga.
     * @return si existe alguna descarga con el identificador indicado.
     */
    public boolean existeDescarga(int idBloque, int tipo){
        String query = "select " + IDDESCARGA + " from " + NombreTabla + " where " + IDBLOQUE + "= ? and " + TIPO + " = ? Limit 1";
        Cursor cursor = null;
        boolean existe = false;
        try{
            cursor = conn.rawQuery(query, new String[]{Integer.toString(idBloque), Integer.toString(tipo)});
            if(cursor != null){
                if(cursor.moveToFirst()){
                    // idDescarga comes from AUTOINCREMENT and is positive, so any returned row
                    // counts as existing.
                    existe = cursor.getInt(0) >= 0;
                }
                cursor.close();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return existe;
    }

    /**
     * Actualiza el identificador interno y el estatus de la descarga indicada.
     * @param idDescarga Identificador de la descarga
     * @param idInterno Identificador interno del recurso descargado
     * @param estatus Estatus de la descarga
     * @return El número de filas afectadas o -1 en caso de error.
     */
    public int ActualizarIdInterno(int idDescarga, long idInterno, int estatus){
        int filas = -1;

        try{
            ContentValues cv = new ContentValues();
            cv.put(IDINTERNO, idInterno);
            cv.put(STATUS, estatus);
            // Matched by idDescarga, unlike Modificar, which matches by block and type.
            filas = conn.update(NombreTabla, cv, IDDESCARGA + " = ?", new String[]{Integer.toString(idDescarga)});
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return filas;
    }

    /**
     * Actualiza el estatus de la descarga indicada.
     * @param idDescarga identificador de la descarga a actualizar
     * @param estatus Estatus de la descarga
     * @return El número de filas afectadas o -1 en caso de error.
     */
    public int ActualizarEstatus(int idDescarga, int estatus){
        int filas = -1;

        try{
            ContentValues cv = new ContentValues();
            cv.put(STATUS, estatus);
            filas = conn.update(NombreTabla, cv, IDDESCARGA + " = ?", new String[]{Integer.toString(idDescarga)});
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return filas;
    }


    /**
     * Overwrites Observacion only; Log and Status stay as they are.
     */
    public int ActualizarObservacion(int idDescarga, String observacion){
        int filas = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put(OBSERVACION, observacion);
            filas = conn.update(NombreTabla, cv, IDDESCARGA + " = ?", new String[]{Integer.toString(idDescarga)});
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return filas;
    }

    /**
     * @summary
     * Actualiza las observaciones y el log en caso de que tenga registros.
     * @param idDescarga Identificador de la descarga a modificar
     * @param observacion Observaciones generadas por la descarga
     * @param log Log de la descarga
     * @param estatus Estatus de la descarga
     * @return El número de filas afectadas o -1 en caso de error.
     */
    public int ActualizarObservaciones(int idDescarga, String observacion, String log, int estatus){
        int filas = -1;
        // The id is an int concatenated into the query. When no row matches, DameDescargas returns
        // null and the method returns -1.
        ArrayList<Descarga> lista = DameDescargas("Select * from Descargas where idDescarga = " + idDescarga);
        if(lista != null && lista.size() >= 0){
            Descarga descarga = lista.get(0);
            try{
                String logAnterior = descarga.getLog();
                // The new log is appended after the old one with a dashed separator. For example,
                // an old "a" and a new "b" give "a---------b". With no previous log, the new one
                // is stored as is.
                if(logAnterior != null && !logAnterior.isEmpty()){
                    logAnterior += "---------";
                    log = logAnterior + log;
                }
                ContentValues cv = new ContentValues();
                cv.put(OBSERVACION, observacion);
                cv.put(LOG, log);
                cv.put(STATUS, estatus);
                filas = conn.update(NombreTabla, cv, IDDESCARGA + " = ?", new String[]{Integer.toString(idDescarga)});
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return filas;
    }

    /**
     * @summary
     * Obtiene la siguiente descarga sin identificador interno y con estatus 1, ordenada por consecutivo.
     * @return La descarga encontrada o null si no hay ninguna.
     */
    public Descarga DameSiguienteDescarga(){
        // Picks the pending download with the lowest Consecutivo that has no internal id yet.
        // Status 1 is a literal value, so it stays tied to position 1 of EstatusDescargas.
        ArrayList<Descarga> lista = DameDescargas("select * from Descargas where idInterno = 0 and Status = 1 order by Consecutivo Limit 1");
        if(lista != null && lista.size()> 0)
            return lista.get(0);
        else
            return null;
    }

    /**
     * @summary
     * Método que regresa la lista de descargas que todavía no se han concluido, excepto la descarga indicada.
     * @param idDescargaActual Identificador de la descarga a excluir.
     * @return La lista de descargas con estatus 1 o 2 y con identificador interno asignado.
     */
    public ArrayList<Descarga> DameDescargasIncompletas(int idDescargaActual){
        // Only idDescarga and idInterno are selected, so the other fields of each returned
        // Descarga keep their defaults.
        return DameDescargas("select idDescarga, idInterno from Descargas where idInterno > 0 and Status in (1, 2) and idDescarga <> " + idDescargaActual);
    }

    /**
     * @summary
     * Método que regresa la lista de descargas que todavía no se han copiado.
     * @return La lista de descargas con estatus NoCopiado y con identificador interno asignado.
     */
    public ArrayList<Descarga> DameDescargasNoCopiadas(){
        // Returns null, not an empty list, when nothing matches.
        return DameDescargas("select idDescarga, idBloque, Tipo, urlDescarga, idInterno from Descargas  where idInterno > 0 and Status = " + EstatusDescargas.NoCopiado.ordinal());
    }

    public ArrayList<Descarga> DameDescargas(int idLibro){
        // Returns every download of the book, whatever its status.
        return DameDescargas("select * from Descargas where IdLibro =" + String.valueOf(idLibro));
    }
    /**
     * @summary
     * Método que efectua la consulta recibida y obtiene la lista de descargas relacionada.
     * @param consulta Consulta SQL a ejecutar.
     * @return ArrayList<Descarga> de la consulta.
     */
    private ArrayList<Descarga> DameDescargas(String consulta){
        // Stays null when the query returns no rows or throws.
        ArrayList<Descarga> Descargas = null;
        Cursor cursor = null;
        try{
            // An empty argument array is passed, so the query text must contain no "?"
            // placeholders.
            cursor = conn.rawQuery(consulta, new String[]{});
            if(cursor != null){
                if(cursor.moveToFirst()){
                    Descargas = new ArrayList<Descarga>();
                    do{
                        Descarga descarga = new Descarga();
                        // Each field is set only if its column is in the result. That lets partial
                        // SELECTs reuse this mapper, while unselected fields keep Descarga's
                        // defaults.
                        if(cursor.getColumnIndex(IDDESCARGA) >= 0)
                            descarga.setIdDescarga(cursor.getInt(cursor.getColumnIndex(IDDESCARGA)));
                        if(cursor.getColumnIndex(IDINTERNO) >= 0)
                            descarga.setIdInterno(cursor.getInt(cursor.getColumnIndex(IDINTERNO)));
                        if(cursor.getColumnIndex(URLDESCARGA) >= 0)
                            descarga.setUrlDescarga(cursor.getString(cursor.getColumnIndex(URLDESCARGA)));
                        if(cursor.getColumnIndex(STATUS) >= 0)
                            descarga.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                        if(cursor.getColumnIndex(MD5) >= 0)
                            descarga.setMD5(cursor.getString(cursor.getColumnIndex(MD5)));
                        if(cursor.getColumnIndex(DESCRIPCION) >= 0)
                            descarga.setDescripcion(cursor.getString(cursor.getColumnIndex(DESCRIPCION)));
                        if(cursor.getColumnIndex(LOG) >= 0)
                            descarga.setLog(cursor.getString(cursor.getColumnIndex(LOG)));
                        if(cursor.getColumnIndex(IDBLOQUE) >= 0)
                            descarga.setIdBloque(cursor.getInt(cursor.getColumnIndex(IDBLOQUE)));
                        if(cursor.getColumnIndex(OBSERVACION) >= 0)
                            descarga.setObservacion(cursor.getString(cursor.getColumnIndex(OBSERVACION)));
                        if(cursor.getColumnIndex(CONSECUTIVO) >= 0)
                            descarga.setConsecutivo(cursor.getInt(cursor.getColumnIndex(CONSECUTIVO)));
                        if(cursor.getColumnIndex(TIPO) >= 0)
                            descarga.setTipo(TipoRecurso.get(cursor.getInt(cursor.getColumnIndex(TIPO))));
                        if(cursor.getColumnIndex(IDLIBRO) >= 0)
                            descarga.setIdLibro(cursor.getInt(cursor.getColumnIndex(IDLIBRO)));

                        Descargas.add(descarga);
                    }while(cursor.moveToNext());
                }
                cursor.close();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return Descargas;
    }



}
