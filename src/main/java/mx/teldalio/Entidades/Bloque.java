/*
 * Holds one block of a book: its ids, titles, order number, version, file path, optional MD5 and
 * the list of Indice entries beneath it. getRomano turns the order number into a Roman numeral
 * once and keeps it in romano, which starts empty.
 */
package mx.teldalio.Entidades;

import java.util.ArrayList;

import mx.teldalio.Utils.RomanNumeral;

public class Bloque {
    /**
     * Cache for getRomano; the empty string means the numeral has not been computed yet.
     */
    String romano = "";

    /**
     * Leaves Indices null, unlike the other two constructors, so callers of getIndices must handle
     * null, as Actualizaciones does.
     */
    public Bloque() {
    }

    public Bloque(int idBloque, int idLibro, String titulo, String subTitulo, int consecutivo, int version, String urlArchivo) {
        this.IdBloque = idBloque;
        this.IdLibro = idLibro;
        this.Titulo = titulo;
        this.SubTitulo = subTitulo;
        this.Consecutivo = consecutivo;
        this.Version = version;
        this.urlArchivo = urlArchivo;
        this.Indices = new ArrayList<>();
    }

    /**
     * Same as the seven-argument constructor but also records the MD5 that Actualizaciones copies
     * into the block's pending Descarga; the other constructors leave MD5 null.
     */
    public Bloque(int idBloque, int idLibro, String titulo, String subTitulo, int consecutivo, int version, String urlArchivo, String MD5) {
        this.IdBloque = idBloque;
        this.IdLibro = idLibro;
        this.Titulo = titulo;
        this.SubTitulo = subTitulo;
        this.Consecutivo = consecutivo;
        this.Version = version;
        this.urlArchivo = urlArchivo;
        this.MD5 = MD5;
        this.Indices = new ArrayList<>();
    }

    public int getIdBloque() {
        return IdBloque;
    }

    public void setIdBloque(int idBloque) {
        IdBloque = idBloque;
    }

    int IdBloque;

    public int getIdLibro() {
        return IdLibro;
    }

    public void setIdLibro(int idLibro) {
        IdLibro = idLibro;
    }

    int IdLibro;

    public String getTitulo() {
        return Titulo;
    }

    public void setTitulo(String titulo) {
        Titulo = titulo;
    }

    String Titulo;

    public String getSubTitulo() {
        return SubTitulo;
    }

    public void setSubTitulo(String subTitulo) {
        SubTitulo = subTitulo;
    }

    String SubTitulo;

    public int getConsecutivo() {
        return Consecutivo;
    }

    public void setConsecutivo(int consecutivo) {
        Consecutivo = consecutivo;
    }

    /**
     * Order of the block within its book, and the source of the Roman numeral.
     */
    int Consecutivo;

    public int getVersion() {
        return Version;
    }

    public void setVersion(int version) {
        Version = version;
    }

    int Version;

    public String getUrlArchivo() {
        return urlArchivo;
    }

    public void setUrlArchivo(String urlArchivo) {
        this.urlArchivo = urlArchivo;
    }

    /**
     * Actualizaciones replaces the remote URL here with the local destination path under its
     * resource directory before storing the block.
     */
    String urlArchivo;

    public ArrayList<Indice> getIndices() {
        return Indices;
    }

    public void setIndices(ArrayList<Indice> indices) {
        Indices = indices;
    }

    ArrayList<Indice> Indices;

    public String getRomano(){
        // Computed only on the first call; later changes to Consecutivo do not refresh the cached
        // text.
        if (this.romano.isEmpty())
            this.romano = new RomanNumeral(this.Consecutivo).toString();

        return this.romano;
    }

    public String getMD5() {
        return MD5;
    }

    String MD5;

}
