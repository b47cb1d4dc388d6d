package mx.teldalio.wiki;

/**
 * Licencia del SDK de realidad aumentada. La clave se adquiere con el proveedor del SDK; este
 * código no incluye ninguna, por lo que la vista de RA no se activa.
 */
public class WikitudeSDKConstants {

    private static final String WIKITUDE_SDK_KEY = "";

    public static String getKey() {
        return WIKITUDE_SDK_KEY;
    }
}
