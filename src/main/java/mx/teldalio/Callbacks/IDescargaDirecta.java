package mx.teldalio.Callbacks;

/**
 * Descripción: Interfaz para recibir la descarga directa del archivo.
 */

public interface IDescargaDirecta {
    /**
     * Called with the ISBN of the book that is to be downloaded directly.
     */
    void DescargaDirecta(String isbn);
}
