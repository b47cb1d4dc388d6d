/*
 * Describes one download record: source URL, status code, MD5, description, log and note text,
 * resource type, and the ids of the owning block and book. Actualizaciones builds these for the
 * cover, each block file and each index target and passes them to DescargaBD.
 */
package mx.teldalio.Entidades;

public class Descarga {

    /**
     * Marks the record with idInterno -1 and sets the three text fields to empty strings; the URL,
     * MD5 and type stay null.
     */
    public Descarga(){
        this.idInterno = -1;

        this.Descripcion = "";
        this.Log = "";
        this.Observacion = "";
    }

    /**
     * Used for new records: idDescarga and idInterno both start at 0, Log and Observacion empty.
     * Actualizaciones passes the book id as idBloque for Portada records and the index id for
     * Target records.
     */
    public Descarga(String urlDescarga, int status, String MD5, String descripcion, int idBloque, int consecutivo, TipoRecurso tipo, int idLibro){

        this.idDescarga = 0;

        this.urlDescarga = urlDescarga;
        this.Status = status;
        this.MD5 = MD5;
        this.idBloque = idBloque;
        this.Consecutivo = consecutivo;
        this.idInterno = 0;

        this.Descripcion = descripcion;
        this.Log = "";
        this.Observacion = "";
        this.Tipo = tipo;
        this.IdLibro = idLibro;
    }

    public int getIdDescarga() {
        return idDescarga;
    }

    public void setIdDescarga(int idDescarga) {
        this.idDescarga = idDescarga;
    }

    int idDescarga;

    public int getIdInterno() {
        return idInterno;
    }

    public void setIdInterno(int idInterno) {
        this.idInterno = idInterno;
    }

    int idInterno;

    public String getUrlDescarga() {
        return urlDescarga;
    }

    public void setUrlDescarga(String urlDescarga) {
        this.urlDescarga = urlDescarga;
    }

    String urlDescarga;

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    /**
     * Holds an EstatusDescargas ordinal, e.g. Pendiente for block files still to fetch and
     * Terminado for images already saved.
     */
    int Status;

    public String getMD5() {
        return MD5;
    }

    public void setMD5(String MD5) {
        this.MD5 = MD5;
    }

    /**
     * Actualizaciones passes "0" for cover and target images and the block's own MD5 for block
     * files.
     */
    String MD5;

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    String Descripcion;

    public String getLog() {
        return Log;
    }

    public void setLog(String log) {
        Log = log;
    }

    String Log;

    public int getIdBloque() {
        return idBloque;
    }

    public void setIdBloque(int idBloque) {
        this.idBloque = idBloque;
    }

    int idBloque;

    public String getObservacion() {
        return Observacion;
    }

    public void setObservacion(String observacion) {
        Observacion = observacion;
    }

    public int getConsecutivo() {
        return Consecutivo;
    }

    public void setConsecutivo(int consecutivo) {
        Consecutivo = consecutivo;
    }

    int Consecutivo;

    String Observacion;

    public TipoRecurso getTipo() {
        return Tipo;
    }

    public void setTipo(TipoRecurso tipo) {
        Tipo = tipo;
    }

    TipoRecurso Tipo;

    public int getIdLibro() {
        return IdLibro;
    }

    public void setIdLibro(int idLibro) {
        IdLibro = idLibro;
    }

    int IdLibro;

}
