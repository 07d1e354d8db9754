package ar.com.lorvilor.food.repartidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Principal as the launcher opens it, with the WebView's part of a page start and the page's bridge. */
final class Panel {

    static final String INICIO = "https://lorvilor.com.ar/panel/reparto";

    final Application app = RuntimeEnvironment.getApplication();
    final Intent lanzar = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    final ActivityController<Principal> control = Robolectric.buildActivity(Principal.class, lanzar).setup();
    final Principal principal = control.get();
    final WebView web = (WebView) ((ViewGroup) principal.findViewById(android.R.id.content)).getChildAt(0);
    final Principal.Puente puente = (Principal.Puente) shadowOf(web).getJavascriptInterface("MegaFoodRepartidor");

    /** The WebView starts loading url, as it does for the panel's own address and for every link. */
    Panel pagina(String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        return this;
    }
}
