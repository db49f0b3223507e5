/*
 * Checks a fixed server for a newer build, downloads and verifies the APK, then hands it to the
 * system installer. The expected order is consultar, then esMasNueva to compare the versions, then
 * descargar, then instalar. consultar only accepts download URLs under ORIGEN and a 64-character
 * lowercase hex hash, and descargar compares that hash with the SHA-256 of the bytes it wrote.
 * instalar commits a PackageInstaller session whose result broadcast goes to ResultadoInstalacion.
 * That receiver calls avisar, which reaches the single listener last registered with escuchar.
 */
package com.bradalin.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

final class Actualizador {
    /**
     * consultar rejects any advertised download URL that does not start with this prefix, so
     * downloads only come from this origin.
     */
    private static final String ORIGEN = "https://marcaapp.example/";
    static final String URL_VERSION = ORIGEN + "descargas/android/version";

    static final class Version {
        final String nombre;
        final String url;
        final long bytes;
        final String sha256;

        Version(String nombre, String url, long bytes, String sha256) {
            this.nombre = nombre;
            this.url = url;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    interface Progreso {
        void avance(int porcentaje);
    }

    interface Oyente {
        void instalacionTerminada(boolean cancelada, String mensaje);
    }

    /**
     * Held weakly so a registered activity can still be collected; avisar silently drops results
     * once it is gone. Each escuchar call replaces the previous listener, so only one is ever
     * notified.
     */
    private static WeakReference<Oyente> oyente = new WeakReference<>(null);

    static void escuchar(Oyente o) { oyente = new WeakReference<>(o); }

    /**
     * Runs the callback on the caller's thread, so listeners that touch views must switch to the
     * UI thread themselves.
     */
    static void avisar(boolean cancelada, String mensaje) {
        Oyente o = oyente.get();
        if (o != null) o.instalacionTerminada(cancelada, mensaje);
    }

    private Actualizador() {}

    /**
     * Returns null on every failure: a non-200 status, malformed JSON, a missing "url", "sha256"
     * or "version" key (getString throws), a URL outside ORIGEN, or a bad hash. "bytes" is
     * optional and becomes -1 when absent.
     */
    static Version consultar() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(URL_VERSION).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            JSONObject json = new JSONObject(leer(c.getInputStream()));
            String url = json.getString("url");
            String hash = json.getString("sha256");
            // The hash must be lowercase because descargar compares it with equals against hex(),
            // which only produces lowercase digits.
            if (!url.startsWith(ORIGEN) || !hash.matches("[0-9a-f]{64}")) return null;
            return new Version(
                json.getString("version"), url, json.optLong("bytes", -1), hash);
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Compares dot-separated parts numerically, treating missing parts as 0. For example, "1.10"
     * against "1.9" compares 10 with 9 and returns true. "1.2" against "1.2.0" ends equal and
     * returns false, so equal versions are never newer.
     */
    static boolean esMasNueva(String candidata, String actual) {
        String[] a = candidata.split("\\.");
        String[] b = actual.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? numero(a[i]) : 0;
            int y = i < b.length ? numero(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int numero(String parte) {
        // Non-digits are stripped first, so "3-beta" gives 3. An all-letter part leaves "", and
        // digits too large for an int make parseInt throw; both count as 0.
        try { return Integer.parseInt(parte.replaceAll("[^0-9]", "")); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Returns the verified file in the cache folder. It throws IOException for HTTP or network
     * errors, and SecurityException after deleting the file when the hash does not match.
     */
    static File descargar(Context contexto, Version version, Progreso progreso)
            throws IOException, SecurityException {
        File carpeta = new File(contexto.getCacheDir(), "actualizacion");
        if (!carpeta.isDirectory() && !carpeta.mkdirs()) throw new IOException("sin carpeta de descarga");
        File destino = new File(carpeta, "marcaapp-" + version.nombre + ".apk");

        HttpURLConnection c = (HttpURLConnection) new URL(version.url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            // Uses Content-Length when the server sends one and otherwise the size from the JSON.
            // If both are 0 or less, no progress is reported at all.
            long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : version.bytes;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long recibido = 0;
            int ultimo = -1;
            try (InputStream entrada = c.getInputStream();
                 OutputStream salida = new FileOutputStream(destino)) {
                byte[] bloque = new byte[64 * 1024];
                int leido;
                while ((leido = entrada.read(bloque)) != -1) {
                    salida.write(bloque, 0, leido);
                    digest.update(bloque, 0, leido);
                    recibido += leido;
                    if (total > 0) {
                        // For example, 3,276,800 bytes received of 6,553,600 gives 50. The
                        // callback fires only when the percentage changes, and values are clamped
                        // at 100 in case more bytes arrive than announced.
                        int porcentaje = (int) (recibido * 100 / total);
                        if (porcentaje != ultimo) {
                            ultimo = porcentaje;
                            progreso.avance(Math.min(porcentaje, 100));
                        }
                    }
                }
            }
            // The digest is updated with exactly the bytes written to disk, so a match proves the
            // file's contents.
            String hash = hex(digest.digest());
            if (!hash.equals(version.sha256)) {
                destino.delete();
                throw new SecurityException("sha256");
            }
            return destino;
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so that callers treat a missing algorithm as an ordinary download failure.
            throw new IOException(e);
        } finally {
            c.disconnect();
        }
    }

    // Escribe el APK en una sesion de PackageInstaller; el resultado llega a
    // ResultadoInstalacion.
    static void instalar(Context contexto, File apk) throws IOException {
        PackageInstaller instalador = contexto.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(contexto.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the session asks to install without prompting. If the system still
            // requires confirmation, the receiver gets STATUS_PENDING_USER_ACTION.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int id = instalador.createSession(params);
        try (PackageInstaller.Session sesion = instalador.openSession(id)) {
            try (InputStream entrada = new FileInputStream(apk);
                 OutputStream salida = sesion.openWrite("marcaapp.apk", 0, apk.length())) {
                byte[] bloque = new byte[64 * 1024];
                int leido;
                while ((leido = entrada.read(bloque)) != -1) salida.write(bloque, 0, leido);
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                sesion.fsync(salida);
            }
            Intent resultado = new Intent(contexto, ResultadoInstalacion.class)
                .setPackage(contexto.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id is the request code, so each session gets its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras on API 31+. commit returns at
            // once, and the result arrives later as a broadcast.
            sesion.commit(PendingIntent.getBroadcast(contexto, id, resultado, flags).getIntentSender());
        } catch (IOException e) {
            // Una sesion que no se pudo escribir se abandona, para no dejar sus datos en el sistema.
            instalador.abandonSession(id);
            throw e;
        }
    }

    private static String leer(InputStream entrada) throws IOException {
        try (InputStream origen = entrada;
             ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
            byte[] bloque = new byte[8192];
            int leido;
            while ((leido = origen.read(bloque)) != -1) salida.write(bloque, 0, leido);
            return salida.toString("UTF-8");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // "%02x" prints a negative byte as its unsigned value, so -1 becomes "ff" and every byte
        // yields exactly two lowercase digits.
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
