package mx.teldalio.Callbacks;

/**
 * Descripción: Interfaz para recibir el callback del Extracter del archivo.
 */

public interface CallbacksExtracter {
    void onPostExecute(Boolean todoOK);
}
