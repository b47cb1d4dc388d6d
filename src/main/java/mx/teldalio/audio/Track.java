package mx.teldalio.audio;

/**
 * Archivo de audio de la lista de reproducción.
 */
public class Track {

    public Track(String titulo, String ruta) {
        this.titulo = titulo;
        this.ruta = ruta;
    }

    public String getTitulo() {
        return titulo;
    }

    private String titulo;

    public String getRuta() {
        return ruta;
    }

    private String ruta;
}
