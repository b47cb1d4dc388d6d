/*
 * Checks the database access classes on a Robolectric application. It covers version-gated updates
 * of books and blocks, resource rows keyed by their own id, cascading deletion of a book,
 * identifying a download by block and type, the order of the download queue, and the appending
 * log. Each test opens its own access objects and closes them at the end. Several checks compare
 * Agregar's result with 1 when a row with an existing key is added. Several expect list getters to
 * return null instead of an empty list when nothing matches.
 */
package mx.teldalio.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import mx.teldalio.Descargas.EstatusDescargas;
import mx.teldalio.Entidades.Bloque;
import mx.teldalio.Entidades.Descarga;
import mx.teldalio.Entidades.Indice;
import mx.teldalio.Entidades.IndiceRecurso;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Entidades.TipoRecurso;

/**
 * Las reglas de las tablas en que descansan la instalación, la biblioteca y las descargas.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseDatosTest {

    /**
     * Robolectric's application context, set again before each test.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void unLibroOUnBloqueSoloSeActualizanConUnaVersionMayor() {
        LibroBD libroBD = new LibroBD(app);
        assertTrue(libroBD.Agregar(new Libro(1, "Ciencias", "a.jpg", 2, "111")) > 0);
        // The same id, first with version 1 and then with the same version 2, returns 1 both times
        // and the name stays Ciencias, so an update needs a strictly greater version.
        assertEquals(1, libroBD.Agregar(new Libro(1, "Anterior", "b.jpg", 1, "111")));
        assertEquals(1, libroBD.Agregar(new Libro(1, "Igual", "c.jpg", 2, "111")));
        assertEquals("Ciencias", libroBD.dameLibro(1).getNombre());
        // Version 3 is greater, so its data replaces the stored row.
        assertEquals(1, libroBD.Agregar(new Libro(1, "Nueva", "d.jpg", 3, "111")));
        assertEquals("Nueva", libroBD.dameLibro(1).getNombre());
        libroBD.Close();

        BloqueBD bloqueBD = new BloqueBD(app);
        assertTrue(bloqueBD.Agregar(new Bloque(11, 1, "Bloque", "", 1, 2, "a.zip")) > 0);
        // Blocks follow the same rule: versions 1 and 2 leave the stored title alone, and version
        // 3 replaces the file URL.
        assertEquals(1, bloqueBD.Agregar(new Bloque(11, 1, "Anterior", "", 1, 1, "b.zip")));
        assertEquals(1, bloqueBD.Agregar(new Bloque(11, 1, "Igual", "", 1, 2, "c.zip")));
        assertEquals("Bloque", bloqueBD.DameBloque(11).getTitulo());
        assertEquals(1, bloqueBD.Agregar(new Bloque(11, 1, "Nueva", "", 1, 3, "d.zip")));
        assertEquals("d.zip", bloqueBD.DameBloque(11).getUrlArchivo());
        // The block row keeps its link to book 1.
        assertEquals(1, bloqueBD.getIdLibro(11));
        bloqueBD.Close();
    }

    @Test
    public void cadaIndiceConservaSuRecursoYUnRecursoRepetidoSeActualiza() {
        IndiceRecursoBD recursoBD = new IndiceRecursoBD(app);
        // Resource 9 of index 4021 and resource 1 of index 4011 are each found by their index id.
        recursoBD.Agregar(new IndiceRecurso(9, 4021, "otro.zip", 3));
        recursoBD.Agregar(new IndiceRecurso(1, 4011, "sonidos.zip", 3));
        assertEquals("otro.zip", recursoBD.DameRecursoIndice(4021).getArchivo());
        assertEquals("sonidos.zip", recursoBD.DameRecursoIndice(4011).getArchivo());

        // Otro recurso del mismo índice no cambia al actualizar el primero
        recursoBD.Agregar(new IndiceRecurso(2, 4011, "video.zip", 4));
        // Adding resource id 1 again with a new file updates that row in place. Resource 2 of the
        // same index keeps video.zip, and the table still holds three rows, for resources 9, 1 and
        // 2.
        recursoBD.Agregar(new IndiceRecurso(1, 4011, "sonidos2.zip", 3));
        assertEquals("sonidos2.zip", recursoBD.DameRecurso(1).getArchivo());
        assertEquals("video.zip", recursoBD.DameRecurso(2).getArchivo());
        assertEquals(3, DatabaseUtils.queryNumEntries(recursoBD.conn, "Recursos_Indices"));
        recursoBD.Close();
    }

    @Test
    public void eliminarUnLibroBorraSusBloquesIndicesYDescargasSinTocarOtros() {
        LibroBD libroBD = new LibroBD(app);
        BloqueBD bloqueBD = new BloqueBD(app);
        IndiceBD indiceBD = new IndiceBD(app);
        DescargaBD descargaBD = new DescargaBD(app);
        // Two books, each with one block and one index.
        libroBD.Agregar(new Libro(1, "Ciencias", "", 1, "111"));
        libroBD.Agregar(new Libro(2, "Historia", "", 1, "222"));
        bloqueBD.Agregar(new Bloque(11, 1, "Bloque", "", 1, 1, ""));
        bloqueBD.Agregar(new Bloque(21, 2, "Bloque", "", 1, 1, ""));
        indiceBD.Agregar(new Indice(111, 11, "", "1", 1, "", "Índice"));
        indiceBD.Agregar(new Indice(211, 21, "", "1", 1, "", "Índice"));
        // The last argument is the book id: three downloads (cover, block and target) belong to
        // book 1 and one belongs to book 2.
        descargaBD.Agregar(new Descarga("p", EstatusDescargas.Terminado.ordinal(), "0", "", 1, 1, TipoRecurso.Portada, 1));
        descargaBD.Agregar(new Descarga("b", EstatusDescargas.Pendiente.ordinal(), "0", "", 11, 1, TipoRecurso.Bloque, 1));
        descargaBD.Agregar(new Descarga("t", EstatusDescargas.Terminado.ordinal(), "0", "", 111, 1, TipoRecurso.Target, 1));
        descargaBD.Agregar(new Descarga("b", EstatusDescargas.Pendiente.ordinal(), "0", "", 21, 1, TipoRecurso.Bloque, 2));

        // Deleting book 1 removes its block, that block's index and its three downloads, which the
        // null results below confirm.
        assertTrue(libroBD.Eliminar(1) > 0);
        assertNull(libroBD.dameLibro(1));
        assertNull(bloqueBD.DameBloques(1));
        assertNull(indiceBD.DameIndices(11));
        assertNull(descargaBD.DameDescargas(1));
        // Book 2 and its rows are untouched, so it is the only book left.
        assertEquals("Historia", libroBD.dameLibros().get(0).getNombre());
        assertEquals(1, indiceBD.DameIndices(21).size());
        assertEquals(1, descargaBD.DameDescargas(2).size());
        // Deleting an id with no stored book still returns 1.
        assertEquals(1, libroBD.Eliminar(99));
        libroBD.Close();
        bloqueBD.Close();
        indiceBD.Close();
        descargaBD.Close();
    }

    @Test
    public void unaDescargaSeIdentificaPorSuBloqueYSuTipo() {
        DescargaBD descargaBD = new DescargaBD(app);
        descargaBD.Agregar(new Descarga("uno", EstatusDescargas.Pendiente.ordinal(), "0", "", 11, 1, TipoRecurso.Bloque, 1));
        // A second Bloque download for block 11 replaces the first instead of adding a row, and
        // Agregar returns 1.
        assertEquals(1, descargaBD.Agregar(new Descarga("dos", EstatusDescargas.Pendiente.ordinal(), "0", "", 11, 1, TipoRecurso.Bloque, 1)));
        // A Target for the same block has a different type, so it is stored as a separate row.
        descargaBD.Agregar(new Descarga("tres", EstatusDescargas.Terminado.ordinal(), "0", "", 11, 1, TipoRecurso.Target, 1));
        ArrayList<Descarga> descargas = descargaBD.DameDescargas(1);
        descargaBD.Close();
        // Book 1 ends with two downloads: the replaced Bloque entry, now with URL dos, followed by
        // the Target.
        assertEquals(2, descargas.size());
        assertEquals("dos", descargas.get(0).getUrlDescarga());
        assertEquals(1, descargas.get(0).getIdLibro());
        assertEquals(TipoRecurso.Target, descargas.get(1).getTipo());
    }

    @Test
    public void laColaTomaLaPendienteDeMenorConsecutivoYLasIncompletasTienenIdInterno() {
        // Las consultas usan 1 y 2 para Pendiente y Descargando
        assertEquals(1, EstatusDescargas.Pendiente.ordinal());
        assertEquals(2, EstatusDescargas.Descargando.ordinal());
        // getEstatus must invert ordinal for every constant, which keeps the enum order and the
        // switch in step.
        for (EstatusDescargas e : EstatusDescargas.values())
            assertEquals(e, EstatusDescargas.getEstatus(e.ordinal()));

        DescargaBD descargaBD = new DescargaBD(app);
        // Four block downloads with consecutivos 3, 2, 1 and 0; c1 is already finished.
        descargaBD.Agregar(new Descarga("c3", EstatusDescargas.Pendiente.ordinal(), "0", "", 13, 3, TipoRecurso.Bloque, 1));
        descargaBD.Agregar(new Descarga("c2", EstatusDescargas.Pendiente.ordinal(), "0", "", 12, 2, TipoRecurso.Bloque, 1));
        descargaBD.Agregar(new Descarga("c1", EstatusDescargas.Terminado.ordinal(), "0", "", 11, 1, TipoRecurso.Bloque, 1));
        descargaBD.Agregar(new Descarga("c0", EstatusDescargas.Pendiente.ordinal(), "0", "", 10, 0, TipoRecurso.Bloque, 1));
        // The entry at index 3 has to be c0 for the next assertion to hold. Marking it Descargando
        // with internal id 5 leaves c2 as the pending download with the lowest consecutivo.
        int enCurso = descargaBD.DameDescargas(1).get(3).getIdDescarga();
        descargaBD.ActualizarIdInterno(enCurso, 5, EstatusDescargas.Descargando.ordinal());
        assertEquals("c2", descargaBD.DameSiguienteDescarga().getUrlDescarga());

        // With -1 nothing is excluded, and the first incomplete download is the one being fetched,
        // holding internal id 5.
        assertEquals(5, descargaBD.DameDescargasIncompletas(-1).get(0).getIdInterno());
        // Excluding that download leaves nothing, so the pending c3 and c2 are not counted as
        // incomplete and the getter returns null.
        assertNull(descargaBD.DameDescargasIncompletas(enCurso));
        descargaBD.Close();
    }

    @Test
    public void lasObservacionesSeAgreganAlLog() {
        DescargaBD descargaBD = new DescargaBD(app);
        descargaBD.Agregar(new Descarga("b", EstatusDescargas.Descargando.ordinal(), "0", "", 11, 1, TipoRecurso.Bloque, 1));
        int id = descargaBD.DameDescargas(1).get(0).getIdDescarga();
        // Each update appends its log text to the stored log, with a run of hyphens between
        // entries. The observation is replaced by the latest one and the status is set to Error.
        descargaBD.ActualizarObservaciones(id, "Primera", "a", EstatusDescargas.Error.ordinal());
        descargaBD.ActualizarObservaciones(id, "Segunda", "b", EstatusDescargas.Error.ordinal());
        Descarga descarga = descargaBD.DameDescargas(1).get(0);
        descargaBD.Close();
        assertEquals("a---------b", descarga.getLog());
        assertEquals("Segunda", descarga.getObservacion());
        assertEquals(EstatusDescargas.Error.ordinal(), descarga.getStatus());
    }
}
