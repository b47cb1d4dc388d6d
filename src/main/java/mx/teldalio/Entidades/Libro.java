/*
 * Book model holding ids, name, cover image path, version, ISBN, subsystem data, status and its
 * lists of blocks and downloads. Actualizaciones reads the blocks from here and rewrites the cover
 * path to a local file.
 */
package mx.teldalio.Entidades;

import java.util.ArrayList;

import mx.teldalio.Utils.Estatus;

/**
 * Model class holding a book's information
 */
public class Libro {
    public Libro() {
    }

    /**
     * Leaves Bloques null, as do the no-argument and six-argument constructors.
     */
    public Libro(int idLibro, String nombre) {
        this.idLibro = idLibro;
        this.nombre = nombre;
    }

    /**
     * The only constructor that creates an empty Bloques list; with no setter for it, books built
     * any other way return null from getBloques, which Actualizaciones treats as a book with no
     * blocks.
     */
    public Libro(int idLibro, String nombre, String urlImagen, int version, String isbn) {
        this.idLibro = idLibro;
        this.nombre = nombre;
        this.urlImagen = urlImagen;
        this.version = version;
        this.isbn = isbn;
        this.Bloques = new ArrayList<>();
    }

    /**
     * Sets estatus but leaves Bloques null.
     */
    public Libro(int idLibro, String nombre, String urlImagen, int version, String isbn, Estatus estatus){
        this.idLibro = idLibro;
        this.nombre = nombre;
        this.urlImagen = urlImagen;
        this.version = version;
        this.isbn = isbn;
        this.estatus = estatus;
    }

    public int getIdLibro() {
        return idLibro;
    }

    /**
     * No setter exists, so the id and name are fixed at construction.
     */
    private int idLibro;

    public String getNombre() {
        return nombre;
    }

    private String nombre;

    public String getUrlImagen() {
        return urlImagen;
    }

    public void setUrlImagen(String urlImagen) {
        this.urlImagen = urlImagen;
    }

    private String urlImagen;

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    private String isbn;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    private int version;

    public ArrayList<Bloque> getBloques() { return Bloques; }

    private ArrayList<Bloque> Bloques;

    public int getIdSubsistema() {
        return idSubsistema;
    }

    public void setIdSubsistema(int idSubsistema) {
        this.idSubsistema = idSubsistema;
    }

    /**
     * -1 means no subsystem has been set.
     */
    private int idSubsistema = -1;

    public ArrayList<Descarga> getDescargas() {
        return descargas;
    }

    public void setDescargas(ArrayList<Descarga> descargas) {
        this.descargas = descargas;
    }

    /**
     * Not initialized here; stays null until setDescargas is called.
     */
    private ArrayList<Descarga> descargas;

    public String getSubsistema() {
        return subsistema;
    }

    public void setSubsistema(String subsistema) {
        this.subsistema = subsistema;
    }

    public Estatus getEstatus() {
        return estatus;
    }

    public void setEstatus(Estatus estatus) {
        this.estatus = estatus;
    }

    private String subsistema;

    private Estatus estatus;
}
