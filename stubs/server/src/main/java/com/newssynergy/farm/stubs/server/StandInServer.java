/*
 * Stand-in for the app's content server (and, as later endpoints are added, the other servers the
 * app talks to). It replaces the remote service that serves an app's settings and
 * category/subcategory structure, the article feeds with their media, the feature page and the
 * article templates, and the CCPA configuration and GeoIP services. It serves HTTPS (and optionally plain HTTP) on this machine with the JDK's
 * built-in server; answers come from data files under src/main/resources/data (see Routes).
 *
 * In process: StandInServer.start(httpsPort, httpPort) (0 picks a free port, -1 leaves HTTP off),
 * then httpsPort()/httpPort() and stop(). Standalone: main [httpsPort [httpPort]], default 443 80.
 * Its certificate (tls/server.p12, made by make-keys.sh) covers content.farm.test, *.farm.test,
 * update-api.example, id.piano.io, api.piano.io, localhost and 127.0.0.1; clients trust it through
 * tls/truststore.p12 (password "farmtest"). The paywall stand-ins admit no reader until a test
 * calls entitle.
 */
package com.newssynergy.farm.stubs.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer implements AutoCloseable {

    static final String KEYSTORE = "/tls/server.p12";
    static final char[] PASSWORD = "farmtest".toCharArray();

    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Subscriptions subscriptions;

    private StandInServer(HttpsServer https, HttpServer http, ExecutorService executor, Subscriptions subscriptions) {
        this.https = https;
        this.http = http;
        this.executor = executor;
        this.subscriptions = subscriptions;
    }

    /**
     * Starts serving on the loopback address. A port of 0 picks a free one; an HTTP port of -1
     * serves HTTPS only.
     */
    public static StandInServer start(int httpsPort, int httpPort) throws IOException {
        final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        final Subscriptions subscriptions = new Subscriptions();
        final Routes routes = new Routes(subscriptions);
        final InetAddress loopback = InetAddress.getLoopbackAddress();

        final HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", routes);
        https.setExecutor(executor);

        HttpServer http = null;
        if (httpPort >= 0) {
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            http.createContext("/", routes);
            http.setExecutor(executor);
        }

        https.start();
        if (http != null) {
            http.start();
        }
        return new StandInServer(https, http, executor, subscriptions);
    }

    /**
     * Makes a known reader of the paywall stand-ins (its sign-in name in their data files) a
     * subscriber of the product (an MG2 entitlement code, a Piano resource id, a Recurly plan)
     * while this server runs. Only tests call this.
     */
    public void entitle(String reader, String product) {
        subscriptions.add(reader, product);
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /**
     * -1 when started without HTTP.
     */
    public int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
        if (http != null) {
            http.stop(0);
        }
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(KEYSTORE)) {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to load " + KEYSTORE, e);
        }
    }

    public static void main(String[] args) throws IOException {
        final int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        final int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        final StandInServer server = start(httpsPort, httpPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server on https port " + server.httpsPort() + ", http port " + server.httpPort());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }
}
