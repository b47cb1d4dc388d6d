/*
 * Three states a Libro can hold in its estatus field.
 */
package mx.teldalio.Utils;

public enum Estatus {
    NoDescargado,
    Descargado,
    Actualizar
}
