package com.bradalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradalin.servidor.ServidorActualizacion;
import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Pantalla de entrada y actualizacion, contra el servidor de stubs/ en marcaapp.example.
@RunWith(RobolectricTestRunner.class)
public class InicioActivityTest {
    /**
     * Arbitrary bytes; publicar computes the hash and size that the version document carries from
     * them.
     */
    private static final byte[] APK = "un apk cualquiera".getBytes();
    private static final int TAREA_NUEVA = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /**
     * Gives each test a new empty folder, so no version document leaks from one test into the
     * next.
     */
    @Rule public TemporaryFolder carpeta = new TemporaryFolder();
    private ServidorActualizacion servidor;
    private ActivityController<InicioActivity> control;
    private InicioActivity inicio;

    @Before
    public void iniciar() throws Exception {
        servidor = new ServidorActualizacion(carpeta.getRoot().toPath());
    }

    @After
    public void cerrar() {
        // Stops the HTTPS server; without this the next test's server could not bind port 443.
        servidor.close();
    }

    private void abrir() throws InterruptedException {
        control = Robolectric.buildActivity(InicioActivity.class).setup();
        inicio = control.get();
        esperar("consulta-version");
    }

    // Espera al hilo dado y corre lo que dejo en el hilo principal.
    private static void esperar(String hilo) throws InterruptedException {
        // Joining alone is not enough: the thread's results are posted to the main looper and only
        // show after idle().
        unir(hilo);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void unir(String hilo) throws InterruptedException {
        // Joins every live thread with that name, up to 20 s each; if the thread has already
        // ended, none is listed and nothing waits.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(hilo)) t.join(20000);
        }
    }

    // Corre las tareas del hilo principal una a una hasta que la caja muestre el texto dado. Asi se
    // ve "instalando" antes del resultado: el PackageInstaller de Robolectric avisa al confirmar.
    private void hastaVer(String esperado) {
        // Stops after 100 tasks so a missing text fails the assertion below instead of looping;
        // idle() would run past the intermediate text to the result.
        for (int i = 0; i < 100 && !esperado.equals(texto()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(esperado, texto());
    }

    private String texto() {
        return ((TextView) inicio.findViewById(R.id.texto_actualizacion)).getText().toString();
    }

    private Button boton() {
        return inicio.findViewById(R.id.boton_actualizar);
    }

    private void permitirInstalar() {
        shadowOf(inicio.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void muestraLaMarcaYLaVersionSinCajaSiNoHayNadaNuevo() throws Exception {
        servidor.publicar("1.0", APK);
        abrir();
        TextView marca = inicio.findViewById(R.id.marca);
        Spanned texto = (Spanned) marca.getText();
        assertEquals("MarcaApp", texto.toString());
        TypefaceSpan plex = texto.getSpans(0, texto.length(), TypefaceSpan.class)[0];
        assertEquals(0, texto.getSpanStart(plex));
        // The span covers characters 0 to 5 of "MarcaApp", that is "Marca", and not "App".
        assertEquals(5, texto.getSpanEnd(plex));
        assertNotNull(plex.getTypeface());
        assertEquals("versión 1.0", ((TextView) inicio.findViewById(R.id.version)).getText().toString());
        assertEquals(View.GONE, inicio.findViewById(R.id.caja_actualizacion).getVisibility());
    }

    @Test
    public void ingresarAbreLaPaginaPorDefectoEnTareaNueva() throws Exception {
        // Nothing is published, so the version document answers 404 and no box appears; only the
        // button is checked.
        abrir();
        inicio.findViewById(R.id.boton_ingresar).performClick();
        Intent ingreso = shadowOf(inicio).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), ingreso.getComponent().getClassName());
        assertEquals(TAREA_NUEVA, ingreso.getFlags() & TAREA_NUEVA);
        LauncherActivity lanzador = Robolectric.buildActivity(LauncherActivity.class, ingreso).setup().get();
        Intent pagina = shadowOf(lanzador).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pagina.getAction());
        // The default page comes from LauncherActivity's meta-data, since the ingreso intent
        // carries no data.
        assertEquals(Uri.parse("https://marcaapp.example/"), pagina.getData());
        assertTrue(lanzador.isFinishing());
    }

    @Test
    public void unaVersionNuevaMuestraLaCaja() throws Exception {
        servidor.publicar("1.1", APK);
        abrir();
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.caja_actualizacion).getVisibility());
        assertEquals("Hay una versión nueva: 1.1", texto());
        assertEquals(View.VISIBLE, boton().getVisibility());
        assertEquals("Actualizar", boton().getText().toString());
    }

    @Test
    public void sinPermisoLoPideYDescargaAlVolverConEl() throws Exception {
        servidor.publicar("1.1", APK);
        abrir();
        // Permission is withdrawn only after abrir(), so the query has already shown the box and
        // button.
        shadowOf(inicio.getPackageManager()).setCanRequestPackageInstalls(false);
        boton().performClick();
        assertEquals(inicio.getString(R.string.permiso_instalar), texto());
        Intent ajustes = shadowOf(inicio).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:com.bradalin.app", ajustes.getDataString());
        // Sin el permiso, volver no cambia nada.
        control.pause().resume();
        assertEquals(inicio.getString(R.string.permiso_instalar), texto());
        assertEquals(View.VISIBLE, boton().getVisibility());

        // The click comes before permission is granted; the resume that follows starts the
        // download at 0 %.
        boton().performClick();
        permitirInstalar();
        control.pause().resume();
        assertEquals("Descargando 1.1… 0 %", texto());
        // Joined so the download thread ends before @After closes the server.
        unir("descarga-version");
    }

    @Test
    public void descargaVerificaYEntregaAlInstalador() throws Exception {
        servidor.publicar("1.1", APK);
        abrir();
        permitirInstalar();
        boton().performClick();
        unir("descarga-version");
        hastaVer("Instalando 1.1…");
        assertTrue(((ProgressBar) inicio.findViewById(R.id.barra_actualizacion)).isIndeterminate());
        assertEquals(View.GONE, boton().getVisibility());
        // Exactly one PackageInstaller session shows that the verified file went to the installer
        // once.
        assertEquals(1, inicio.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void unaDescargaAlteradaOFaltanteOfreceReintentar() throws Exception {
        Path publicado = servidor.publicar("1.1", APK);
        abrir();
        permitirInstalar();
        // Overwritten after abrir(), so the document already read still holds the old hash and the
        // download fails verification.
        Files.write(publicado, "otro contenido".getBytes());
        boton().performClick();
        esperar("descarga-version");
        assertEquals(inicio.getString(R.string.error_verificacion), texto());
        assertEquals("Reintentar", boton().getText().toString());
        // A file that fails verification must not stay in the cache.
        assertFalse(new File(inicio.getCacheDir(), "actualizacion/marcaapp-1.1.apk").exists());

        // With the file gone the server answers 404, which must give the download error, not the
        // verification one.
        Files.delete(publicado);
        boton().performClick();
        esperar("descarga-version");
        assertEquals(inicio.getString(R.string.error_descarga), texto());
        assertEquals(View.VISIBLE, boton().getVisibility());
    }

    @Test
    public void elResultadoDeLaInstalacionLlegaALaPantalla() throws Exception {
        servidor.publicar("1.1", APK);
        abrir();
        // STATUS_SUCCESS leaves the box text as the query set it.
        recibir(estado(PackageInstaller.STATUS_SUCCESS));
        assertEquals("Hay una versión nueva: 1.1", texto());

        Intent confirmacion = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        recibir(estado(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmacion));
        // The confirmation intent from the extra is started from the application context, hence
        // the NEW_TASK flag.
        Intent iniciada = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirmacion.getAction(), iniciada.getAction());
        assertTrue((iniciada.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        recibir(estado(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals(inicio.getString(R.string.instalacion_cancelada), texto());
        assertEquals("Actualizar", boton().getText().toString());

        recibir(estado(PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sin espacio"));
        assertEquals("No se pudo instalar: sin espacio", texto());
        recibir(estado(PackageInstaller.STATUS_FAILURE_INVALID));
        // Without EXTRA_STATUS_MESSAGE the text falls back to the status code;
        // STATUS_FAILURE_INVALID is 4.
        assertEquals("No se pudo instalar: código 4", texto());
        assertEquals("Reintentar", boton().getText().toString());
    }

    private Intent estado(int estado) {
        // Explicit intent to the receiver component, with the status extra that the installer's
        // result intent carries.
        return new Intent(inicio, ResultadoInstalacion.class).putExtra(PackageInstaller.EXTRA_STATUS, estado);
    }

    private void recibir(Intent resultado) {
        inicio.sendBroadcast(resultado);
        // The broadcast is only delivered, and what the receiver posts only runs, when the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void esMasNuevaComparaPorPartesNumericas() {
        // Parts compare as numbers: 10 > 9, though "1.10" sorts before "1.9" as a string.
        assertTrue(Actualizador.esMasNueva("1.10", "1.9"));
        // An extra ".0" does not make "1.2.0" older, so "1.2" is not newer.
        assertFalse(Actualizador.esMasNueva("1.2", "1.2.0"));
        // Only the numeric lead of "3-beta" counts: 3 beats 2.9 but does not beat 3.
        assertTrue(Actualizador.esMasNueva("3-beta", "2.9"));
        assertFalse(Actualizador.esMasNueva("3-beta", "3"));
    }

    @Test
    public void consultarRechazaDocumentosDudosos() throws Exception {
        Path documento = carpeta.getRoot().toPath().resolve(ServidorActualizacion.DESCARGAS + "version");
        servidor.publicar("1.1", APK);
        String bueno = Files.readString(documento);
        assertEquals("1.1", Actualizador.consultar().nombre);
        // Pulls the hexadecimal hash out of the document so the bad cases can alter it.
        String hash = bueno.replaceAll(".*\"sha256\": \"(\\w+)\".*", "$1");
        // Each bad document changes one thing: the URL host, the hash's case, the hash length (63
        // characters), the key name, or the JSON syntax.
        for (String malo : new String[] {
            bueno.replace("https://marcaapp.example/", "https://otro.example/"),
            bueno.replace(hash, hash.toUpperCase()),
            bueno.replace(hash, hash.substring(1)),
            bueno.replace("\"version\"", "\"nombre\""),
            "no es json"}) {
            Files.writeString(documento, malo);
            assertNull(malo, Actualizador.consultar());
        }
        // A missing document answers 404, which must also make consultar() return null.
        Files.delete(documento);
        assertNull(Actualizador.consultar());
    }
}
