/*
 * Runs the driver app once, end to end, under Robolectric and prints what each stage shows instead
 * of asserting. Panel opens Principal, and the page start is replayed so the permission dialog
 * appears. The dialog is accepted and location is granted the way Android would grant it. A
 * delivery then starts with a token that ServidorReparto also knows, and the service Intent
 * Principal sent is run by hand. Finally a GPS fix is injected and the main looper is pumped until
 * a body with a latitude reaches the server.
 */
package ar.com.lorvilor.food.repartidor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import servidor.ServidorReparto;

/**
 * The start: runs the app in its host, Robolectric, against the position server's stand-in, and
 * prints what the screen shows. Run it with {@code mvn -q test -Dtest=Arranque}.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        ServidorReparto servidor = ServidorReparto.iniciar();
        try {
            Panel panel = new Panel();
            // The address Principal loaded at setup; reporting its page start through pagina is
            // what opens the permission dialog read below.
            String direccion = shadowOf(panel.web).getLastLoadedUrl();
            panel.pagina(direccion);
            System.out.println("Actividad: " + panel.lanzar.getComponent().getClassName());
            System.out.println("Dirección: " + direccion);
            System.out.println("Título:    " + panel.principal.getTitle());
            AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Diálogo:   " + shadowOf(dialogo).getTitle() + " / " + shadowOf(dialogo).getMessage());

            // The driver taps Permitir, then allows location in Android's own dialog.
            dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs what the click posted, so the permission request is on record before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest pedido = shadowOf(panel.principal).getLastRequestedPermission();
            // Granting on the shadow application makes later permission checks pass, and the
            // callback with every entry PERMISSION_GRANTED tells Principal the answer; a real
            // grant does both.
            shadowOf(panel.app).grantPermissions(pedido.requestedPermissions);
            int[] si = new int[pedido.requestedPermissions.length];
            Arrays.fill(si, PackageManager.PERMISSION_GRANTED);
            panel.principal.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, si);
            System.out.println("estado():  " + panel.puente.estado());

            // Thirty-two repeats of two hex characters give 64 lowercase hex characters, the form
            // iniciar accepts; the session is opened first so the first POST is not answered 401.
            String token = "5e".repeat(32);
            servidor.abrirSesion(token);
            panel.puente.iniciar(token);
            // Robolectric only records the started service, so the Intent Principal sent is taken
            // from the shadow application and run through create and startCommand here.
            ServicioUbicacion servicio = Robolectric.buildService(ServicioUbicacion.class,
                    shadowOf(panel.app).getNextStartedService()).create().startCommand(0, 1).get();

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(-34.6037);
            fix.setLongitude(-58.3816);
            fix.setAccuracy(6f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // Delivers the fix to the listeners registered on the shadow LocationManager, the
            // service among them.
            shadowOf(panel.app.getSystemService(LocationManager.class)).simulateLocation(fix);
            List<JSONObject> recibidos = servidor.recibidos(token);
            // At most 100 rounds: each one moves the main looper clock by one second so timed work
            // runs, then sleeps 50 ms so the network thread can reach the server.
            for (int i = 0; i < 100 && recibidos.stream().noneMatch(c -> c.has("lat")); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(50);
            }
            System.out.println("Servidor:  " + recibidos);
            System.out.println("estado():  " + panel.puente.estado());
            Notification aviso = shadowOf(servicio).getLastForegroundNotification();
            System.out.println("Aviso:     " + aviso.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + aviso.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            servidor.detener();
        }
    }
}
