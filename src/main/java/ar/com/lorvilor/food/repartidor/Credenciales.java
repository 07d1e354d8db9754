/*
 * Keeps the driver's token and the start time of the current sending in a private
 * SharedPreferences file, plus one-time boolean flags. Every method is static and takes a Context.
 * Writes use apply, so they return before reaching disk.
 */
package ar.com.lorvilor.food.repartidor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * La credencial del repartidor, guardada en SharedPreferences.
 */
final class Credenciales {

    private static final String ARCHIVO = "megafood_repartidor";

    private Credenciales() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
    }

    /** Guarda el token y también cuándo arrancó el envío. */
    static void guardar(Context c, String token) {
        // Token and start time go through one editor, so they are saved together. Calling again
        // overwrites both and restarts the clock.
        prefs(c).edit()
                .putString("token", token)
                .putLong("inicio", System.currentTimeMillis())
                .apply();
    }

    /** Null si todavía no se inició ningún envío. */
    static String token(Context c) {
        return prefs(c).getString("token", null);
    }

    /** Cuándo arrancó el envío en curso. 0 si no hay ninguno. */
    static long inicio(Context c) {
        return prefs(c).getLong("inicio", 0L);
    }

    /**
     * Only the token and start time are removed. Flags set by primeraVez stay, so those questions
     * are never asked again.
     */
    static void borrar(Context c) {
        prefs(c).edit().remove("token").remove("inicio").apply();
    }

    /**
     * True solo la primera vez que se consulta la clave; desde ahí queda marcada.
     */
    static boolean primeraVez(Context c, String clave) {
        SharedPreferences p = prefs(c);
        // A missing key reads as false, so the first call marks the key and returns true, and
        // every later call returns false.
        if (p.getBoolean(clave, false)) return false;
        p.edit().putBoolean(clave, true).apply();
        return true;
    }
}
