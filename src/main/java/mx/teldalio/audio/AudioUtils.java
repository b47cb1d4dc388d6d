/*
 * Collects the audio files under a folder as Tracks by walking it depth-first.
 */
package mx.teldalio.audio;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class AudioUtils {

    private static final String[] EXTENSIONES = {".mp3", ".m4a", ".aac", ".wav", ".ogg"};

    /**
     * Archivos de audio de la carpeta y sus subcarpetas, ordenados por nombre.
     */
    public ArrayList<Track> CargarAudios(String directorio) {
        ArrayList<Track> audios = new ArrayList<>();
        Buscar(new File(directorio), audios);
        return audios;
    }

    private void Buscar(File carpeta, ArrayList<Track> audios) {
        File[] archivos = carpeta.listFiles();
        // listFiles gives null for a missing path or for a path that is not a folder, which ends
        // that branch with no tracks.
        if (archivos == null)
            return;
        // Entries are sorted by path, so a subfolder's audios are placed where that subfolder
        // sorts among its siblings.
        Arrays.sort(archivos);
        for (File archivo : archivos) {
            if (archivo.isDirectory()) {
                Buscar(archivo, audios);
                continue;
            }
            String nombre = archivo.getName();
            for (String extension : EXTENSIONES) {
                // The extension match ignores case, and the title drops everything from the last
                // dot, so Song.MP3 becomes Song.
                if (nombre.toLowerCase().endsWith(extension)) {
                    audios.add(new Track(nombre.substring(0, nombre.lastIndexOf('.')), archivo.getAbsolutePath()));
                    break;
                }
            }
        }
    }
}
