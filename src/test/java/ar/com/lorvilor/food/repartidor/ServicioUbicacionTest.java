package ar.com.lorvilor.food.repartidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPowerManager;

import servidor.ServidorReparto;

/** The service as the app starts it, against the position server's stand-in (the JDK's TLS on both ends). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServicioUbicacionTest {

    /**
     * 64 lowercase hex characters, so iniciar accepts it.
     */
    private static final String TOKEN = "89abcdef01234567".repeat(4);

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    private ServidorReparto servidor;
    /**
     * Set by arrancar and destroyed before any new start and after each test, so no earlier
     * service keeps listening or posting.
     */
    private ServiceController<ServicioUbicacion> control;

    @Before
    public void levantarServidor() throws Exception {
        servidor = ServidorReparto.iniciar();
        // Opened before any start, so the first post is accepted rather than answered 401.
        servidor.abrirSesion(TOKEN);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void bajar() {
        if (control != null) control.destroy();
        servidor.detener();
    }

    /** The page starts a delivery through the bridge, and Android starts the service that it asked for. */
    private ServicioUbicacion arrancar(String token) {
        if (control != null) control.destroy();
        // A page start for INICIO comes first, as in the app, before the bridge's iniciar is
        // called.
        new Panel().pagina(Panel.INICIO).puente.iniciar(token);
        control = Robolectric.buildService(ServicioUbicacion.class, shadowOf(app).getNextStartedService());
        return control.create().startCommand(0, 1).get();
    }

    /** A reading taken edadMs ago. */
    private static Location fijar(String proveedor, double lat, double lon, long edadMs) {
        Location fix = new Location(proveedor);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(7.6f);
        fix.setTime(System.currentTimeMillis() - edadMs);
        // Both clocks move back by edadMs, wall time in ms and elapsed realtime in ns (times
        // 1,000,000); with edadMs 31000 the fix is 31 s old either way.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - edadMs * 1000000);
        return fix;
    }

    /** Runs the main looper until the network thread's work shows, then lets that thread finish. */
    private static void esperar(BooleanSupplier listo) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s, idling each time so replies posted back to the
        // looper are handled.
        for (int i = 0; i < 500 && !listo.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(listo.getAsBoolean());
        // The extra pause and idle let the network thread finish with the reply to the body just
        // seen.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Body number n (from 0) that reached the server with TOKEN, once its reply has been handled. */
    private JSONObject cuerpo(int n) throws InterruptedException {
        List<JSONObject> recibidos = servidor.recibidos(TOKEN);
        // The server's own CopyOnWriteArrayList, so its size grows as posts arrive.
        esperar(() -> recibidos.size() > n);
        return recibidos.get(n);
    }

    private static void avanzar(int segundos) {
        // Runs the main looper's timers due within that span, such as the next post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    private Notification oferta() {
        // The tests expect the offer under notification id 2; null once it has been cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
    }

    private long lecturaGpsMs() {
        // The interval of the first GPS location request the service registered.
        return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    private static void seDetuvo(ServicioUbicacion s) throws InterruptedException {
        // A self-stop must also leave the foreground and clear the saved token.
        esperar(() -> shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertNull(Credenciales.token(s));
    }

    @Test
    public void arrancaEnPrimerPlanoYEscucha() {
        ServicioUbicacion s = arrancar(TOKEN);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("ubicacion"));
        assertNotNull(nm.getNotificationChannel("ofertas"));
        Notification aviso = shadowOf(s).getLastForegroundNotification();
        assertEquals(app.getString(R.string.aviso_titulo), aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.aviso_texto), aviso.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((aviso.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(s));
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(s));
        // The service also holds a wake lock while it runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sinPermisoOSinTokenTermina() throws Exception {
        // Without fine location the service stops itself and registers no listener.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServicioUbicacion s = arrancar(TOKEN);
        seDetuvo(s);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(s));

        control.destroy();
        // Started with no saved token, since the earlier stop cleared it and iniciar is not
        // called, it stops too.
        control = Robolectric.buildService(ServicioUbicacion.class).create().startCommand(0, 1);
        seDetuvo(control.get());
    }

    @Test
    public void elLatidoLlevaLaPosicion() throws Exception {
        // A last known fix present at start goes into the first body.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fijar(LocationManager.GPS_PROVIDER, -34.6, -58.4, 0));
        arrancar(TOKEN);
        JSONObject cuerpo = cuerpo(0);
        assertEquals(-34.6, cuerpo.getDouble("lat"), 0);
        assertEquals(-58.4, cuerpo.getDouble("lon"), 0);
        // Accuracy 7.6 is sent as 8, so precision is rounded, not truncated.
        assertEquals(8, cuerpo.getInt("precision"));
    }

    @Test
    public void sinPosicionLatidoVacioYElGpsLeGanaALaRedPorTreintaSegundos() throws Exception {
        arrancar(TOKEN);
        // With no fix at all the first body is an empty JSON object.
        assertEquals(0, cuerpo(0).length());
        shadowOf(lm).simulateLocation(fijar(LocationManager.GPS_PROVIDER, -34.6, -58.4, 0));
        shadowOf(lm).simulateLocation(fijar(LocationManager.NETWORK_PROVIDER, -31.4, -64.2, 0));
        // Fresh GPS and network fixes both arrived; the body 10 s later, at the default rate,
        // carries the GPS one.
        avanzar(10);
        assertEquals(-34.6, cuerpo(1).getDouble("lat"), 0);

        // A GPS fix 31 s old, past the 30 s of preference, loses to a fresh network fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fijar(LocationManager.GPS_PROVIDER, -34.6, -58.4, 31000));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fijar(LocationManager.NETWORK_PROVIDER, -31.4, -64.2, 0));
        arrancar(TOKEN);
        assertEquals(-31.4, cuerpo(2).getDouble("lat"), 0);
    }

    @Test
    public void elServidorFijaLosRitmos() throws Exception {
        // cada_seg 30 and consulta_seg 20 from the first reply onwards.
        servidor.ritmo(30, 20);
        arrancar(TOKEN);
        cuerpo(0);
        // With cada_seg 30 the GPS request interval is 15000 ms.
        assertEquals(15000, lecturaGpsMs());
        // The second body comes after 10 s; the next needs 20 s: nothing after 19 s plus a real
        // 300 ms wait, one more second brings it.
        avanzar(10);
        cuerpo(1);
        avanzar(19);
        Thread.sleep(300);
        assertEquals(2, servidor.recibidos(TOKEN).size());
        avanzar(1);
        cuerpo(2);

        // With cada_seg 60 and consulta_seg 4, a body still arrives within 20 s and the GPS
        // interval stays 15000 ms.
        servidor.ritmo(60, 4);
        avanzar(20);
        cuerpo(3);
        assertEquals(15000, lecturaGpsMs());
    }

    @Test
    public void laOfertaSeAvisaUnaVezYSeQuitaCuandoNoViene() throws Exception {
        servidor.ofrecer(TOKEN, 7, "Pizzería Sur", 2.5, 1800);
        arrancar(TOKEN);
        cuerpo(0);
        Notification aviso = oferta();
        assertEquals(app.getString(R.string.oferta_titulo), aviso.extras.getString(Notification.EXTRA_TITLE));
        // oferta_texto is filled with local, km and pago, the numbers given as text.
        assertEquals(app.getString(R.string.oferta_texto, "Pizzería Sur", "2.5", "1800"),
                aviso.extras.getString(Notification.EXTRA_TEXT));
        avanzar(10);
        cuerpo(1);
        // The same Notification object after a repeated offer, so it is not posted again.
        assertSame(aviso, oferta());

        servidor.quitarOferta(TOKEN);
        avanzar(10);
        cuerpo(2);
        // A reply without oferta cancels the notification.
        assertNull(oferta());
    }

    @Test
    public void seDetienePorElServidorPor401YALas12Horas() throws Exception {
        ServicioUbicacion s = arrancar(TOKEN);
        cuerpo(0);
        // The next reply says seguir false, and the service stops itself after that post.
        servidor.terminar(TOKEN);
        avanzar(10);
        seDetuvo(s);

        // A token the server never opened is answered 401, which stops the service too.
        seDetuvo(arrancar("ffff0000".repeat(8)));

        String otro = "0f".repeat(32);
        servidor.abrirSesion(otro);
        s = arrancar(otro);
        // As if iniciar had been called twelve hours ago.
        app.getSharedPreferences("megafood_repartidor", Context.MODE_PRIVATE).edit()
                .putLong("inicio", System.currentTimeMillis() - Duration.ofHours(12).toMillis() - 1000).apply();
        // With inicio set back 12 h and 1 s, the next tick stops the service even though the
        // server still answers seguir true.
        avanzar(10);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(Credenciales.token(s));
    }
}
