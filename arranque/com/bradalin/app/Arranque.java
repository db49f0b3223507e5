/*
 * The start command: runs the app in Robolectric, its host here. It resolves the launcher activity
 * that the manifest names, starts it while the update server stand-in of stubs/ publishes a version
 * newer than the installed one, and prints what the screen shows. README: mvn -q test -Dtest=Arranque
 */
package com.bradalin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bradalin.servidor.ServidorActualizacion;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Arranca la app como lo haria el lanzador del telefono.
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void arrancar() throws Exception {
        PackageManager paquetes = RuntimeEnvironment.getApplication().getPackageManager();
        String paquete = RuntimeEnvironment.getApplication().getPackageName();
        try (ServidorActualizacion servidor = new ServidorActualizacion(Files.createTempDirectory("servidor"))) {
            // Publica como APK el paquete de recursos que arma la compilacion.
            servidor.publicar(paquetes.getPackageInfo(paquete, 0).versionName + ".1",
                Files.readAllBytes(Path.of("target/recursos.apk")));
            ResolveInfo lanzador = paquetes.resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(paquete), 0);
            System.out.println("== " + lanzador.activityInfo.name);
            Activity pantalla = Robolectric.buildActivity(
                Class.forName(lanzador.activityInfo.name).asSubclass(Activity.class)).setup().get();
            // La consulta de version corre en su hilo; lo que deja para la pantalla corre al final.
            for (Thread hilo : Thread.getAllStackTraces().keySet()) {
                if (hilo.getName().equals("consulta-version")) hilo.join(20000);
            }
            shadowOf(Looper.getMainLooper()).idle();
            imprimir(pantalla.getWindow().getDecorView());
        }
    }

    // Imprime los textos visibles; los botones, entre corchetes.
    private static void imprimir(View vista) {
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView && ((TextView) vista).length() > 0) {
            String texto = ((TextView) vista).getText().toString();
            System.out.println(vista instanceof Button ? "[" + texto + "]" : texto);
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprimir(((ViewGroup) vista).getChildAt(i));
        }
    }
}
