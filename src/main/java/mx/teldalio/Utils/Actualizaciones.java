/*
 * Brings a new or updated book onto the device: ActualizarDescargas first downloads the book's
 * cover and every index target image into local folders, and only if all of them are saved writes
 * the book, its blocks, indices, resources and download records to the database. The Libro passed
 * in is shared state: AgregarLibro and AgregarIndices rewrite its URLs into local paths in place
 * before storing them, so after a successful run it no longer holds the source URLs. Block files
 * are not fetched here; they are queued as pending downloads for ServicioDescargas, which is
 * flagged as updating while the records are written.
 */
package mx.teldalio.Utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import mx.teldalio.Db.BloqueBD;
import mx.teldalio.Db.DescargaBD;
import mx.teldalio.Db.IndiceBD;
import mx.teldalio.Db.IndiceRecursoBD;
import mx.teldalio.Db.LibroBD;
import mx.teldalio.Descargas.EstatusDescargas;
import mx.teldalio.Descargas.ServicioDescargas;
import mx.teldalio.Entidades.Bloque;
import mx.teldalio.Entidades.Descarga;
import mx.teldalio.Entidades.Indice;
import mx.teldalio.Entidades.IndiceRecurso;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Entidades.TipoRecurso;

public class Actualizaciones {

    /**
     * Root folder for block files and index resources; an empty value makes ActualizarDescargas
     * return false at once.
     */
    private String dirRes = "";
    private Context ctx;
    private Libro lb = null;

    /**
     * Both base paths get a trailing file separator in the constructor, so a bare file name can be
     * appended directly.
     */
    private String baseDirCoverPage = "";
    private String baseDirTargets = "";

    public Actualizaciones(Context ctx, Libro lb, String dirRes){
        this.ctx = ctx;
        this.lb = lb;
        this.dirRes = dirRes;

        this.baseDirCoverPage = FileUtils.getDirectoryCoverPage(ctx) + File.separator;
        this.baseDirTargets = FileUtils.getTargetsDirectory(ctx) + File.separator;
    }

    /**
     * Fetches the image synchronously through Picasso and re-encodes it as JPEG at quality 80 into
     * rutaArchivo, whatever its original format. Returns false if the load throws or yields no
     * bitmap, or if the file cannot be created or written. Because get() blocks, this must run off
     * the UI thread.
     */
    private boolean DescargarImagen(String urlImagen, String rutaArchivo){
        Bitmap btm = null;
        try {
            btm = Picasso.with(ctx).load(urlImagen).get();

        } catch (IOException e) {
            e.printStackTrace();
        }

        if(btm == null)
            return false;

        File FileSave = new File(rutaArchivo);
        try {
            // Creates the file if missing; opening the stream then truncates any existing content,
            // so an older image is overwritten.
            FileSave.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(FileSave);

            try
            {
                btm.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            }
            finally
            {
                // Flush and close run even if compression throws, so the stream is not left open.
                fileOutputStream.flush();
                fileOutputStream.close();
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts the book and records its cover as a finished download. Succeeds only when
     * LibroBD.Agregar returns a positive value; exceptions are printed and give false. Both
     * database helpers are closed in every case.
     */
    private boolean AgregarLibro(){
        boolean resultado = false;

        LibroBD librodb = new LibroBD(this.ctx);
        DescargaBD descargadb = new DescargaBD(this.ctx);

        try {

            // Agrega el libro a la bd
            String from = this.lb.getUrlImagen();
            // Built the same way as in ActualizarDescargas, so the stored path is the file the
            // cover was just saved to.
            String to = this.baseDirCoverPage + FileUtils.getFileNameFromString(from);

            this.lb.setUrlImagen(to);

            if(librodb.Agregar(this.lb) > 0){

                // Status Terminado because the cover image is already on disk; MD5 "0", order 1,
                // and the book id fills both the idBloque and IdLibro positions.
                descargadb.Agregar(new Descarga(from, EstatusDescargas.Terminado.ordinal(), "0", "Portada", this.lb.getIdLibro(), 1, TipoRecurso.Portada, this.lb.getIdLibro()));
                resultado = true;
            }

        }catch (Exception ex){

            ex.printStackTrace();

        }finally {

            librodb.Close();
            librodb = null;

            descargadb.Close();
            descargadb = null;
        }

        return resultado;
    }

    /**
     * Inserts every block, its pending file download, its index entries, their optional resources
     * and their target download records. Returns true when the book has no blocks. A block whose
     * insert fails sets false but the loop goes on with the next block, while an exception stops
     * the remaining blocks and also gives false.
     */
    private boolean AgregarIndices(){

        boolean resultado = true;
        ArrayList<Bloque> bloques = this.lb.getBloques();

        if(bloques != null) {
            if(bloques.size() > 0) {

                int totalBloques = bloques.size();
                BloqueBD bloquedb = new BloqueBD(this.ctx);
                DescargaBD descargadb = new DescargaBD(this.ctx);

                try {

                    for (int i = 0; i < totalBloques; i++) {

                        Bloque b = bloques.get(i);

                        String from = b.getUrlArchivo();
                        // Each block's file goes straight under dirRes, i.e. dirRes plus a
                        // separator plus the file name taken from its URL; the path is set even
                        // when the URL is empty.
                        String to = this.dirRes + File.separator + FileUtils.getFileNameFromString(from);
                        b.setUrlArchivo(to);

                        if(bloquedb.Agregar(b) > 0){

                            // Blocks with no file URL get no download record; the rest are queued
                            // as Pendiente with the block's MD5 so the download service can fetch
                            // them later.
                            if(!from.isEmpty())
                                descargadb.Agregar(new Descarga(from, EstatusDescargas.Pendiente.ordinal(), b.getMD5(), "Recursos Multimedia", b.getIdBloque(), b.getConsecutivo(), TipoRecurso.Bloque, this.lb.getIdLibro()));


                            ArrayList<Indice> indices = b.getIndices();

                            if(indices != null) {
                                if(indices.size() > 0) {

                                    int totalIndices = indices.size();
                                    IndiceBD indicedb = new IndiceBD(this.ctx);

                                    try {

                                        for (int j = 0; j < totalIndices; j++) {

                                            Indice indice = indices.get(j);

                                            // from is reused for the index image URL; it must be
                                            // read before setUrlImagen overwrites it, because the
                                            // Target record below needs the remote URL.
                                            from = indice.getUrlImagen();
                                            // Same expression used when the target was downloaded,
                                            // so the stored path points at the saved image.
                                            indice.setUrlImagen(FileUtils.getStringBeforeLastIndexOf(this.baseDirTargets + FileUtils.getFileNameFromString(from), "?"));

                                            // An index insert that fails is skipped without
                                            // changing resultado.
                                            if(indicedb.Agregar(indice) > 0){

                                                IndiceRecurso ir = indice.getRecurso();

                                                if(ir != null){

                                                    // Resources sit one level deeper than block files,
                                                    // under dirRes/idLibro; e.g. book 7 and file name
                                                    // a.zip give dirRes/7/a.zip.
                                                    ir.setArchivo(this.dirRes + File.separator + this.lb.getIdLibro() + File.separator + ir.getArchivo());

                                                    IndiceRecursoBD irbd = new IndiceRecursoBD(this.ctx);
                                                    irbd.Agregar(ir);

                                                    irbd.Close();

                                                }

                                                // Recorded as Terminado since ActualizarDescargas
                                                // already saved the target image; the index id goes
                                                // in the idBloque position.
                                                descargadb.Agregar(new Descarga(from, EstatusDescargas.Terminado.ordinal(), "0", indice.getTitulo(), indice.getIdIndice(), 1, TipoRecurso.Target, this.lb.getIdLibro()));

                                            }
                                        }

                                    }finally {

                                        indicedb.Close();
                                        indicedb = null;

                                    }
                                }
                            }

                        }else {
                            resultado = false;
                        }
                    }
                }catch (Exception ex){

                    ex.printStackTrace();
                    resultado = false;
                }finally {

                    bloquedb.Close();
                    bloquedb = null;

                    descargadb.Close();
                    descargadb = null;

                }
            }
        }

        return resultado;
    }

    /**
     * Entry point. Returns false without doing anything when there is no book or no resource
     * directory. Otherwise downloads the cover, then each block's index targets in order, stopping
     * at the first image that fails; only when every image was saved does it go on to write to the
     * database.
     */
    public boolean ActualizarDescargas(){

        if(this.lb == null || this.dirRes.isEmpty()){
            return false;
        }

        // Realiza la descarga del archivo de la portada del subsistema actualizado.
        String from = this.lb.getUrlImagen();
        String to = this.baseDirCoverPage + FileUtils.getFileNameFromString(from);

        // Starts true so a book whose blocks have no indices still succeeds once the cover is
        // saved.
        boolean resultado = true;

        if(DescargarImagen(from, to)){

            ArrayList<Bloque> bloques = this.lb.getBloques();
            if (bloques != null) {
                if (bloques.size() > 0) {

                    int totalBloques = bloques.size();

                    // Obtiene la lista de todos los bloques actualizados.
                    for (int i = 0; i < totalBloques; i++) {

                        Bloque b = bloques.get(i);

                        // Obtiene la lista de todos los indices del bloque para verificar si existen targets
                        // de Realidad Aumentada.
                        ArrayList<Indice> indices = b.getIndices();

                        if (indices != null) {
                            if (indices.size() > 0) {

                                int totalIndices = indices.size();
                                IndiceBD indicedb = new IndiceBD(this.ctx);

                                try {

                                    // Obtiene toda la información de cada indice para realizar la descarga del target correspondiente.
                                    for (int j = 0; j < totalIndices; j++) {

                                        Indice indice = indices.get(j);

                                        from = indice.getUrlImagen();
                                        to = FileUtils.getStringBeforeLastIndexOf(this.baseDirTargets + FileUtils.getFileNameFromString(from), "?");

                                        if (DescargarImagen(from, to)){
                                            resultado = true;
                                        }else{
                                            resultado = false;
                                            // Leaves the index loop; the check after it then
                                            // leaves the block loop, so no further image is tried.
                                            break;
                                        }

                                    }

                                } finally {

                                    indicedb.Close();
                                    indicedb = null;

                                }
                            }
                        }

                        if(!resultado){
                            break;
                        }
                    }
                }
            }
        } else {
            resultado = false;
        }

        // A failed image leaves the database untouched; images saved before the failure stay on
        // disk.
        if(!resultado)
            return resultado;

        // The download service is flagged as updating and its controller restarted before any
        // record is written.
        ServicioDescargas.setActualizando(true);
        ServicioDescargas.IniciarServicioControlador(this.ctx);

        try {

            // Una vez realizada la descarga de la portada del Subsistema o Libro y los targets correspondientes,
            // se agrega el contenido a la base de datos. Se agrega el libro, sus bloques y sus indices.
            resultado = resultado && AgregarLibro();
            // The && short-circuits, so blocks and indices are added only after the book insert
            // succeeded.
            resultado = resultado && AgregarIndices();

        }finally {

            // Runs even if an insert throws, so the service does not stay flagged as updating.
            ServicioDescargas.setActualizando(false);
            ServicioDescargas.IniciarServicioControlador(ctx);
        }

        return resultado;
    }


}
