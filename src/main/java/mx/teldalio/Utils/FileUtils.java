package mx.teldalio.Utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

    // Carpetas dentro del almacenamiento externo de la aplicación
    public static String UnitsDirectory = "Unidades";
    public static String DownloadsDirectory = "Descargas";

    /**
     * Carpeta sub dentro del almacenamiento externo de la aplicación, o "" si no está disponible.
     */
    public static String getExternalUnitsDirectory(Context ctx, String sub) {
        File dir = ctx.getExternalFilesDir(sub);
        if (dir == null)
            return "";
        if (!dir.exists())
            dir.mkdirs();
        return dir.getAbsolutePath();
    }

    // Carpeta donde el DownloadManager deja los archivos descargados
    public static String getDirectoryDownloads(Context ctx) {
        return getExternalUnitsDirectory(ctx, DownloadsDirectory);
    }

    public static String getDirectoryCoverPage(Context ctx) {
        return ctx.getDir("portadas", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String getTargetsDirectory(Context ctx) {
        return ctx.getDir("indices", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String getUnzipUnitDirectory(Context ctx) {
        return getCarpetaRecursos(ctx, "unidades");
    }

    public static String getUnzipAudioDirectory(Context ctx) {
        return getCarpetaRecursos(ctx, "audio");
    }

    // Carpeta de "Recursos" terminada en separador, o "" si no se pudo crear
    private static String getCarpetaRecursos(Context ctx, String nombre) {
        File dir = new File(ctx.getDir("Recursos", Context.MODE_PRIVATE), nombre);
        if (!dir.exists() && !dir.mkdirs())
            return "";
        return dir.getAbsolutePath() + File.separator;
    }

    // Lo que sigue a la última diagonal, p. ej. "a.zip" de "http://host/files/a.zip"
    public static String getFileNameFromString(String s) {
        return s.substring(s.lastIndexOf("/") + 1);
    }

    // Lo que precede a la última aparición de sep, o la cadena completa si no aparece
    public static String getStringBeforeLastIndexOf(String s, String sep) {
        int indice = s.lastIndexOf(sep);
        return indice >= 0 ? s.substring(0, indice) : s;
    }

    public static boolean DeleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }

    public static void EliminarCarpeta(File carpeta) {
        EliminarCarpeta(carpeta, true);
    }

    /**
     * Elimina el contenido de la carpeta, y la carpeta misma cuando eliminarCarpeta es true.
     */
    public static void EliminarCarpeta(File carpeta, boolean eliminarCarpeta) {
        File[] archivos = carpeta.listFiles();
        if (archivos != null) {
            for (File archivo : archivos) {
                if (archivo.isDirectory())
                    EliminarCarpeta(archivo, true);
                else
                    archivo.delete();
            }
        }
        if (eliminarCarpeta)
            carpeta.delete();
    }
}
