/*
 * Shows a demo page bundled in the assets inside a full-screen WebView with network loads blocked.
 * Every navigation goes through abrir, which keeps file links inside the view and handles the
 * app's own scheme. That scheme can open LauncherActivity on a fresh task or close the screen, and
 * any other link is ignored. WebView state is saved and restored across recreation, and the view
 * is destroyed with the activity.
 */
package com.bradalin.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

// Carga una demo empaquetada en assets, sin acceso a la red.
public class DemoActivity extends Activity {
    private WebView web;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.WHITE);
        raiz.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(raiz);
        Pantalla.bordeABorde(this, raiz, true);

        WebSettings ajustes = web.getSettings();
        // Solo se carga esta demo local; cualquier enlace externo queda bloqueado.
        ajustes.setJavaScriptEnabled(true);
        // Blocks network loads even when the bundled page refers to remote resources.
        ajustes.setBlockNetworkLoads(true);
        ajustes.setAllowContentAccess(false);
        ajustes.setAllowFileAccess(false);
        ajustes.setSupportZoom(false);
        ajustes.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView vista, WebResourceRequest pedido) {
                // Returning true stops the WebView from loading the URL itself.
                return abrir(pedido.getUrl());
            }
        });
        // After recreation the saved history and page are restored instead of reloading the start
        // page.
        if (estado != null) {
            web.restoreState(estado);
        } else {
            web.loadUrl("file:///android_asset/demo/index.html");
        }
    }

    // Los enlaces file se cargan en la vista, los del esquema propio se
    // atienden aqui y el resto se ignora.
    private boolean abrir(Uri url) {
        if (url == null) return true;
        if ("file".equals(url.getScheme())) return false;
        if (!"bradalin".equals(url.getScheme())) return true;
        // A link without a host becomes "" and falls to the default branch, so it is ignored.
        switch (url.getHost() == null ? "" : url.getHost()) {
            case "ingresar":
                // Clearing the task means Back cannot return to the demo after signing in.
                startActivity(new Intent(this, LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
            case "salir":
                finish();
                break;
            case "suscribirse":
                // Starts LauncherActivity with a VIEW intent whose data is a fixed page, so the
                // launcher opens that page rather than its default.
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://marcaapp.example/plataforma"), this, LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle estado) {
        super.onSaveInstanceState(estado);
        web.saveState(estado);
    }

    @Override
    protected void onDestroy() {
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
