/*
 * Types of multimedia resource attached to an index entry, with get turning an integer code into
 * one.
 */
package mx.teldalio.Entidades;

public enum TipoRecursoIndice {
    /**
     * Declaration order matters: each constant's ordinal equals the code get maps to it, from
     * Modelo_3D at 1 to Herramienta_Evaluacion at 8.
     */
    Ninguno, Modelo_3D, Video, Audio, Carrusel, Evaluacion_Rapida, Imagen_VR, Video_VR, Herramienta_Evaluacion;

    public static TipoRecursoIndice get(int codigo){

        TipoRecursoIndice Tipo = TipoRecursoIndice.Ninguno;

        switch (codigo){
            case 1:
                Tipo = TipoRecursoIndice.Modelo_3D;
                break;
            case 2:
                Tipo = TipoRecursoIndice.Video;
                break;
            case 3:
                Tipo = TipoRecursoIndice.Audio;
                break;
            case 4:
                Tipo = TipoRecursoIndice.Carrusel;
                break;
            case 5:
                Tipo = TipoRecursoIndice.Evaluacion_Rapida;
                break;
            case 6:
                Tipo = TipoRecursoIndice.Imagen_VR;
                break;
            case 7:
                Tipo = TipoRecursoIndice.Video_VR;
                break;
            case 8:
                Tipo = TipoRecursoIndice.Herramienta_Evaluacion;
                break;

        }

        return Tipo;
    }
}
