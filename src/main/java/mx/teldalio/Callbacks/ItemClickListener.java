package mx.teldalio.Callbacks;

import mx.teldalio.Entidades.Libro;

/**
 * Descripción: Interfaz para recibir el click de los items de la lista de libros.
 */



public interface ItemClickListener {
    /**
     * Receives the Libro behind the clicked item of the book list.
     */
    void itemClicked(Libro item);
}
