/*
 * Lays an activity's window edge to edge: the status and navigation bars turn transparent and
 * the content draws behind them, while the given view is padded by the system bars so nothing
 * lies under them. With barrasClaras the bars ask for dark icons, for light content.
 */
package com.bradalin.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

// Pantalla de borde a borde, con el contenido apartado de las barras del sistema.
final class Pantalla {
    private Pantalla() {}

    @SuppressWarnings("deprecation")
    static void bordeABorde(Activity actividad, View vista, boolean barrasClaras) {
        Window ventana = actividad.getWindow();
        ventana.setStatusBarColor(Color.TRANSPARENT);
        ventana.setNavigationBarColor(Color.TRANSPARENT);
        int banderas = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Iconos oscuros sobre barras claras; la barra de navegacion los admite desde Android 8.
        if (barrasClaras) {
            banderas |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                banderas |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        ventana.getDecorView().setSystemUiVisibility(banderas);
        // El relleno propio de la vista se suma al de las barras.
        int izquierda = vista.getPaddingLeft();
        int arriba = vista.getPaddingTop();
        int derecha = vista.getPaddingRight();
        int abajo = vista.getPaddingBottom();
        vista.setOnApplyWindowInsetsListener((v, margenes) -> {
            v.setPadding(izquierda + margenes.getSystemWindowInsetLeft(),
                arriba + margenes.getSystemWindowInsetTop(),
                derecha + margenes.getSystemWindowInsetRight(),
                abajo + margenes.getSystemWindowInsetBottom());
            return margenes;
        });
        vista.requestApplyInsets();
    }
}
