/*
 * Checks the path helpers in FileUtils, file and folder deletion, MdCinco's digest check and the
 * defaults of a fresh Preferences against the Robolectric application.
 */
package mx.teldalio.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import mx.teldalio.Entorno;

/**
 * Rutas, borrado de carpetas, verificación MD5 y valores iniciales de las preferencias.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lasRutasSeArmanDelNombreDelArchivo() {
        // Keeps everything after the last slash, query string included. A string with no slash
        // comes back unchanged.
        assertEquals("t1.jpg?v=2", FileUtils.getFileNameFromString("http://host/archivos/t1.jpg?v=2"));
        assertEquals("9786079000124", FileUtils.getFileNameFromString("9786079000124"));
        // Cuts at the last occurrence of the separator and returns the whole string when there is
        // none.
        assertEquals("/indices/t1.jpg", FileUtils.getStringBeforeLastIndexOf("/indices/t1.jpg?v=2", "?"));
        assertEquals("/indices/t1.jpg", FileUtils.getStringBeforeLastIndexOf("/indices/t1.jpg", "?"));
        assertEquals(new File(app.getExternalFilesDir(null), "Unidades/1").getPath(),
                FileUtils.getExternalUnitsDirectory(app, FileUtils.UnitsDirectory + "/1"));
        String audio = FileUtils.getUnzipAudioDirectory(app);
        assertTrue(audio.endsWith(File.separator) && new File(audio).isDirectory());
        assertTrue(FileUtils.getUnzipUnitDirectory(app).endsWith(File.separator));
    }

    @Test
    public void seBorranArchivosYCarpetas() throws Exception {
        File carpeta = new File(FileUtils.getUnzipUnitDirectory(app), "20260101_000000");
        assertTrue(new File(carpeta, "sub").mkdirs());
        File archivo = new File(carpeta, "sub/index.html");
        assertTrue(archivo.createNewFile());
        // DeleteFile returns true when it removes the file and false when the file is already
        // gone.
        assertTrue(FileUtils.DeleteFile(archivo.getPath()));
        assertFalse(FileUtils.DeleteFile(archivo.getPath()));

        assertTrue(archivo.createNewFile());
        // With false, the given folder survives and only its contents are removed. The
        // one-argument form removes the folder itself too.
        FileUtils.EliminarCarpeta(carpeta.getParentFile(), false);
        assertTrue(carpeta.getParentFile().exists());
        assertFalse(carpeta.exists());
        FileUtils.EliminarCarpeta(carpeta.getParentFile());
        assertFalse(carpeta.getParentFile().exists());
    }

    @Test
    public void elMd5DebeCoincidirConElArchivo() throws Exception {
        String paquete = "stubs/editorial/datos/portada1.jpg";
        String md5 = Entorno.Md5(new File(paquete));
        // The comparison ignores case: the uppercase form of the lowercase hex digest still
        // matches. A wrong digest, an empty digest or a missing file each give false.
        assertTrue(MdCinco.esArchivoValido(paquete, md5.toUpperCase()));
        assertFalse(MdCinco.esArchivoValido(paquete, "0123456789abcdef0123456789abcdef"));
        assertFalse(MdCinco.esArchivoValido(paquete, ""));
        assertFalse(MdCinco.esArchivoValido("no/existe.zip", md5));
    }

    @Test
    public void alInstalarNoHayLimpiezaPendienteYSeMuestranLasGuias() {
        // A Preferences with nothing stored reports no cleanup pending, guides shown, and an empty
        // string for an unset key.
        Preferences preferences = new Preferences(app);
        assertFalse(preferences.isLimpiar());
        assertTrue(preferences.showPrompt());
        assertEquals("", preferences.getString("JSON_DD"));
    }
}
