/*
 * Lists the states of a download and maps a stored integer code back to a state. getEstatus sends
 * codes 1 to 5 to the constants at those same ordinals. Any other code, including 0, negative
 * numbers and codes above 5, yields Ninguno.
 */
package mx.teldalio.Descargas;

/**
 * Estatus de una descarga; se almacena su ordinal, por lo que el orden no debe cambiar.
 */
public enum EstatusDescargas {
    Ninguno,
    Pendiente,
    Descargando,
    Terminado,
    Error,
    NoCopiado;

    public static EstatusDescargas getEstatus(int codigo){
        EstatusDescargas Estatus = EstatusDescargas.Ninguno;
        switch (codigo){
            case 1:
                Estatus = EstatusDescargas.Pendiente;
                break;
            case 2:
                Estatus = EstatusDescargas.Descargando;
                break;
            case 3:
                Estatus = EstatusDescargas.Terminado;
                break;
            case 4:
                Estatus = EstatusDescargas.Error;
                break;
            case 5:
                Estatus = EstatusDescargas.NoCopiado;
                break;
        }
        return Estatus;
    }
}
