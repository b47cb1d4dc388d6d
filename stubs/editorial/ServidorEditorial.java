/*
 * Stand-in for the publisher's server, which can't be had here: a small HTTP server on loopback
 * that answers Constantes.getlist ("getlist/": the catalog by section) and Constantes.getbook
 * ("getbook/<ISBN>": one book whole, or 404 with an "Error" object), and serves the covers, target
 * images and block bundles of its data folder. Everything comes from that folder: catalogo.json
 * and the files it names; URLs are made absolute from the request's host, and each block's MD5
 * is computed from its bundle.
 * By hand: java -cp target/classes editorial.ServidorEditorial [port] [data folder]
 */
package editorial;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

public class ServidorEditorial implements HttpHandler {

    private final HttpServer server;
    private final File datos;

    // puerto 0: cualquiera libre
    public ServidorEditorial(int puerto, File datos) throws IOException {
        this.datos = datos;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void Detener() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String ruta = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            if (ruta.startsWith("/getlist")) {
                Responder(exchange, 200, "application/json", Catalogo(base, false).toString().getBytes("UTF-8"));
            } else if (ruta.startsWith("/getbook/")) {
                JSONObject libro = BuscarLibro(base, ruta.substring("/getbook/".length()));
                if (libro != null) {
                    Responder(exchange, 200, "application/json", libro.toString().getBytes("UTF-8"));
                } else {
                    JSONObject error = new JSONObject().put("Error", "No existe un libro con ese ISBN");
                    Responder(exchange, 404, "application/json", error.toString().getBytes("UTF-8"));
                }
            } else {
                File archivo = new File(datos, new File(ruta).getName());
                if (archivo.isFile() && !archivo.getName().equals("catalogo.json")) {
                    Responder(exchange, 200, "application/octet-stream", Files.readAllBytes(archivo.toPath()));
                } else {
                    Responder(exchange, 404, "text/plain", "No encontrado".getBytes("UTF-8"));
                }
            }
        } catch (Exception ex) {
            Responder(exchange, 500, "text/plain", String.valueOf(ex).getBytes("UTF-8"));
        }
    }

    // Las secciones con sus libros; sin bloques cuando no se piden completos
    private JSONArray Catalogo(String base, boolean completos) throws Exception {
        JSONArray secciones = new JSONArray(new String(Files.readAllBytes(new File(datos, "catalogo.json").toPath()), "UTF-8"));
        for (int i = 0; i < secciones.length(); i++) {
            JSONArray libros = secciones.getJSONObject(i).getJSONArray("Libros");
            for (int j = 0; j < libros.length(); j++) {
                JSONObject libro = libros.getJSONObject(j);
                libro.put("urlImagen", base + libro.getString("urlImagen"));
                if (!completos) {
                    libro.remove("Bloques");
                    continue;
                }
                JSONArray bloques = libro.getJSONArray("Bloques");
                for (int k = 0; k < bloques.length(); k++) {
                    JSONObject bloque = bloques.getJSONObject(k);
                    bloque.put("MD5", Md5(new File(datos, bloque.getString("urlArchivo"))));
                    bloque.put("urlArchivo", base + bloque.getString("urlArchivo"));
                    JSONArray indices = bloque.getJSONArray("Indices");
                    for (int m = 0; m < indices.length(); m++) {
                        JSONObject indice = indices.getJSONObject(m);
                        indice.put("urlImagen", base + indice.getString("urlImagen"));
                    }
                }
            }
        }
        return secciones;
    }

    // El ISBN se compara sin guiones
    private JSONObject BuscarLibro(String base, String isbn) throws Exception {
        JSONArray secciones = Catalogo(base, true);
        for (int i = 0; i < secciones.length(); i++) {
            JSONArray libros = secciones.getJSONObject(i).getJSONArray("Libros");
            for (int j = 0; j < libros.length(); j++) {
                JSONObject libro = libros.getJSONObject(j);
                if (libro.getString("ISBN").replace("-", "").equals(isbn.replace("-", "")))
                    return libro;
            }
        }
        return null;
    }

    private static String Md5(File archivo) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(archivo.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void Responder(HttpExchange exchange, int codigo, String tipo, byte[] cuerpo) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", tipo);
        exchange.sendResponseHeaders(codigo, cuerpo.length);
        OutputStream os = exchange.getResponseBody();
        os.write(cuerpo);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File datos = new File(args.length > 1 ? args[1] : "stubs/editorial/datos");
        System.out.println("Servidor de la editorial en " + new ServidorEditorial(puerto, datos).getUrl());
    }
}
