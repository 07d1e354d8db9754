/*
 * Runs a foreground service that records the freshest location fix and, on a repeating main-thread
 * heartbeat, posts it to the server over HTTPS. The server's reply sets the send and poll rates,
 * may carry a delivery offer to notify, and may ask the service to stop. Fields touched by the
 * location callbacks, the heartbeat and rate changes stay on the main looper. Network work runs on
 * one background thread, guarded by an atomic flag so that only one request is ever in flight.
 * Every stop path goes through terminar(), and onDestroy releases listeners, the wake lock and the
 * executor.
 */
package ar.com.lorvilor.food.repartidor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Servicio en primer plano del reparto.
 *
 * Lee la ubicación (GPS y red) y en cada latido la manda al servidor, que responde con el ritmo
 * de envío, la oferta de reparto vigente y si el servicio debe seguir:
 *  - si un envío falla, esa posición se pierde: nunca se acumulan ni se reenvían de golpe
 *    posiciones vencidas.
 *
 * Se detiene solo a las 12 h de iniciada la sesión, cuando el servidor pide parar o cuando responde 401.
 */
public final class ServicioUbicacion extends Service implements LocationListener {

    private static final String CANAL = "ubicacion";
    private static final String CANAL_OFERTAS = "ofertas";
    /**
     * Distinct from ID_NOTIFICACION so that posting or cancelling an offer never replaces or
     * removes the ongoing foreground notification.
     */
    private static final int ID_OFERTA = 2;
    private static final int ID_NOTIFICACION = 1;
    /** Lo que devuelve mandar() cuando el servidor pide dejar de enviar. */
    private static final int RESPUESTA_PARAR = -1;

    /** Ritmo mínimo de lectura del GPS. */
    private static final long CADA_LECTURA_MS = 5000;
    /** Antigüedad máxima de una posición para adjuntarla al envío. */
    private static final long POSICION_VIGENTE_MS = 120000;
    /** Tras una lectura del GPS, durante este tiempo se descartan las lecturas de red. */
    private static final long GPS_MANDA_MS = 30000;
    /** Ritmo de envío y de consulta hasta que el servidor indique otro. */
    private static final long RITMO_INICIAL_MS = 10000;
    /**
     * Long arithmetic because of the L suffix, giving 43,200,000 ms. It caps both the session age
     * checked by the heartbeat and the wake-lock timeout.
     */
    private static final long TOPE_MS = 12L * 3600 * 1000;

    /** Indica a Principal si el servicio está corriendo. */
    static volatile boolean enMarcha = false;

    /**
     * Everything posted here runs on the main thread, which is why lecturaActualMs and escuchando
     * need no volatile.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());
    /** Una sola hebra: los envíos salen en orden y nunca se pisan. */
    private final ExecutorService envios = Executors.newSingleThreadExecutor();
    /**
     * Set while a request is queued or running. With 15 s connect and read timeouts, a slow
     * request can outlast several ticks, and those ticks are skipped rather than queued.
     */
    private final AtomicBoolean enviando = new AtomicBoolean(false);

    private LocationManager ubicacion;
    private PowerManager.WakeLock despierto;
    private boolean escuchando = false;

    /** Lo pide el servidor en la respuesta de cada envío (cada_seg, consulta_seg). */
    private volatile long cadaEnvioMs  = RITMO_INICIAL_MS;
    private volatile long cadaConsultaMs = RITMO_INICIAL_MS;
    /**
     * Written on the main thread by onLocationChanged and read by mandar on the executor thread,
     * hence volatile.
     */
    private volatile Location ultima = null;
    private volatile long ultimoEnvioCoordenadas = 0;
    private volatile int ultimaOferta = 0;
    private long lecturaActualMs = CADA_LECTURA_MS;

    /**
     * Each tick checks the age limit, fires a send and reschedules itself. It reads cadaConsultaMs
     * when reposting, so a new rate from a response takes effect on a later tick.
     */
    private final Runnable latido = new Runnable() {
        @Override public void run() {
            // Elapsed time is measured from the session start that Credenciales.inicio returns,
            // not from when this service started, so a restarted service keeps the same deadline.
            if (System.currentTimeMillis() - Credenciales.inicio(ServicioUbicacion.this) > TOPE_MS) {
                terminar();
                return;
            }
            enviar();
            // Reposts even when enviar() skipped because a request was still in flight.
            hilo.postDelayed(this, cadaConsultaMs);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        ubicacion = (LocationManager) getSystemService(LOCATION_SERVICE);

        NotificationChannel canal = new NotificationChannel(
                CANAL, getString(R.string.canal_ubicacion), NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(canal);

        // Para el aviso de oferta de reparto: importancia alta, con vibración y visible
        // en la pantalla bloqueada.
        NotificationChannel ofertas = new NotificationChannel(
                CANAL_OFERTAS,
                getString(R.string.canal_ofertas),
                NotificationManager.IMPORTANCE_HIGH);
        ofertas.enableVibration(true);
        ofertas.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 400});
        ofertas.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getSystemService(NotificationManager.class).createNotificationChannel(ofertas);
    }

    /**
     * startForeground comes before any early return, so every start command promotes the service
     * first. On API 29 and later it also declares the location service type.
     */
    @Override public int onStartCommand(Intent intent, int marca, int idInicio) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID_NOTIFICACION, notificacion(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(ID_NOTIFICACION, notificacion());
            }
        } catch (RuntimeException e) {
            // Si no se puede pasar a primer plano, el servicio se detiene sin arrancar el temporizador.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Without a token nothing can be sent, and terminar() also clears any leftover
        // credentials.
        if (Credenciales.token(this) == null) {
            terminar();
            return START_NOT_STICKY;
        }
        enMarcha = true;
        // Repeated start commands re-enter here. The flag prevents double location registration,
        // and removeCallbacks before post keeps exactly one heartbeat chain alive.
        if (!escuchando) {
            escuchar();
            hilo.removeCallbacks(latido);
            hilo.post(latido);
        }
        return START_STICKY; // si el sistema lo mata, intenta reanudar sin intent
    }

    @SuppressWarnings("MissingPermission")
    private void escuchar() {
        // Without fine location permission the service ends instead of running a heartbeat with no
        // positions.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            terminar();
            return;
        }
        pedirLecturas();
        escuchando = true;

        // CPU despierta para que las lecturas no se abandonen con la pantalla apagada en el bolsillo.
        despierto = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "comidas:reparto");
        // Non-counted, so the single release in onDestroy frees it no matter how often acquire
        // ran. The TOPE_MS timeout also lets it lapse by itself after 12 h.
        despierto.setReferenceCounted(false);
        despierto.acquire(TOPE_MS);
    }

    /**
     * Apaga y vuelve a encender las lecturas de GPS y red con el ritmo actual,
     * tomando la última posición conocida de cada proveedor.
     */
    @SuppressWarnings("MissingPermission")
    private void pedirLecturas() {
        // Removing first makes a new interval replace the old registration instead of adding a
        // second one.
        ubicacion.removeUpdates(this);
        for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Providers the device lacks are skipped, so requestLocationUpdates is never called
            // with an unknown name.
            if (!ubicacion.getAllProviders().contains(proveedor)) continue;
            ubicacion.requestLocationUpdates(proveedor, lecturaActualMs, 0, this, Looper.getMainLooper());
            Location vieja = ubicacion.getLastKnownLocation(proveedor); // arrancar con algo ya hecho
            // The cached fix passes through the same GPS-over-network filter as live readings.
            if (vieja != null) onLocationChanged(vieja);
        }
    }

    /** Lee al doble del ritmo de envío, nunca más seguido que cada CADA_LECTURA_MS. */
    private void ajustarLecturas() {
        // Example: a 30,000 ms send rate gives 15,000 ms reads. A 8,000 ms rate gives 4,000 ms,
        // which is raised to 5,000.
        long intervalo = Math.max(CADA_LECTURA_MS, cadaEnvioMs / 2);
        // Does nothing if the interval is unchanged, or if a late response arrives after listening
        // never started.
        if (intervalo == lecturaActualMs || !escuchando) return;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        lecturaActualMs = intervalo;
        pedirLecturas();
    }

    /** Guarda la última posición; no manda nada en el momento. El envío lo marca el temporizador. */
    @Override public void onLocationChanged(Location nueva) {
        // Reads the volatile once, so the check and the comparison below use the same fix.
        Location mia = ultima;
        // Example: a GPS fix stamped 20 s ago counts as hot, and a network reading arriving now is
        // dropped. At 31 s the network reading is accepted.
        boolean gpsCaliente = mia != null
                && LocationManager.GPS_PROVIDER.equals(mia.getProvider())
                && System.currentTimeMillis() - mia.getTime() < GPS_MANDA_MS;
        // Mientras el GPS esté leyendo, las lecturas de red se descartan.
        if (LocationManager.GPS_PROVIDER.equals(nueva.getProvider()) || !gpsCaliente) {
            // Keeps only fixes at least as new as the stored one, so an older cached fix cannot
            // overwrite a fresher live one.
            if (mia == null || nueva.getTime() >= mia.getTime()) {
                ultima = nueva;
            }
        }
    }

    @Override public void onStatusChanged(String proveedor, int estado, Bundle extra) {}
    @Override public void onProviderEnabled(String proveedor) {}
    @Override public void onProviderDisabled(String proveedor) {}

    /**
     * Cada vuelta del reloj se manda de todas formas, con o sin coordenadas: la respuesta trae
     * el ritmo, la oferta y si hay que seguir. Las coordenadas se adjuntan solo cuando ya pasó
     * el ritmo de envío y la última posición no está vencida.
     */
    private void enviar() {
        // Only the caller that flips false to true proceeds. Everyone else returns while a request
        // is outstanding.
        if (!enviando.compareAndSet(false, true)) return;

        // Captures the fix on the main thread, so the request uses the position that existed at
        // the tick.
        Location ahora = ultima;
        final String token = Credenciales.token(this);
        if (token == null) {
            enviando.set(false);
            terminar();
            return;
        }
        envios.execute(() -> {
            try {
                int estado = mandar(ahora, token);
                // 401 = la sesión está muerta, si el token sigue siendo el mismo.
                // RESPUESTA_PARAR = el servidor pidió dejar de enviar ("seguir"=false).
                if (estado == RESPUESTA_PARAR
                        || (estado == HttpURLConnection.HTTP_UNAUTHORIZED && token.equals(Credenciales.token(this)))) {
                    // Sent back to the main looper because terminar() stops the service and
                    // touches foreground state.
                    hilo.post(this::terminar);
                }
            } catch (Exception e) {
                // Sin conexión en el momento: se pierde esta posición y se sigue leyendo el GPS.
            } finally {
                // Cleared on success, on a stop response and on an exception alike. Otherwise
                // every later tick would be skipped.
                enviando.set(false);
            }
        });
    }

    /**
     * @param u posición a adjuntar, o null para latir sin coordenadas
     * @return el código HTTP, o RESPUESTA_PARAR si el servidor respondió pero ya no quiere mis posiciones
     */
    private int mandar(Location u, String token) throws Exception {
        // With no coordinates the body stays an empty JSON object, and the request still fetches
        // rates, offer and the stop flag.
        JSONObject cuerpo = new JSONObject();

        long desdeUltimoEnvio = System.currentTimeMillis() - ultimoEnvioCoordenadas;
        // The 1,000 ms slack keeps ticks from being delayed by a full cycle. Example: at a 30 s
        // send rate with 10 s ticks, a tick at 29,600 ms still attaches. ultimoEnvioCoordenadas
        // starts at 0, so the first tick with a fix under 120 s old always attaches.
        boolean conCoordenadas = desdeUltimoEnvio >= cadaEnvioMs - 1000
                && u != null && System.currentTimeMillis() - u.getTime() < POSICION_VIGENTE_MS;
        if (conCoordenadas) {
            cuerpo.put("lat", u.getLatitude());
            cuerpo.put("lon", u.getLongitude());
            // Accuracy is rounded to a whole number.
            cuerpo.put("precision", Math.round(u.getAccuracy()));
        }

        HttpURLConnection conn = (HttpURLConnection) new URL("https://reparto-app.example/api/reparto/posicion").openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);

            try (OutputStream cuerpoSalida = conn.getOutputStream()) {
                cuerpoSalida.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
            }

            int codigo = conn.getResponseCode();
            // Any non-200 reply returns before the body is read, so rates, offer and the
            // coordinate timestamp stay unchanged.
            if (codigo != HttpURLConnection.HTTP_OK) return codigo; // 401 = sesión muerta

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] bloque = new byte[1024];
                int leido;
                while ((leido = in.read(bloque)) != -1) buf.write(bloque, 0, leido);
            }
            // A malformed body throws here and is handled by the catch in enviar(), the same as a
            // lost connection.
            JSONObject respuesta = new JSONObject(buf.toString("UTF-8"));

            // Updated only after a full 200 reply, so a failed send lets the next tick attach a
            // fresher fix immediately.
            if (conCoordenadas) ultimoEnvioCoordenadas = System.currentTimeMillis();
            aplicarRitmo(respuesta);
            mostrarOferta(respuesta.optJSONObject("oferta"));

            // El servidor pide parar: el servicio se cierra y borra el token.
            if (!respuesta.optBoolean("seguir", true)) return RESPUESTA_PARAR;
            return codigo;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Aplica el ritmo que mandó el servidor si parece razonable.
     * Sin estas condiciones, una respuesta corrupta podría hacer el loop cada pocos ms.
     */
    private void aplicarRitmo(JSONObject respuesta) {
        // Missing fields default to 0 and fail the check below, so the previous rates stay in
        // force.
        int cadaSeg    = respuesta.optInt("cada_seg",    0);
        int consultaSeg= respuesta.optInt("consulta_seg",0);
        // Both values must be at least 5 s, or neither is applied. Example: cada_seg 20 with
        // consulta_seg 3 leaves both rates as they were.
        if (cadaSeg < 5 || consultaSeg < 5) return;
        cadaEnvioMs  = cadaSeg    * 1000L;
        cadaConsultaMs = consultaSeg * 1000L;
        // Runs on the executor thread, so the reader interval change is sent to the main thread,
        // which owns lecturaActualMs.
        hilo.post(this::ajustarLecturas);
    }

    /**
     * Called from the network thread after each 200 reply. It remembers the last offer id shown so
     * that it notifies once per offer.
     */
    private void mostrarOferta(JSONObject oferta) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // When the offer disappears, the one shown is cancelled, and the notification manager is
        // touched only if something was displayed.
        if (oferta == null) {
            if (ultimaOferta != 0) {
                nm.cancel(ID_OFERTA);
                ultimaOferta = 0;
            }
            return;
        }
        int id = oferta.optInt("id", 0);
        // An id of 0 or a repeat of the current offer does not vibrate or alert again.
        if (id == 0 || id == ultimaOferta) return;
        ultimaOferta = id;

        Intent abrir = new Intent(this, Principal.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 differs from the 0 used in notificacion(), so the two PendingIntents are
        // kept separate.
        PendingIntent alTocar = PendingIntent.getActivity(this, 1, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String texto = getString(R.string.oferta_texto,
                oferta.optString("local", ""),
                oferta.optString("km", ""),
                oferta.optString("pago", ""));

        // The 45,000 ms timeout removes an unanswered offer by itself. CATEGORY_CALL together with
        // the full-screen intent makes it behave like an incoming call.
        Notification.Builder b = new Notification.Builder(this, CANAL_OFERTAS)
                .setSmallIcon(R.drawable.ic_barra)
                .setContentTitle(getString(R.string.oferta_titulo))
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setContentIntent(alTocar)
                .setFullScreenIntent(alTocar, true) // con la pantalla apagada, abre la app sola
                .setAutoCancel(true)
                .setTimeoutAfter(45000)
                .setCategory(Notification.CATEGORY_CALL);

        nm.notify(ID_OFERTA, b.build());
    }

    private Notification notificacion() {
        PendingIntent alTocar = PendingIntent.getActivity(this, 0,
                new Intent(this, Principal.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_barra)
                .setContentTitle(getString(R.string.aviso_titulo))
                .setContentText(getString(R.string.aviso_texto))
                .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.aviso_texto)))
                .setContentIntent(alTocar)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later this shows the foreground notification at once instead of after
            // the system's deferral.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    /**
     * Clears credentials first, so any later restart finds no token in onStartCommand and ends
     * again immediately.
     */
    private void terminar() {
        Credenciales.borrar(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onDestroy() {
        enMarcha = false;
        // Removing the heartbeat stops new ticks, and shutdown below lets a queued request finish
        // but rejects new ones.
        hilo.removeCallbacks(latido);
        ubicacion.removeUpdates(this);
        // The lock may be null if escuchar() exited at the permission check, or already released
        // after the 12 h timeout.
        if (despierto != null && despierto.isHeld()) despierto.release();
        envios.shutdown();
        super.onDestroy();
    }
}
