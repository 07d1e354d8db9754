/*
 * Tests Principal, the activity hosting the panel's WebView, and its JavaScript bridge Puente,
 * each built through Panel. Robolectric only records dialogs, permission requests and started
 * activities, so each test reads the latest record and answers it by hand. tocar clicks a dialog
 * button and idles the main looper, so the follow-up dialog or request exists before the next
 * check. Permission answers are fed straight into onRequestPermissionsResult with chosen codes.
 * The tests cover settings and rotation, the permission and settings dialogs, links, the offline
 * page, the bridge's states and token rules, account picking, back navigation and the bridge going
 * inert on a foreign page.
 */
package ar.com.lorvilor.food.repartidor;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    /**
     * Sixteen hex characters repeated four times: 64 lowercase hex characters, the shape iniciar
     * accepts.
     */
    private static final String TOKEN = "0123456789abcdef".repeat(4);
    /**
     * The script the tests expect Principal to run in the page after a permission result; it fires
     * visibilitychange on the document.
     */
    private static final String AVISO_A_LA_PAGINA = "document.dispatchEvent(new Event('visibilitychange'))";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Always the most recently shown AlertDialog, so a check right after an action sees the dialog
     * that action opened.
     */
    private static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Compares against the string resources rather than literals, so the checks follow whatever
     * text the resources resolve to.
     */
    private void assertDialogo(int titulo, int texto) {
        assertEquals(app.getString(titulo), shadowOf(dialogo()).getTitle().toString());
        assertEquals(app.getString(texto), shadowOf(dialogo()).getMessage().toString());
    }

    /**
     * Idling after the click runs anything the button posted before the test goes on.
     */
    private static void tocar(int boton) {
        dialogo().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last thing Principal started is the system screen accion, about this app. */
    private void assertAbreLaPantallaDeLaApp(Panel panel, String accion) {
        // Consumes the next recorded started activity; a package: URI naming this app is how these
        // settings screens are aimed at one app.
        Intent pantalla = shadowOf(panel.principal).getNextStartedActivity();
        assertEquals(accion, pantalla.getAction());
        assertEquals("package:" + app.getPackageName(), pantalla.getDataString());
    }

    /** A request of the WebView for url, of the main frame or of a part of the page. */
    private static WebResourceRequest pedido(String url, boolean marcoPrincipal) {
        // getUrl and isForMainFrame carry the arguments; the rest are fixed: no redirect, a user
        // gesture, GET and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return marcoPrincipal; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void abreElPanelYNoLoRepiteAlRotar() {
        // Without pagina only setup has run: the panel was loaded but no page start was reported,
        // so no permission dialog is opened.
        Panel panel = new Panel();
        assertEquals(Principal.class.getName(), panel.lanzar.getComponent().getClassName());
        assertEquals(Panel.INICIO, shadowOf(panel.web).getLastLoadedUrl());
        WebSettings ajustes = panel.web.getSettings();
        assertTrue(ajustes.getJavaScriptEnabled());
        assertTrue(ajustes.getDomStorageEnabled());
        assertFalse(ajustes.getAllowFileAccess());
        assertFalse(ajustes.getAllowContentAccess());
        // Only the suffix is checked, so the rest of the user agent can stay the WebView's
        // default.
        assertTrue(ajustes.getUserAgentString().endsWith(" MegaFoodRepartidor/2.1"));
        // Dialog count before rotation; it must be the same afterwards, so recreating the activity
        // asks nothing again.
        int dialogos = ShadowDialog.getShownDialogs().size();
        String pedido = "https://lorvilor.com.ar/panel/pedido/5";
        // Two history entries make the order page the current one, the page that has to survive
        // recreate.
        shadowOf(panel.web).pushEntryToHistory(Panel.INICIO);
        shadowOf(panel.web).pushEntryToHistory(pedido);

        // recreate rebuilds the activity from its saved state; the new activity has its own
        // WebView, looked up again below.
        panel.control.recreate();
        WebView otra = (WebView) ((ViewGroup) panel.control.get().findViewById(android.R.id.content)).getChildAt(0);
        // The rebuilt WebView shows the page that was current, so its state was restored instead
        // of INICIO being loaded again.
        assertEquals(pedido, otra.getUrl());
        assertEquals(dialogos, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pidePermisosYLlevaAAjustesSiQuedaronBloqueados() {
        Panel panel = new Panel().pagina(Panel.INICIO);
        assertDialogo(R.string.permisos_titulo, R.string.permisos_texto);
        assertEquals(app.getString(R.string.ahora_no), dialogo().getButton(BUTTON_NEGATIVE).getText().toString());
        assertEquals(app.getString(R.string.permitir), dialogo().getButton(BUTTON_POSITIVE).getText().toString());
        tocar(BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest pedido = shadowOf(panel.principal).getLastRequestedPermission();
        // Coarse location, fine location and notifications are asked together, in this order.
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS},
                pedido.requestedPermissions);
        // All three denied while shouldShowRequestPermissionRationale stays false reads as
        // blocked, so the settings dialog follows.
        panel.principal.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        // The page is told of the result even when everything was denied.
        assertEquals(AVISO_A_LA_PAGINA, shadowOf(panel.web).getLastEvaluatedJavascript());
        assertDialogo(R.string.ajustes_titulo, R.string.ajustes_texto);
        tocar(BUTTON_POSITIVE);
        assertAbreLaPantallaDeLaApp(panel, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    @Test
    public void soloUnaNegativaSinExplicacionAbreLosAjustes() {
        Panel panel = new Panel().pagina(Panel.INICIO);
        tocar(BUTTON_POSITIVE);
        AlertDialog explicacion = dialogo();
        ShadowActivity.PermissionsRequest pedido = shadowOf(panel.principal).getLastRequestedPermission();
        // With a rationale still to show for fine location, the denial is not final, so the
        // settings dialog must not appear.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        panel.principal.onRequestPermissionsResult(pedido.requestCode, new String[]{ACCESS_FINE_LOCATION},
                new int[]{PERMISSION_DENIED});
        // A grant for notifications alone must not open settings either.
        panel.principal.onRequestPermissionsResult(pedido.requestCode, new String[]{POST_NOTIFICATIONS},
                new int[]{PERMISSION_GRANTED});
        // assertSame proves no dialog was shown after the explanation.
        assertSame(explicacion, dialogo());
    }

    @Test
    public void losEnlacesAjenosSalenDeLaApp() {
        Panel panel = new Panel();
        WebViewClient cliente = shadowOf(panel.web).getWebViewClient();
        // A link on the panel's own host returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(cliente.shouldOverrideUrlLoading(panel.web, pedido("https://lorvilor.com.ar/panel/pedido/5", true)));
        assertNull(shadowOf(panel.principal).getNextStartedActivity());

        // Any other address returns true and leaves the app as ACTION_VIEW with the same URI.
        assertTrue(cliente.shouldOverrideUrlLoading(panel.web, pedido("tel:1144445555", true)));
        Intent afuera = shadowOf(panel.principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, afuera.getAction());
        assertEquals("tel:1144445555", afuera.getDataString());

        // With checkActivities(true) nothing resolves this Intent; the test expects true without
        // an exception, so the link is still kept out of the WebView.
        shadowOf(app).checkActivities(true);
        assertTrue(cliente.shouldOverrideUrlLoading(panel.web, pedido("https://maps.example/?q=Corrientes", true)));
    }

    @Test
    public void sinConexionMuestraLaPaginaPropia() {
        Panel panel = new Panel();
        WebViewClient cliente = shadowOf(panel.web).getWebViewClient();
        // An error on a subresource such as an image leaves the page as it is.
        cliente.onReceivedError(panel.web, pedido("https://lorvilor.com.ar/img/logo.png", false), null);
        assertNull(shadowOf(panel.web).getLastLoadDataWithBaseURL());

        // Only a main-frame error loads the offline page, with a link back to INICIO to retry.
        cliente.onReceivedError(panel.web, pedido(Panel.INICIO, true), null);
        String pagina = shadowOf(panel.web).getLastLoadDataWithBaseURL().data;
        assertTrue(pagina.contains("No hay conexión."));
        assertTrue(pagina.contains("<a href='" + Panel.INICIO + "'>Reintentar</a>"));
    }

    @Test
    public void estadoDelEnvio() {
        Panel panel = new Panel().pagina(Panel.INICIO);
        // Until fine location is granted the bridge reports sin_permiso.
        assertEquals("sin_permiso", panel.puente.estado());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Granted but with both providers off the state is gps_apagado; turning on the network
        // provider alone is enough for detenido.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("gps_apagado", panel.puente.estado());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("detenido", panel.puente.estado());

        // iniciar only sends the service Intent; the state reads compartiendo once that service is
        // created and started, and detenido again after destroy.
        panel.puente.iniciar(TOKEN);
        ServiceController<ServicioUbicacion> servicio = Robolectric.buildService(ServicioUbicacion.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("compartiendo", panel.puente.estado());
        servicio.destroy();
        assertEquals("detenido", panel.puente.estado());
    }

    @Test
    public void pedirPermisoNuncaDosVecesALaVez() {
        Panel panel = new Panel().pagina(Panel.INICIO);
        // The first call only shows the explanation dialog, and Ahora no closes it without any
        // request.
        panel.puente.pedirPermiso();
        assertNull(shadowOf(panel.principal).getLastRequestedPermission());
        tocar(BUTTON_NEGATIVE);

        panel.puente.pedirPermiso();
        ShadowActivity.PermissionsRequest pedido = shadowOf(panel.principal).getLastRequestedPermission();
        assertEquals(3, pedido.requestedPermissions.length);
        // With a request pending a further call makes none; assertSame checks that the recorded
        // request is unchanged.
        panel.puente.pedirPermiso();
        assertSame(pedido, shadowOf(panel.principal).getLastRequestedPermission());
    }

    @Test
    public void iniciarGuardaElTokenArrancaElServicioYPideLoQueFalta() {
        Panel panel = new Panel().pagina(Panel.INICIO);
        // A valid token is saved with a start time above zero, and the service Intent is sent.
        panel.puente.iniciar(TOKEN);
        assertEquals(TOKEN, Credenciales.token(app));
        assertTrue(Credenciales.inicio(app) > 0);
        assertEquals(ServicioUbicacion.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The missing extras are then asked one by one, background location first.
        assertDialogo(R.string.extra_todo_tiempo_titulo, R.string.extra_todo_tiempo_texto);
        assertEquals(app.getString(R.string.seguir), dialogo().getButton(BUTTON_POSITIVE).getText().toString());
        tocar(BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest pedido = shadowOf(panel.principal).getLastRequestedPermission();
        // Background location is requested on its own.
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, pedido.requestedPermissions);
        // A denial still moves the chain on to the battery dialog.
        panel.principal.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PERMISSION_DENIED});

        assertDialogo(R.string.extra_bateria_titulo, R.string.extra_bateria_texto);
        tocar(BUTTON_POSITIVE);
        // Its positive button asks for this package to be left out of battery optimizations.
        assertAbreLaPantallaDeLaApp(panel, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    @Test
    public void losDialogosExtraSePreguntanUnaSolaVez() {
        Panel panel = new Panel().pagina(Panel.INICIO);
        panel.puente.iniciar(TOKEN);
        // Both extra dialogs are refused; a second iniciar must show neither, so the latest dialog
        // stays the same object.
        tocar(BUTTON_NEGATIVE);
        assertDialogo(R.string.extra_bateria_titulo, R.string.extra_bateria_texto);
        tocar(BUTTON_NEGATIVE);
        AlertDialog ultimo = dialogo();

        panel.puente.iniciar(TOKEN);
        assertSame(ultimo, dialogo());
    }

    @Test
    public void iniciarSoloAceptaSesentaYCuatroHexMinusculas() {
        Panel panel = new Panel().pagina(Panel.INICIO);
        // Null, upper case, 65 characters, 63 characters and a non-hex letter: each is rejected
        // without saving a token or starting the service.
        for (String malo : new String[]{null, TOKEN.toUpperCase(), TOKEN + "0", TOKEN.substring(1), TOKEN.replace('a', 'g')}) {
            panel.puente.iniciar(malo);
        }
        assertNull(Credenciales.token(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void elegirCuentaPasaElNombreALaPagina() {
        Panel panel = new Panel().pagina(Panel.INICIO);
        panel.puente.elegirCuenta();
        // The account picker is started for a result, and receiveResult plays back its answer with
        // a name holding both quote kinds.
        ShadowActivity.IntentForResult selector = shadowOf(panel.principal).getNextStartedActivityForResult();
        shadowOf(panel.principal).receiveResult(selector.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ana\"'@gmail.com"));
        // The name reaches the page as a double-quoted string literal: the double quote is
        // escaped, the single quote is left as it is, so detail holds the exact name.
        assertEquals("window.dispatchEvent(new CustomEvent('lorvilor:cuenta', {detail: \"ana\\\"'@gmail.com\"}))",
                shadowOf(panel.web).getLastEvaluatedJavascript());
    }

    @Test
    public void detenerBorraElTokenYParaElServicio() {
        Panel panel = new Panel().pagina(Panel.INICIO);
        panel.puente.iniciar(TOKEN);
        panel.puente.detener();
        assertNull(Credenciales.token(app));
        assertEquals(ServicioUbicacion.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void atrasRecorreElHistorialYSinHistorialVaAlFondo() {
        Panel panel = new Panel();
        // With history, back goes back in the WebView and the task stays in front.
        shadowOf(panel.web).setCanGoBack(true);
        panel.principal.onBackPressed();
        assertEquals(1, shadowOf(panel.web).getGoBackInvocations());
        assertFalse(shadowOf(panel.principal).isTaskMovedToBack());

        shadowOf(panel.web).setCanGoBack(false);
        // Without history, back sends the task to the background rather than finishing the
        // activity.
        panel.principal.onBackPressed();
        assertTrue(shadowOf(panel.principal).isTaskMovedToBack());
        assertFalse(panel.principal.isFinishing());
    }

    @Test
    public void unaPaginaAjenaCierraElPuente() {
        // A page start on another host turns the bridge inert.
        Panel panel = new Panel().pagina(Panel.INICIO).pagina("https://otro.example/");
        // Closes the permission dialog that the panel's own page start opened.
        tocar(BUTTON_NEGATIVE);
        // estado reports detenido, and pedirPermiso, elegirCuenta and iniciar below leave no
        // request, no started picker and no saved token.
        assertEquals("detenido", panel.puente.estado());
        panel.puente.pedirPermiso();
        panel.puente.elegirCuenta();
        panel.puente.iniciar(TOKEN);
        assertNull(shadowOf(panel.principal).getLastRequestedPermission());
        assertNull(shadowOf(panel.principal).getNextStartedActivityForResult());
        assertNull(Credenciales.token(app));

        // detener must not clear a token saved by other means either.
        Credenciales.guardar(app, TOKEN);
        panel.puente.detener();
        assertEquals(TOKEN, Credenciales.token(app));
        // A permission result no longer reaches the page: no script is evaluated, whatever the
        // request code.
        panel.principal.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_GRANTED});
        assertNull(shadowOf(panel.web).getLastEvaluatedJavascript());
    }
}
