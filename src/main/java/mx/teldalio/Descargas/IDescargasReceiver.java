/*
 * Callback that DescargasReceiver calls for each broadcast it receives.
 */
package mx.teldalio.Descargas;

public interface IDescargasReceiver {
	public void Actualizar();
}
