/*
 * Turns the publisher server's JSON into entity objects. ToLibro walks nested arrays from book to
 * blocks to indices to an optional resource, and builds each child with its parent's
 * already-parsed id. ToArrayObjects flattens the catalog into one mixed list in which each
 * Subsistema is followed by its books, and sets each book's status from the downloaded books.
 * Every read uses the opt getters, so a missing key gives 0 or an empty string instead of
 * throwing.
 */
package mx.teldalio.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import mx.teldalio.Entidades.Bloque;
import mx.teldalio.Entidades.Indice;
import mx.teldalio.Entidades.IndiceRecurso;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Entidades.Subsistema;

/**
 * Convierte las respuestas del servidor de la editorial. Las llaves son los nombres de las
 * columnas de la base de datos.
 */
public class JsonParser {

    /**
     * Libro con sus bloques, los índices de cada bloque y el recurso de cada índice.
     */
    public Libro ToLibro(JSONObject json) {
        Libro libro = new Libro(json.optInt("idLibro"), json.optString("Nombre"), json.optString("urlImagen"),
                json.optInt("Version"), json.optString("ISBN"));
        JSONArray bloques = json.optJSONArray("Bloques");
        // A missing Bloques array leaves the book with no blocks, because the null test sits in
        // the loop condition.
        for (int i = 0; bloques != null && i < bloques.length(); i++) {
            JSONObject b = bloques.optJSONObject(i);
            // The block's book id comes from the parsed book, not from the block's own JSON.
            Bloque bloque = new Bloque(b.optInt("idBloque"), libro.getIdLibro(), b.optString("Titulo"),
                    b.optString("SubTitulo"), b.optInt("Consecutivo"), b.optInt("Version"),
                    b.optString("urlArchivo"), b.optString("MD5"));
            JSONArray indices = b.optJSONArray("Indices");
            for (int j = 0; indices != null && j < indices.length(); j++) {
                JSONObject ind = indices.optJSONObject(j);
                // Each index is likewise linked to the block just built, so the hierarchy is
                // consistent even if the JSON repeats no parent ids.
                Indice indice = new Indice(ind.optInt("idIndice"), bloque.getIdBloque(), ind.optString("Descripcion"),
                        ind.optString("Pagina"), ind.optInt("Consecutivo"), ind.optString("urlImagen"),
                        ind.optString("Titulo"));
                // Recurso is optional; when it is absent, setRecurso is not called for that index.
                JSONObject r = ind.optJSONObject("Recurso");
                if (r != null) {
                    indice.setRecurso(new IndiceRecurso(r.optInt("IdRecurso"), indice.getIdIndice(),
                            r.optString("Archivo"), r.optInt("TipoRecurso")));
                }
                bloque.getIndices().add(indice);
            }
            libro.getBloques().add(bloque);
        }
        return libro;
    }

    /**
     * Lista del catálogo: cada sección (Subsistema) seguida de sus libros. El estatus de cada libro
     * se obtiene comparándolo por ISBN con los libros descargados.
     */
    public ArrayList<Object> ToArrayObjects(JSONArray json, ArrayList<Libro> descargados) {
        ArrayList<Object> lista = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject s = json.optJSONObject(i);
            Subsistema subsistema = new Subsistema(s.optInt("idSubsistema"), s.optString("Nombre"));
            lista.add(subsistema);
            JSONArray libros = s.optJSONArray("Libros");
            for (int j = 0; libros != null && j < libros.length(); j++) {
                JSONObject l = libros.optJSONObject(j);
                // Every book starts as NoDescargado and changes only if a downloaded book has the
                // same ISBN.
                Libro libro = new Libro(l.optInt("idLibro"), l.optString("Nombre"), l.optString("urlImagen"),
                        l.optInt("Version"), l.optString("ISBN"), Estatus.NoDescargado);
                libro.setSubsistema(subsistema.getNombre());
                // The loop does not stop at the first match, so if two downloaded books share an
                // ISBN, the last one decides the status.
                for (int k = 0; descargados != null && k < descargados.size(); k++) {
                    Libro d = descargados.get(k);
                    if (libro.getIsbn().equals(d.getIsbn())) {
                        // For example, with ISBN 111 downloaded at version 1 and listed at version
                        // 2, the status is Actualizar; a downloaded version of 2 or higher gives
                        // Descargado.
                        libro.setEstatus(d.getVersion() < libro.getVersion() ? Estatus.Actualizar : Estatus.Descargado);
                    }
                }
                lista.add(libro);
            }
        }
        return lista;
    }
}
