package mx.teldalio.Callbacks;

/**
 * Descripción: Interfaz para recibir la descarga directa del archivo.
 */

public interface IDescargaDirecta {
    /**
     * Called with fileReload when a file is to be downloaded directly.
     */
    void DescargaDirecta(String fileReload);
}
