package mx.teldalio.Callbacks;

import mx.teldalio.Entidades.Libro;

/**
 * Descripción: Interfaz para recibir el libro seleccionado.
 */

public interface CallbacksMaster {
    /**
     * Receives the Libro that was selected in the book list.
     */
    void onItemSelected(Libro libro);
}
