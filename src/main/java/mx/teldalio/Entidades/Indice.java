/*
 * Holds one index entry of a block: title, description, page text, order number, target image path
 * and an optional attached IndiceRecurso. Actualizaciones stores each entry first and then its
 * resource when one is present.
 */
package mx.teldalio.Entidades;

public class Indice {

    public Indice(int idIndice, int idBloque, String descripcion, String pagina, int consecutivo, String urlImagen, String titulo) {
        this.idIndice = idIndice;
        this.idBloque = idBloque;
        this.Descripcion = descripcion;
        // The page is kept as text, not as a number.
        this.Pagina = pagina;
        this.Consecutivo = consecutivo;
        this.urlImagen = urlImagen;
        this.Titulo = titulo;

    }

    public int getIdIndice() {
        return idIndice;
    }

    public void setIdIndice(int idIndice) {
        this.idIndice = idIndice;
    }

    int idIndice;

    public int getIdBloque() {
        return idBloque;
    }

    public void setIdBloque(int idBloque) {
        this.idBloque = idBloque;
    }

    int idBloque;

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    String Descripcion;

    public String getPagina() {
        return Pagina;
    }

    public void setPagina(String pagina) {
        Pagina = pagina;
    }

    String Pagina;

    public int getConsecutivo() {
        return Consecutivo;
    }

    public void setConsecutivo(int consecutivo) {
        Consecutivo = consecutivo;
    }

    int Consecutivo;

    public String getUrlImagen() {
        return urlImagen;
    }

    public void setUrlImagen(String urlImagen) {
        this.urlImagen = urlImagen;
    }

    /**
     * Starts as the remote image URL; Actualizaciones downloads it and then overwrites it with the
     * local target path before storing the entry.
     */
    String urlImagen;

    public String getTitulo() {
        return Titulo;
    }

    public void setTitulo(String titulo) {
        Titulo = titulo;
    }

    String Titulo;

    public IndiceRecurso getRecurso() {
        return Recurso;
    }

    public void setRecurso(IndiceRecurso recurso) {
        Recurso = recurso;
    }

    /**
     * Null when the entry has no resource; Actualizaciones then stores only the entry and its
     * target download record.
     */
    IndiceRecurso Recurso;
}
