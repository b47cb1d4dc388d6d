/*
 * Holds a catalog section's numeric id and its name. The id can be changed after construction but
 * the name cannot.
 */
package mx.teldalio.Entidades;

/**
 * Sección del catálogo que agrupa libros.
 */
public class Subsistema {

    public Subsistema(int id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private int id;

    public String getNombre() {
        return nombre;
    }

    private String nombre;
}
