/*
 * Drives DemoActivity in Robolectric: the @Before method builds a fresh activity, web() reaches
 * its WebView, and abrir(enlace) feeds one link to the WebViewClient that the view holds, as the
 * view would before loading it. What the client does is then read back from the shadows: the next
 * started intent, whether the activity is finishing, or what the view loaded. Each test, other
 * than the first, works on the activity from @Before, so control and demo must be set before web()
 * or abrir(enlace) are called.
 */
package com.bradalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// La demo empaquetada y sus enlaces, por el WebViewClient que DemoActivity le da a su vista.
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
    private static final String PORTADA = "file:///android_asset/demo/index.html";
    /**
     * Both flags must be set; the tests mask getFlags() with this value, so other flags on the
     * intent do not matter.
     */
    private static final int TAREA_NUEVA = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    private ActivityController<DemoActivity> control;
    private DemoActivity demo;

    @Before
    public void abrir() {
        control = Robolectric.buildActivity(DemoActivity.class).setup();
        demo = control.get();
    }

    private WebView web() {
        // Assumes the layout content frame, then one root ViewGroup, then the WebView as that
        // root's first child; a different layout makes this cast fail.
        ViewGroup raiz = (ViewGroup) ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) raiz.getChildAt(0);
    }

    // Pasa el enlace por el cliente de la vista; true si la vista no lo carga.
    private boolean abrir(String enlace) {
        // Every method of the proxy returns the parsed link, which is what getUrl() answers for
        // the client.
        WebResourceRequest pedido = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (p, metodo, args) -> Uri.parse(enlace));
        // A true result means the client took the link and the view will not load it; false lets
        // the view load it.
        return shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), pedido);
    }

    private Intent iniciada() {
        // Pops the next recorded intent, or null if none is left, so each call consumes one start.
        return shadowOf(demo).getNextStartedActivity();
    }

    @Test
    public void elBotonDemoAbreLaPaginaEmpaquetada() throws Exception {
        InicioActivity inicio = Robolectric.setupActivity(InicioActivity.class);
        inicio.findViewById(R.id.boton_demo).performClick();
        Intent pedido = shadowOf(inicio).getNextStartedActivity();
        assertEquals(DemoActivity.class.getName(), pedido.getComponent().getClassName());
        // Replaces the activity from @Before with one built from the recorded intent, so web() now
        // reads this one.
        demo = Robolectric.buildActivity(DemoActivity.class, pedido).setup().get();
        assertEquals(PORTADA, shadowOf(web()).getLastLoadedUrl());
        try (InputStream pagina = demo.getAssets().open("demo/index.html")) {
            String html = new String(pagina.readAllBytes(), StandardCharsets.UTF_8);
            for (String enlace : new String[] {"ingresar", "suscribirse", "salir"}) {
                assertTrue(enlace, html.contains("href=\"bradalin://" + enlace + "\""));
            }
        }
    }

    @Test
    public void losEnlacesPropiosIngresanSeSuscribenOSalen() {
        assertTrue(abrir("bradalin://ingresar"));
        Intent ingreso = iniciada();
        assertEquals(LauncherActivity.class.getName(), ingreso.getComponent().getClassName());
        assertEquals(TAREA_NUEVA, ingreso.getFlags() & TAREA_NUEVA);
        // No data, so LauncherActivity falls back to the default page in its manifest meta-data.
        assertNull(ingreso.getData());

        assertTrue(abrir("bradalin://suscribirse"));
        Intent suscripcion = iniciada();
        assertEquals(LauncherActivity.class.getName(), suscripcion.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, suscripcion.getAction());
        assertEquals(TAREA_NUEVA, suscripcion.getFlags() & TAREA_NUEVA);
        // Building LauncherActivity runs its onCreate, which opens the intent's data with
        // ACTION_VIEW; that data must be the platform page.
        LauncherActivity lanzador = Robolectric.buildActivity(LauncherActivity.class, suscripcion).setup().get();
        assertEquals(Uri.parse("https://marcaapp.example/plataforma"),
            shadowOf(lanzador).getNextStartedActivity().getData());

        assertFalse(demo.isFinishing());
        assertTrue(abrir("bradalin://salir"));
        assertTrue(demo.isFinishing());
    }

    @Test
    public void otrosEnlacesSeCarganEnLaVistaOSeIgnoran() {
        // Another packaged asset is left to the view (false); the loop's links are all swallowed
        // (true) without starting anything.
        assertFalse(abrir("file:///android_asset/demo/otra.html"));
        // "bradalin:ingresar" has no "//", so it parses as an opaque URI and does not count as the
        // ingresar link.
        for (String enlace : new String[] {"https://marcaapp.example/", "bradalin://otro", "bradalin:ingresar"}) {
            assertTrue(enlace, abrir(enlace));
        }
        assertNull(iniciada());
        assertFalse(demo.isFinishing());
    }

    @Test
    public void laPaginaSobreviveALaRecreacion() {
        // La vista de Robolectric guarda en su estado el historial que se le empuja.
        shadowOf(web()).pushEntryToHistory("file:///android_asset/demo/otra.html");
        // recreate() destroys the activity and builds a new one from its saved state, so demo must
        // be read again.
        control.recreate();
        demo = control.get();
        assertEquals("file:///android_asset/demo/otra.html", web().getUrl());
    }
}
