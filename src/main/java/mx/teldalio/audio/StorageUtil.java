/*
 * Keeps a playlist as a JSON array of title and path pairs under one key in a private
 * SharedPreferences file. storeAudio writes the list and loadAudio reads it back in the same
 * order. Each store replaces the whole list, and an empty list is stored as [].
 */
package mx.teldalio.audio;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Guarda la lista de reproducción para que BackgroundAudioService la lea.
 */
public class StorageUtil {

    private static String NOMBRE = "mx.teldalio.audio.STORAGE";
    private static String AUDIOS = "AUDIOS";

    private SharedPreferences preferences;

    public StorageUtil(Context context) {
        preferences = context.getSharedPreferences(NOMBRE, Context.MODE_PRIVATE);
    }

    public void storeAudio(ArrayList<Track> lista) {
        JSONArray json = new JSONArray();
        // If building an entry fails, the entries built up to that point are still stored.
        try {
            for (Track track : lista) {
                json.put(new JSONObject().put("titulo", track.getTitulo()).put("ruta", track.getRuta()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // commit writes before returning, so a service created right afterwards reads the new
        // list.
        preferences.edit().putString(AUDIOS, json.toString()).commit();
    }

    public ArrayList<Track> loadAudio() {
        ArrayList<Track> lista = new ArrayList<>();
        try {
            // With nothing stored, the default [] yields an empty list. A malformed string, or an
            // entry missing either key, stops loading and returns the tracks read so far.
            JSONArray json = new JSONArray(preferences.getString(AUDIOS, "[]"));
            for (int i = 0; i < json.length(); i++) {
                JSONObject track = json.getJSONObject(i);
                lista.add(new Track(track.getString("titulo"), track.getString("ruta")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lista;
    }
}
