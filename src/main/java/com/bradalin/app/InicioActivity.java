/*
 * Acts as the entry screen: it shows the brand and installed version and offers buttons to sign in
 * through LauncherActivity or open DemoActivity. On creation a background thread asks Actualizador
 * for the server version, and the update box appears only if that version is newer. Tapping update
 * may first send the user to settings for install permission, and onResume picks up the flow when
 * they return. The download runs on a worker thread that posts progress to the UI. Install results
 * come back through instalacionTerminada, because this activity registers itself with escuchar.
 */
package com.bradalin.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.io.File;

// Pantalla de entrada: permite ingresar, ver la demo y actualizar el APK.
public class InicioActivity extends Activity implements Actualizador.Oyente {
    private View caja;
    private TextView texto;
    private ProgressBar barra;
    private Button botonActualizar;

    // Version nueva hallada en el servidor, o null.
    private Actualizador.Version nueva;
    /**
     * Set when a download starts and cleared by fallo; while true, further taps on the update
     * button are ignored.
     */
    private boolean trabajando;
    /**
     * Marks a trip to the install-permission settings so that onResume continues the update only
     * once.
     */
    private boolean esperandoPermiso;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        setContentView(R.layout.activity_inicio);
        Pantalla.bordeABorde(this, findViewById(R.id.contenido), false);

        // Desde Android 9 la primera parte de la marca usa Plex; antes, negrita.
        SpannableString marca = new SpannableString("MarcaApp");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface plex = getResources().getFont(R.font.plex_semibold);
            // The span covers characters 0 to 4, the first five letters of the brand text.
            marca.setSpan(new TypefaceSpan(plex), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            marca.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView marcaView = findViewById(R.id.marca);
        marcaView.setText(marca);
        TextView version = findViewById(R.id.version);
        version.setText(getString(R.string.version, versionInstalada()));

        caja = findViewById(R.id.caja_actualizacion);
        texto = findViewById(R.id.texto_actualizacion);
        barra = findViewById(R.id.barra_actualizacion);
        botonActualizar = findViewById(R.id.boton_actualizar);

        findViewById(R.id.boton_ingresar).setOnClickListener(v ->
            startActivity(new Intent(this, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)));
        findViewById(R.id.boton_demo).setOnClickListener(v ->
            startActivity(new Intent(this, DemoActivity.class)));
        botonActualizar.setOnClickListener(v -> actualizar());

        // Registered again in onResume because another instance may have replaced the single
        // listener in the meantime.
        Actualizador.escuchar(this);
        // La consulta de version corre fuera del hilo principal.
        new Thread(() -> {
            Actualizador.Version encontrada = Actualizador.consultar();
            // A failed query or an older or equal version shows nothing.
            if (encontrada != null
                && Actualizador.esMasNueva(encontrada.nombre, versionInstalada())) {
                // Posted to the UI thread because mostrarNueva changes views.
                runOnUiThread(() -> mostrarNueva(encontrada));
            }
        }, "consulta-version").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Actualizador.escuchar(this);
        // Volver de los ajustes con el permiso ya concedido hace el resto.
        if (esperandoPermiso) {
            esperandoPermiso = false;
            // If the permission is still missing, nothing changes; the update button stays visible
            // so the user can try again.
            if (puedeInstalar()) descargarEInstalar();
        }
    }

    private void mostrarNueva(Actualizador.Version version) {
        // Nada que mostrar si la pantalla ya se esta cerrando.
        if (isFinishing()) return;
        nueva = version;
        texto.setText(getString(R.string.hay_version, version.nombre));
        botonActualizar.setText(R.string.actualizar);
        botonActualizar.setVisibility(View.VISIBLE);
        barra.setVisibility(View.GONE);
        caja.setVisibility(View.VISIBLE);
    }

    private void actualizar() {
        // Ignores taps before a newer version is known and while a download is running.
        if (nueva == null || trabajando) return;
        if (!puedeInstalar()) {
            esperandoPermiso = true;
            texto.setText(R.string.permiso_instalar);
            // Abre el ajuste que permite a esta app instalar paquetes.
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
            return;
        }
        descargarEInstalar();
    }

    private boolean puedeInstalar() {
        // Before Android 8.0 there is no per-app install permission to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getPackageManager().canRequestPackageInstalls();
    }

    private void descargarEInstalar() {
        // Captured in a local so the worker thread uses the version shown when the download
        // started.
        Actualizador.Version version = nueva;
        trabajando = true;
        botonActualizar.setVisibility(View.GONE);
        barra.setVisibility(View.VISIBLE);
        barra.setIndeterminate(false);
        barra.setProgress(0);
        texto.setText(getString(R.string.descargando, version.nombre, 0));
        new Thread(() -> {
            try {
                // The progress callback runs on the worker thread, so each percentage is posted to
                // the UI thread.
                File archivo = Actualizador.descargar(this, version, porcentaje -> runOnUiThread(() -> {
                    barra.setProgress(porcentaje);
                    texto.setText(getString(R.string.descargando, version.nombre, porcentaje));
                }));
                // A partir de aqui ya no se avanza: nada que animar.
                runOnUiThread(() -> {
                    barra.setIndeterminate(true);
                    texto.setText(getString(R.string.instalando, version.nombre));
                });
                // El resultado de la instalacion llega por ResultadoInstalacion.
                Actualizador.instalar(this, archivo);
            } catch (SecurityException e) {
                // This catch must come before the general Exception catch because
                // SecurityException is a subclass; a hash mismatch shows the verification error
                // instead of the download error.
                runOnUiThread(() -> fallo(getString(R.string.error_verificacion)));
            } catch (Exception e) {
                runOnUiThread(() -> fallo(getString(R.string.error_descarga)));
            }
        }, "descarga-version").start();
    }

    /**
     * Clears trabajando so the button works again, and offers a retry.
     */
    private void fallo(String mensaje) {
        trabajando = false;
        barra.setVisibility(View.GONE);
        texto.setText(mensaje);
        botonActualizar.setText(R.string.reintentar);
        botonActualizar.setVisibility(View.VISIBLE);
    }

    @Override
    public void instalacionTerminada(boolean cancelada, String mensaje) {
        // Llega desde ResultadoInstalacion.
        runOnUiThread(() -> {
            // A cancellation sets the update label back after fallo. Any other failure shows the
            // installer's message or status code.
            if (cancelada) {
                fallo(getString(R.string.instalacion_cancelada));
                // Tras cancelar se ofrece actualizar de nuevo.
                botonActualizar.setText(R.string.actualizar);
            } else {
                fallo(getString(R.string.error_instalacion, mensaje));
            }
        });
    }

    private String versionInstalada() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A null versionName becomes "0", so any server version with a positive part counts as
            // newer.
            return info.versionName != null ? info.versionName : "0";
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
