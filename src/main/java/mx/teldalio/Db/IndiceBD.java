/*
 * Reads and writes rows of the Indices table as Indice objects through the inherited connection
 * conn, table name NombreTabla and shared ContentValues field Valores. Agregar works as an upsert:
 * it looks the row up with DameIndice and either hands off to Modificar or fills Valores and calls
 * the base Agregar(). The read methods map columns by name through the static constants, and the
 * query and update methods print exceptions instead of throwing them.
 */
package mx.teldalio.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import mx.teldalio.Entidades.Indice;

public class IndiceBD extends BaseBD {

	public static String IDINDICE = "idIndice";
	public static String IDBLOQUE = "idBloque";
	public static String DESCRIPCION = "Descripcion";
	public static String PAGINA = "Pagina";
	public static String CONSECUTIVO = "Consecutivo";
	public static String URLIMAGEN = "urlImagen";
	public static String TITULO = "Titulo";
	
	public IndiceBD(Context context){
		super(context);
		// Every query and update here builds its SQL from NombreTabla, so it must be set before
		// any other method runs.
		NombreTabla = "Indices";
	}
	
	/**
	 * Rows come back sorted by Consecutivo. The list is created only when the cursor has a first
	 * row, so a block with no indices, or a query that fails early, yields null rather than an
	 * empty list.
	 */
	public ArrayList<Indice> DameIndices(int idBloque){
		String Query = "select * from " + NombreTabla + " where " + IDBLOQUE + " = ? order by " 
				+ CONSECUTIVO + " asc";		
		ArrayList<Indice> indices = null;
		try{
			Cursor c = conn.rawQuery(Query, new String[]{Integer.toString(idBloque)});
			if(c != null){
				if(c.moveToFirst()){
					indices = new ArrayList<Indice>();
					while(!c.isAfterLast()){
						indices.add(new Indice(c.getInt(c.getColumnIndex(IndiceBD.IDINDICE)),
								c.getInt(c.getColumnIndex(IndiceBD.IDBLOQUE)),
								c.getString(c.getColumnIndex(IndiceBD.DESCRIPCION)),
								c.getString(c.getColumnIndex(IndiceBD.PAGINA)),
								c.getInt(c.getColumnIndex(IndiceBD.CONSECUTIVO)),
								c.getString(c.getColumnIndex(IndiceBD.URLIMAGEN)),
								c.getString(c.getColumnIndex(IndiceBD.TITULO))));
						c.moveToNext();
					}
				}
				
				c.close();
			}
				
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return indices;
	}
	
	
	public Indice DameIndice(int idIndice)
    {

        String Query = "select * from " + NombreTabla + " where "
          + IDINDICE + " = ?";
        Indice indice = null;

        try {
            Cursor c = conn.rawQuery(Query, new String[]{Integer.toString(idIndice)});

            if (c != null) {
                if (c.moveToFirst()){
                    indice = new Indice(
                    		c.getInt(c.getColumnIndex(IDINDICE)),
                    		c.getInt(c.getColumnIndex(IDBLOQUE)),
                    		c.getString(c.getColumnIndex(DESCRIPCION)),
                    		c.getString(c.getColumnIndex(PAGINA)),
                    		c.getInt(c.getColumnIndex(CONSECUTIVO)),
                    		c.getString(c.getColumnIndex(URLIMAGEN)),
                    		c.getString(c.getColumnIndex(TITULO))
                    		);
                }
 
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return indice;
    }
	
	public long Agregar(Indice indice){
		if(indice == null) return -1L;
		
		// Existing rows are found by idIndice. In that case the result is Modificar's count of
		// updated rows, not a row id, for example 1 when one row changed.
		Indice indiceDentro = DameIndice(indice.getIdIndice());
        if (indiceDentro != null)
        {
               return Modificar(indice);
        }
        
        // Valores is shared with the base class, so it is rebuilt here. The base Agregar() takes
        // no arguments and runs only after every column, including the caller-chosen idIndice, has
        // been put.
        Valores = new ContentValues();
        Valores.put(IDINDICE, indice.getIdIndice());
        Valores.put(IDBLOQUE, indice.getIdBloque());
        Valores.put(DESCRIPCION, indice.getDescripcion());
        Valores.put(PAGINA, indice.getPagina());
        Valores.put(CONSECUTIVO, indice.getConsecutivo());
        Valores.put(URLIMAGEN, indice.getUrlImagen());
        Valores.put(TITULO, indice.getTitulo());
		
		return super.Agregar();
	}
	
	public int Modificar(Indice indice){

		if(indice == null) return -1;
        Valores = new ContentValues();
        // idIndice is left out because it only selects the row. The result is the number of
        // updated rows: 0 for an unknown id, or -1 on null input or an exception.
        Valores.put(IDBLOQUE, indice.getIdBloque());
        Valores.put(DESCRIPCION, indice.getDescripcion());
        Valores.put(PAGINA, indice.getPagina());
        Valores.put(CONSECUTIVO, indice.getConsecutivo());
        Valores.put(URLIMAGEN, indice.getUrlImagen());
        Valores.put(TITULO, indice.getTitulo());
        int resultado = -1;

        try{
              resultado = conn.update(NombreTabla, Valores, IDINDICE
                                         + " = " + indice.getIdIndice(),
                                  null);
        }catch(Exception e){
                  e.printStackTrace();
        }

        return resultado;
  }
}
