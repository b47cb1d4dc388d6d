/*
 * Reads and writes rows of the Recursos_Indices table as IndiceRecurso objects through the
 * inherited conn, NombreTabla and Valores. A resource can be looked up by its own IdRecurso or by
 * the index it belongs to. Agregar checks existence with DameRecurso, then updates through
 * Modificar or inserts through the base Agregar(). Query and update failures are printed and show
 * up as null or -1 results.
 */
package mx.teldalio.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import mx.teldalio.Entidades.IndiceRecurso;

public class IndiceRecursoBD extends BaseBD {

	public static String IDRECURSO = "IdRecurso";
	public static String IDINDICE = "idIndice";
	public static String ARCHIVO = "Archivo";
	public static String TIPORECURSO = "TipoRecurso";
	public static String JSON = "Json";
	

	public IndiceRecursoBD(Context context){
		super(context);
		
		NombreTabla = "Recursos_Indices";
	}
	
	/**
	 * Several resources can share one idIndice. With no order by, this returns whichever matching
	 * row the cursor yields first, or null when there is none or the query fails.
	 */
	public IndiceRecurso DameRecursoIndice(int idIndice)
    {

        String Query = "select * from " + NombreTabla + " where "
          + IDINDICE + " = ?";
        IndiceRecurso indicerecurso = null;

        try {
            Cursor c = conn.rawQuery(Query, new String[]{Integer.toString(idIndice)});

            if (c != null) {
                if (c.moveToFirst()){
                   indicerecurso = new IndiceRecurso(
                			  c.getInt(c.getColumnIndex(IDRECURSO)),
                			  c.getInt(c.getColumnIndex(IDINDICE)),
                			  c.getString(c.getColumnIndex(ARCHIVO)),
                			  c.getInt(c.getColumnIndex(TIPORECURSO)));
                }
 
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return indicerecurso;
    }
	
	/**
	 * Looks a resource up by its IdRecurso and returns null when no row matches or the query
	 * fails. Agregar relies on this null to choose between an insert and an update.
	 */
	public IndiceRecurso DameRecurso(int idRecurso)
    {

        String Query = "select * from " + NombreTabla + " where "
          + IDRECURSO + " = ?";
        IndiceRecurso Recurso = null;

        try {
            Cursor c = conn.rawQuery(Query, new String[]{Integer.toString(idRecurso)});

            if (c != null) {
                if (c.moveToFirst()){
                    Recurso = new IndiceRecurso(
                			  c.getInt(c.getColumnIndex(IDRECURSO)),
                			  c.getInt(c.getColumnIndex(IDINDICE)),
                			  c.getString(c.getColumnIndex(ARCHIVO)),
                			  c.getInt(c.getColumnIndex(TIPORECURSO)));
                }
 
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Recurso;
    }
	
	/**
	 * Existence is checked by IdRecurso, which the insert below stores as the row's id.
	 * The returned id is the one from the base insert.
	 */
	public long Agregar(IndiceRecurso recurso){
		if(recurso == null) return -1L;
		
		// When the resource already exists, the value returned is Modificar's updated-row count,
		// widened to long, rather than an insert id.
		IndiceRecurso dentro = DameRecurso(recurso.getIdRecurso());
        if (dentro != null)
        {
               return Modificar(recurso);
        }
        
        // Valores is rebuilt on every call because the field is shared across operations. Its
        // contents must be complete before the no-argument base Agregar() is called.
        Valores = new ContentValues();
        Valores.put(IDRECURSO, recurso.getIdRecurso());
        Valores.put(IDINDICE, recurso.getIdIndice());
        Valores.put(ARCHIVO, recurso.getArchivo());
        Valores.put(TIPORECURSO, recurso.getTipoRecurso());
        
		
		return super.Agregar();
	}
	
	/**
	 * The update selects the row by IdRecurso, so the other resources of the same index keep
	 * their values.
	 */
	public int Modificar(IndiceRecurso recurso){
		if(recurso == null) return -1;
		
		Valores = new ContentValues();
        Valores.put(IDINDICE, recurso.getIdIndice());
        Valores.put(ARCHIVO, recurso.getArchivo());
        Valores.put(TIPORECURSO, recurso.getTipoRecurso());
        // -1 stays the result only if update throws. Otherwise it holds the number of matched
        // rows, which is 0 for an unknown IdRecurso.
        int resultado=-1;
        
        try{
              resultado = conn.update(NombreTabla, Valores, IDRECURSO
                                         + " = " + recurso.getIdRecurso(),
                                  null);
        }catch(Exception e){
                  e.printStackTrace();
        }

        return resultado;
  }
}
