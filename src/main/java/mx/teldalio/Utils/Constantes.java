/*
 * Two public, mutable static base addresses for book and book-list requests.
 */
package mx.teldalio.Utils;

public class Constantes {

    public static String getbook = "http://api.publisher.example/getbook/";
    public static String getlist = "http://api.publisher.example/getlist/";
}
