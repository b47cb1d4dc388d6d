/*
 * Resource kinds for download records, with get turning codes 1 to 3 into them.
 */
package mx.teldalio.Entidades;

public enum TipoRecurso {
    Ninguno,
    Bloque,
    Portada,
    Target;

    public static TipoRecurso get(int codigo){

        TipoRecurso Tipo = TipoRecurso.Ninguno;

        switch (codigo){
            case 1:
                Tipo = TipoRecurso.Bloque;
                break;
            case 2:
                Tipo = TipoRecurso.Portada;
                break;
            case 3:
                Tipo = TipoRecurso.Target;
                break;

        }

        return Tipo;
    }
}
