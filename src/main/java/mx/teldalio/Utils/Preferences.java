/*
 * Wraps one private SharedPreferences file, named by NOMBRE, with typed getters and setters.
 * LIMPIAR defaults to false and PROMPT defaults to true, so the prompt shows until
 * setPrompt(false) is stored. A key read through getString that was never set gives an empty
 * string. Each setter calls commit, which writes synchronously before returning.
 */
package mx.teldalio.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferencias de la aplicación: la limpieza pendiente tras actualizar el esquema, las guías de
 * la primera ejecución y valores de texto.
 */
public class Preferences {

    private static String NOMBRE = "raviewer";
    private static String LIMPIAR = "LIMPIAR";
    private static String PROMPT = "PROMPT";

    private SharedPreferences pref;

    public Preferences(Context ctx) {
        pref = ctx.getSharedPreferences(NOMBRE, Context.MODE_PRIVATE);
    }

    public boolean isLimpiar() {
        return pref.getBoolean(LIMPIAR, false);
    }

    public void setLimpiar(boolean limpiar) {
        pref.edit().putBoolean(LIMPIAR, limpiar).commit();
    }

    public boolean showPrompt() {
        return pref.getBoolean(PROMPT, true);
    }

    public void setPrompt(boolean prompt) {
        pref.edit().putBoolean(PROMPT, prompt).commit();
    }

    public String getString(String llave) {
        return pref.getString(llave, "");
    }

    public void setString(String llave, String valor) {
        pref.edit().putString(llave, valor).commit();
    }
}
