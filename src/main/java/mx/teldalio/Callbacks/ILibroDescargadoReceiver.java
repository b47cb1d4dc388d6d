package mx.teldalio.Callbacks;

/**
 * Descripción: Interfaz para recibir las notificaciones cuando se haya terminado la descarga de algún archivo.
 */

public  interface ILibroDescargadoReceiver {
    /**
     * ISBN and subSistema arrive as empty strings when the broadcast lacks those extras.
     */
    void LibroDescargado(String ISBN, String subSistema, boolean todoOK);
}
