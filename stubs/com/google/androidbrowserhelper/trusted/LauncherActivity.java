/*
 * Stand-in for LauncherActivity of androidbrowserhelper, which the package registries here do not
 * serve. It opens its intent's data, else the default page that the manifest gives it as
 * meta-data, with ACTION_VIEW, and finishes.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

// Abre la pagina de la plataforma y se cierra.
public class LauncherActivity extends Activity {
    static final String PAGINA_POR_DEFECTO = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        Uri pagina = getIntent().getData();
        if (pagina == null) {
            try {
                pagina = Uri.parse(getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getString(PAGINA_POR_DEFECTO));
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        startActivity(new Intent(Intent.ACTION_VIEW, pagina));
        finish();
    }
}
