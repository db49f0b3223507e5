/*
 * Handles the status broadcast from the PackageInstaller session committed in
 * Actualizador.instalar. If the system needs confirmation, it launches the confirmation screen the
 * system supplied. Success is silent, an aborted session is reported as a cancellation, and every
 * other status is reported through Actualizador.avisar as an error with the installer's message or
 * the status code.
 */
package com.bradalin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

// Recibe el estado de la sesion de PackageInstaller abierta en
// Actualizador.instalar.
public class ResultadoInstalacion extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexto, Intent datos) {
        // A missing status extra defaults to STATUS_FAILURE and is reported through the default
        // branch.
        int estado = datos.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        switch (estado) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // Abre la confirmacion que pide el sistema.
                Intent confirmacion;
                // From API 33 the typed overload is used; older versions use the untyped call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    confirmacion = datos.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    confirmacion = datos.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                if (confirmacion != null) {
                    // NEW_TASK is needed because the activity is started from a receiver context
                    // rather than from an activity.
                    confirmacion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contexto.startActivity(confirmacion);
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
                // Nada que avisar.
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // No message is passed; for a cancellation the listener shows its own text.
                Actualizador.avisar(true, null);
                break;
            default:
                // Cualquier otro estado se anuncia como error.
                String motivo = datos.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // Without a status message the error reads "código" followed by the numeric
                // status.
                Actualizador.avisar(false, motivo != null ? motivo : "código " + estado);
        }
    }
}
