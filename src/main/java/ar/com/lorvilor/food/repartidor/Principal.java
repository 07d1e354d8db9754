/*
 * Shows the delivery panel in a WebView held to a single host, and gives the page a small
 * JavaScript bridge. Through it the page reads the location status, asks for permissions, starts
 * or stops ServicioUbicacion with a token, and picks a Google account. The paginaPropia flag is
 * set each time a page starts loading. It gates every bridge call and every script the activity
 * injects. Permissions are asked in a chain: an explanation dialog, the runtime location and
 * notification request, and then, after a start, a one-time background-location dialog and a
 * one-time battery dialog.
 */
package ar.com.lorvilor.food.repartidor;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * El panel de reparto en una WebView.
 * El puente solo responde mientras se muestra una página del dominio propio.
 */
public final class Principal extends Activity {

    /**
     * Request codes are matched in onRequestPermissionsResult and onActivityResult, so they only
     * need to differ from one another.
     */
    private static final int PEDIDO_UBICACION = 1;
    private static final int PEDIDO_TODO_EL_TIEMPO = 2;
    private static final int PEDIDO_CUENTA = 3;

    private static final String INICIO = BuildConfig.URL_BASE + "/panel/reparto";
    /**
     * Only the host is kept. Navigation and paginaPropia compare against it with exact string
     * equality, so a subdomain counts as foreign.
     */
    private static final String DOMINIO = Uri.parse(BuildConfig.URL_BASE).getHost();

    private WebView web;
    /**
     * True while the explanation dialog is up or a runtime request is pending.
     * pedirPermisoDeUbicacion will not start another request while it is set.
     */
    private boolean pidiendoPermisos = false;

    // Se escribe desde el hilo de la WebView y se lee desde el hilo del
    // JavascriptInterface, por eso es volatile.
    private volatile boolean paginaPropia = false;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        getWindow().setStatusBarColor(0xFF60097B);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);          // El panel lo necesita.
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);           // No hay archivos en el teléfono que esto tenga que leer.
        s.setAllowContentAccess(false);
        // The default user agent is kept and the app marker is appended, so with the shown version
        // it ends in MegaFoodRepartidor/2.1.
        s.setUserAgentString(s.getUserAgentString() + " MegaFoodRepartidor/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptCookie(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning false lets the WebView load same-host links itself. Any other URI,
                // including schemes with no host such as tel:, has a host that is not equal and
                // goes to abrirAfuera.
                if (DOMINIO.equals(u.getHost())) return false;
                // Todo lo ajeno se abre fuera de la app.
                abrirAfuera(u);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // This is re-evaluated at every navigation start. It drops to false as soon as a
                // page whose host is missing or different begins loading.
                paginaPropia = url != null && DOMINIO.equals(Uri.parse(url).getHost());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Failures of images, scripts and other subresources are ignored. Only a failed
                // top-level load is replaced with the offline text.
                if (!req.isForMainFrame()) return;
                // Sin conexión se muestra una página propia, solo texto.
                view.loadDataWithBaseURL(null,
                        "<!doctype html><meta name=viewport content='width=device-width'>"
                        + "<body style='font:18px sans-serif;text-align:center;padding:48px 24px'>"
                        + "<p>No hay conexión.</p>"
                        + "<p><a href='" + INICIO + "'>Reintentar</a></p>",
                        "text/html", "UTF-8", null);
            }
        });
        web.addJavascriptInterface(new Puente(), "MegaFoodRepartidor");

        setContentView(web);

        // On recreation, for example after rotation, the saved history is restored instead of
        // loading the start page, and the permission dialog is not shown again.
        if (saved != null) {
            web.restoreState(saved);
            return;
        }
        web.loadUrl(INICIO);

        // Pedir los permisos al abrir.
        ofrecerPermisos();
    }

    // --- Permisos -----------------------------------------------------------

    private String[] permisosQueFaltan() {
        List<String> faltan = new ArrayList<>();
        // When fine location is missing, coarse and fine are requested together, so the system
        // dialog can offer precise or approximate location.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            faltan.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            faltan.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Notifications need a runtime grant only from API 33, so earlier versions never add that
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            faltan.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return faltan.toArray(new String[0]);
    }

    /** El aviso del por qué se pide, antes del cartel de Android. */
    private void ofrecerPermisos() {
        // No dialog appears when everything is already granted, as on a later launch after
        // accepting.
        if (permisosQueFaltan().length == 0) return;

        pidiendoPermisos = true;
        new AlertDialog.Builder(this)
                .setTitle(R.string.permisos_titulo)
                .setMessage(R.string.permisos_texto)
                .setPositiveButton(R.string.permitir, (d, w) -> {
                    // The flag must be cleared before the call. Otherwise pedirPermisoDeUbicacion
                    // would see it set and return without requesting.
                    pidiendoPermisos = false;
                    pedirPermisoDeUbicacion();
                })
                .setNegativeButton(R.string.ahora_no, (d, w) -> {
                    pidiendoPermisos = false;
                })
                .setCancelable(false)
                .show();
    }

    private void abrirAfuera(Uri u) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (ActivityNotFoundException ignorada) {
            // Ninguna app lo puede abrir: se ignora.
        }
    }

    private void pedirPermisoDeUbicacion() {
        String[] faltan = permisosQueFaltan();
        // Returns if a request is already pending or nothing is missing. The flag is cleared again
        // in onRequestPermissionsResult.
        if (pidiendoPermisos || faltan.length == 0) return;
        pidiendoPermisos = true;
        requestPermissions(faltan, PEDIDO_UBICACION);
    }

    /**
     * El usuario apretó "no volver a preguntar". Android ya no muestra nada,
     * así que solo queda mandarlo a los ajustes de la app.
     */
    private void ofrecerAjustes() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.ajustes_titulo)
                .setMessage(R.string.ajustes_texto)
                .setPositiveButton(R.string.abrir_ajustes, (d, w) ->
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()))))
                .setNegativeButton(R.string.ahora_no, null)
                .show();
    }

    // "Permitir todo el tiempo" se pide por separado y una sola vez.
    private void ofrecerTodoElTiempo() {
        // Below API 29 there is no separate background permission, so the flow goes straight to
        // the battery step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // En uno menor la restricción no existía.
            ofrecerBateria();
            return;
        }
        // Order matters here. primeraVez is only consulted, and so only marked, when the
        // permission is still missing, so a driver who already granted it does not use up the one
        // question.
        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || !Credenciales.primeraVez(this, "preguntado_todo_el_tiempo")) {
            ofrecerBateria();
            return;
        }
        // Both answers lead to the battery dialog. The negative button calls it directly, and the
        // positive path reaches it through onRequestPermissionsResult with PEDIDO_TODO_EL_TIEMPO.
        new AlertDialog.Builder(this)
                .setTitle(R.string.extra_todo_tiempo_titulo)
                .setMessage(R.string.extra_todo_tiempo_texto)
                .setPositiveButton(R.string.seguir, (d, w) ->
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                PEDIDO_TODO_EL_TIEMPO))
                .setNegativeButton(R.string.ahora_no, (d, w) -> ofrecerBateria())
                .setCancelable(false)
                .show();
    }

    // Pide, una sola vez, quedar fuera de la optimización de batería.
    private void ofrecerBateria() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The exemption check runs before primeraVez, so the one-time flag is only used up when
        // the dialog will actually be shown.
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        if (!Credenciales.primeraVez(this, "preguntado_bateria")) return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.extra_bateria_titulo)
                .setMessage(R.string.extra_bateria_texto)
                .setPositiveButton(R.string.seguir, (d, w) -> {
                    try {
                        // The package: URI names this app, so the system screen asks about this
                        // app only.
                        startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName())));
                    } catch (ActivityNotFoundException ignorada) {
                        // El equipo no tiene esa pantalla: se ignora.
                    }
                })
                .setNegativeButton(R.string.ahora_no, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] res) {
        super.onRequestPermissionsResult(code, p, res);

        // The background-location answer is not inspected. Whatever it was, the chain moves on to
        // the battery step.
        if (code == PEDIDO_TODO_EL_TIEMPO) { ofrecerBateria(); return; }
        if (code != PEDIDO_UBICACION) return;
        pidiendoPermisos = false;
        // An empty result means the request was cancelled. pidiendoPermisos is already cleared, so
        // the page can ask again.
        if (res.length == 0) return; // El pedido se interrumpió.

        boolean bloqueado = false;
        // A denied permission with no rationale left to show counts as blocked. For example, if
        // fine location is denied and shouldShowRequestPermissionRationale returns false,
        // bloqueado becomes true and the settings dialog opens.
        for (int i = 0; i < p.length; i++) {
            if (res[i] != PackageManager.PERMISSION_GRANTED
                    && !shouldShowRequestPermissionRationale(p[i])) {
                bloqueado = true;
            }
        }
        if (bloqueado) ofrecerAjustes();
        // Avisa a la página para que vuelva a revisar el estado. Solo a nuestras páginas.
        if (paginaPropia) {
            web.evaluateJavascript(
                    "document.dispatchEvent(new Event('visibilitychange'))", null);
        }
    }

    /**
     * Vuelve del selector de cuentas de Google: se pasa el nombre de la cuenta
     * elegida a la página.
     */
    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Any other request code, a cancelled chooser, missing data or a foreign page ends here
        // without touching the page.
        if (code != PEDIDO_CUENTA || result != RESULT_OK || data == null || !paginaPropia) return;
        String cuenta = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // Empty names are dropped. JSONObject.quote wraps the name in quotes and escapes
        // characters such as quotes and backslashes, so the name cannot break out of the detail
        // value.
        if (cuenta == null || cuenta.isEmpty()) return;
        // El nombre viaja como literal de JS, no pegado.
        web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('lorvilor:cuenta', {detail: "
                        + JSONObject.quote(cuenta) + "}))", null);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first, so the activity is never finished by this
        // key.
        if (web.canGoBack()) web.goBack();
        else moveTaskToBack(true); // Sin historial, la app pasa a segundo plano.
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    protected void onPause() {
        // Las cookies de la sesión se persisten antes de pausar.
        CookieManager.getInstance().flush();
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The WebView's back/forward list goes into the same bundle that onCreate later passes to
        // restoreState.
        web.saveState(out);
    }

    @Override
    protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }

    // --- El puente con la página -------------------------------------------

    /**
     * Lo único que la página puede pedirle al teléfono.
     */
    public final class Puente {

        /** Estado del envío de ubicación, tal como lo ve la página. */
        @JavascriptInterface
        public String estado() {
            // Bridge methods are called off the main thread, which is why paginaPropia is volatile
            // and UI work is posted with runOnUiThread. The checks run in order: foreign page,
            // missing fine permission, both providers off, then the service flag.
            if (!paginaPropia) return "detenido";
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) return "sin_permiso";
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps) return "gps_apagado";
            return ServicioUbicacion.enMarcha ? "compartiendo" : "detenido";
        }

        @JavascriptInterface
        public void pedirPermiso() {
            if (!paginaPropia) return;
            runOnUiThread(Principal.this::pedirPermisoDeUbicacion);
        }

        /**
         * Guarda el token y arranca el servicio de ubicación.
         * El token tiene formato conocido; se valida para no aceptar una cadena arbitraria.
         */
        @JavascriptInterface
        public void iniciar(String token) {
            // Anything other than exactly 64 lowercase hex characters is rejected before it is
            // stored. matches needs the whole string to fit, so an uppercase token or one of 65
            // characters is ignored.
            if (!paginaPropia || token == null || !token.matches("[a-f0-9]{64}")) return;
            // The token is saved on the bridge thread before the service start is posted to the
            // main thread.
            Credenciales.guardar(Principal.this, token);
            // El servicio se arranca desde el hilo principal.
            runOnUiThread(() -> {
                try {
                    startForegroundService(new Intent(Principal.this, ServicioUbicacion.class));
                    // The background and battery chain starts only after startForegroundService
                    // returns. If it throws, that chain is skipped as well.
                    ofrecerTodoElTiempo();
                } catch (RuntimeException ignorada) {
                    // Android no dejó arrancar el servicio; la página sigue funcionando.
                }
            });
        }

        /**
         * Abre el selector de cuentas de Google instaladas en el equipo.
         */
        @JavascriptInterface
        public void elegirCuenta() {
            if (!paginaPropia) return;
            runOnUiThread(() -> {
                try {
                    // Only accounts of type com.google are listed. The choice returns through
                    // onActivityResult under PEDIDO_CUENTA.
                    Intent i = AccountManager.newChooseAccountIntent(null, null,
                            new String[]{"com.google"}, null, null, null, null);
                    startActivityForResult(i, PEDIDO_CUENTA);
                } catch (ActivityNotFoundException ignorada) {
                    // Equipo sin selector de cuentas: se ignora.
                }
            });
        }

        /**
         * Fin del envío: borra el token y para el servicio.
         */
        @JavascriptInterface
        public void detener() {
            if (!paginaPropia) return;
            // The token is removed before the service is stopped. Unlike iniciar, both steps run
            // directly on the bridge thread.
            Credenciales.borrar(Principal.this);
            stopService(new Intent(Principal.this, ServicioUbicacion.class));
        }
    }
}
