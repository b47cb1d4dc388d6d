/*
 * Callback that LibroNuevoReceiver calls for each broadcast it receives.
 */
package mx.teldalio.Descargas;

public interface ILibroNuevoReceiver {
	public void NuevoLibroDescargado();
}
