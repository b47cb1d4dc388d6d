/*
 * Manages the Libros table as Libro objects, and deleting a book also removes its Descargas,
 * Indices and Bloques rows. Agregar inserts new books and updates stored ones only when the
 * version is higher. Eliminar runs its cascade of deletes in one transaction and returns a row
 * count. Reads use the inherited conn, and writes fill the shared Valores before calling the base
 * Agregar() or conn.update.
 */
package mx.teldalio.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import mx.teldalio.Entidades.Libro;
import mx.teldalio.Entidades.TipoRecurso;
import mx.teldalio.Utils.Estatus;

public class LibroBD extends BaseBD {

	public static String IDLIBRO = "idLibro";
	public static String NOMBRE = "Nombre";
	public static String URLIMAGEN = "urlImagen";
	public static String VERSION = "Version";
	public static String ISBN = "ISBN";

	public LibroBD(Context context) {
		super(context);

		NombreTabla = "Libros";
	}

	public Libro dameLibro(int idLibro) {
		Libro libro = null;
		try {
			String Query = "select * from Libros where idLibro = ?";
			Cursor c = conn.rawQuery(Query,
					new String[] { Integer.toString(idLibro) });

			if (c != null) {
				if (c.moveToFirst()) {
					libro = new Libro(c.getInt(c.getColumnIndex(IDLIBRO)),
							c.getString(c.getColumnIndex(NOMBRE)),
							c.getString(c.getColumnIndex(URLIMAGEN)),
							c.getInt(c.getColumnIndex(VERSION)),
							c.getString(c.getColumnIndex(ISBN)));
				}

				c.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return libro;
	}

	/**
	 * Every book read here is marked Estatus.Descargado. The list starts out non-null and is never
	 * reassigned, so no rows or a failure give an empty list.
	 */
	public ArrayList<Libro> dameLibros() {
		ArrayList<Libro> libros = new ArrayList<Libro>();

		try {
			String Query = "select * from Libros order by Nombre asc";
			Cursor c = conn.rawQuery(Query, null);

			if (c != null) {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						libros.add(new Libro(c.getInt(c
								.getColumnIndex(IDLIBRO)), c.getString(c
								.getColumnIndex(NOMBRE)), c.getString(c
								.getColumnIndex(URLIMAGEN)), c.getInt(c
								.getColumnIndex(VERSION)), c.getString(c
								.getColumnIndex(ISBN)), Estatus.Descargado));
						c.moveToNext();
					}
				}

				c.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return libros;
	}
	
	public ArrayList<Libro> getLibrosDescargas() {
		ArrayList<Libro> libros = new ArrayList<Libro>();

		try {
			// Starts from Descargas, so only books with at least one download row are listed.
			// group by folds several downloads of one book into one entry. Only idLibro and Nombre
			// are selected, so the two-argument Libro constructor is used.
			String Query = "select l.idLibro, l.Nombre from Descargas d "
					+ "left join Libros l on l.idLibro=d.IdLibro group by l.idLibro order by l.idLibro";
			Cursor c = conn.rawQuery(Query, null);

			if (c != null) {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						libros.add(new Libro(c.getInt(c
								.getColumnIndex(IDLIBRO)), c.getString(c
								.getColumnIndex(NOMBRE))));
						c.moveToNext();
					}
				}
				c.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return libros;
	}

	public long Agregar(Libro libro) {
		if (libro == null)
			return -1L;

		// An existing book is only updated when the incoming version is newer
		Libro dentro = dameLibro(libro.getIdLibro());
		if (dentro != null) {
			// For example, with stored version 3 and incoming version 4, the result is Modificar's
			// updated-row count. An incoming version of 3 or lower writes nothing and returns 1.
			if (dentro.getVersion() < libro.getVersion()) {
				return Modificar(libro);
			} else
				return 1L;
		}

		Valores = new ContentValues();
		Valores.put(IDLIBRO, libro.getIdLibro());
		Valores.put(NOMBRE, libro.getNombre());
		Valores.put(URLIMAGEN, libro.getUrlImagen());
		Valores.put(VERSION, libro.getVersion());
		Valores.put(ISBN, libro.getIsbn());

		return super.Agregar();
	}

	public int Modificar(Libro libro) {
		if (libro == null)
			return -1;

		Valores = new ContentValues();
		Valores.put(NOMBRE, libro.getNombre());
		Valores.put(URLIMAGEN, libro.getUrlImagen());
		Valores.put(VERSION, libro.getVersion());
		Valores.put(ISBN, libro.getIsbn());
		int resultado = -1;

		try {
			resultado = conn.update(NombreTabla, Valores, IDLIBRO + " = "
					+ libro.getIdLibro(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultado;
	}

	public int Eliminar(int idLibro) {
		int resultado = -1;
		// endTransaction in finally commits only when setTransactionSuccessful was reached, so an
		// exception in any delete rolls all of them back.
		conn.beginTransaction();

		try {
			// Tipo is compared with enum ordinals, so the stored numbers depend on the declaration
			// order of TipoRecurso. For Target downloads, the idBloque column is matched against
			// the ids of the book's indices.
			String where = "Tipo = "
					+ TipoRecurso.Target.ordinal()
					+ " and idBloque in ( select idIndice from Indices ind inner join Bloques bl on bl.idBloque = ind.idBloque where bl.idLibro = "
					+ idLibro + ")";

			int i = conn.delete("Descargas", where, null);

			where = "idBloque in ( select idBloque from Bloques where idLibro= "
					+ idLibro + " and Tipo = " + TipoRecurso.Bloque.ordinal()
					+ ")";

			i += conn.delete("Descargas", where, null);

			where = "idBloque  = " + idLibro + " and Tipo = "
					+ TipoRecurso.Portada.ordinal();

			i += conn.delete("Descargas", where, null);

			where = "idBloque in (select idBloque from Bloques where idLibro = "
					+ idLibro + ")";

			// Downloads and indices are deleted before Bloques because their subqueries find the
			// book's blocks through Bloques. Deleting the blocks first would leave those rows
			// behind.
			i += conn.delete("Indices", where, null);

			where = "idLibro = " + idLibro;

			i += conn.delete("Bloques", where, null);

			where = "idLibro = " + idLibro;

			i += conn.delete("Libros", where, null);

			conn.setTransactionSuccessful();

			resultado = i;

			// The sum of deleted rows is returned, and 0 becomes 1, so a book with nothing to
			// remove still counts as success. That keeps -1 only for failures.
			if (resultado == 0) {
				resultado = 1;
			}

		} catch (Exception e) {
			resultado = -1;
			e.printStackTrace();
		} finally {
			conn.endTransaction();
		}

		return resultado;
	}

}
