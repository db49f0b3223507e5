/*
 * Stand-in for the update server at https://marcaapp.example/, which can't be had here. It serves
 * the files of a folder over HTTPS on 127.0.0.1:443 (a missing file answers 404) with the
 * certificate in the JVM's javax.net.ssl.keyStore. publicar puts an APK in that folder under a
 * version name and writes the version document for it, its sha256 and bytes computed from the file.
 */
package com.bradalin.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.net.ssl.SSLContext;

// Sirve las descargas de la app desde una carpeta.
public final class ServidorActualizacion implements AutoCloseable {
    public static final String DESCARGAS = "descargas/android/";
    private final Path carpeta;
    private final HttpsServer servidor;

    public ServidorActualizacion(Path carpeta) throws IOException, GeneralSecurityException {
        this.carpeta = carpeta.toAbsolutePath().normalize();
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        servidor.createContext("/", this::responder);
        servidor.start();
    }

    private void responder(HttpExchange pedido) throws IOException {
        Path archivo = carpeta.resolve(pedido.getRequestURI().getPath().substring(1)).normalize();
        if (!archivo.startsWith(carpeta) || !Files.isRegularFile(archivo)) {
            pedido.sendResponseHeaders(404, -1);
        } else {
            pedido.sendResponseHeaders(200, Files.size(archivo));
            try (OutputStream salida = pedido.getResponseBody()) {
                Files.copy(archivo, salida);
            }
        }
        pedido.close();
    }

    // Publica el APK como la version dada y devuelve el archivo que sirve.
    public Path publicar(String version, byte[] apk) throws IOException, GeneralSecurityException {
        Path destino = carpeta.resolve(DESCARGAS + "marcaapp-" + version + ".apk");
        Files.createDirectories(destino.getParent());
        Files.write(destino, apk);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b));
        Files.writeString(carpeta.resolve(DESCARGAS + "version"), String.format(
            "{\"version\": \"%s\", \"url\": \"https://marcaapp.example/%s\", \"sha256\": \"%s\", \"bytes\": %d}",
            version, carpeta.relativize(destino), hash, apk.length));
        return destino;
    }

    @Override
    public void close() {
        servidor.stop(0);
    }
}
