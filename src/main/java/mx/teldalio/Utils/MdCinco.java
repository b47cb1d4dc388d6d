package mx.teldalio.Utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MdCinco {

    /**
     * Indica si el MD5 del archivo coincide con md5 (sin importar mayúsculas). Un archivo que no
     * existe o no se puede leer no es válido.
     */
    public static boolean esArchivoValido(String path, String md5) {
        if (md5 == null || md5.isEmpty())
            return false;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, leidos);
                }
            } finally {
                is.close();
            }
            String calculado = String.format("%32s", new BigInteger(1, digest.digest()).toString(16)).replace(' ', '0');
            return calculado.equalsIgnoreCase(md5);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
