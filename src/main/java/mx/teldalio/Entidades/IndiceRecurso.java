/*
 * Links one resource file to an index entry, with a raw integer type code and a JSON text that
 * starts empty.
 */
package mx.teldalio.Entidades;

public class IndiceRecurso {
    public IndiceRecurso(int idRecurso, int idIndice, String archivo, int tipoRecurso){
        this.IdRecurso = idRecurso;
        this.idIndice = idIndice;
        this.Archivo = archivo;
        this.TipoRecurso = tipoRecurso;
        this.Json = "";
    }

    public int getIdRecurso() {
        return IdRecurso;
    }

    public void setIdRecurso(int idRecurso) {
        IdRecurso = idRecurso;
    }

    int IdRecurso;

    public int getIdIndice() {
        return idIndice;
    }

    public void setIdIndice(int idIndice) {
        this.idIndice = idIndice;
    }

    int idIndice;

    public String getArchivo() {
        return Archivo;
    }

    public void setArchivo(String archivo) {
        Archivo = archivo;
    }

    /**
     * Actualizaciones prefixes this name with the resource directory and the book id, so it ends
     * up as dirRes/idLibro/name.
     */
    String Archivo;

    public int getTipoRecurso() {
        return TipoRecurso;
    }

    public void setTipoRecurso(int tipoRecurso) {
        TipoRecurso = tipoRecurso;
    }

    /**
     * Raw integer code; TipoRecursoIndice.get maps 1 to 8 to named types and anything else to
     * Ninguno.
     */
    int TipoRecurso;

    public String getJson() {
        return Json;
    }

    public void setJson(String json) {
        Json = json;
    }

    String Json;
}
