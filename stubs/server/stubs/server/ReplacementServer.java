// Replacement of the app's backend (not the real server): an in-memory HTTPS + WebSocket server on 127.0.0.1:443
// for tests and runs. The JVM maps the app's hosts to 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts); start() makes a
// self-signed certificate for those hosts and makes the JVM trust it, so the app's unmodified HttpURLConnection and
// OkHttpClient reach it. Start it from the test (in-process), so the app code and the test share this instance.
package stubs.server;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class ReplacementServer {

    /** Where the running server is kept for a later Robolectric sandbox (another class loader), which replaces it. */
    private static final String RUNNING = "stubs.server.running";
    private static ReplacementServer instance;

    private final Store store = new Store();
    private final MockWebServer web = new MockWebServer();

    /** Starts the server once (later calls return the same instance). */
    public static synchronized ReplacementServer start() {
        if (instance == null) {
            try {
                instance = new ReplacementServer();
                instance.open();
            } catch (Exception e) {
                instance = null;
                throw new IllegalStateException("replacement server did not start", e);
            }
        }
        instance.web.setDispatcher(new Api(instance.store));
        return instance;
    }

    /** For tests: the server stops answering (each connection is dropped) until the next start(). */
    public void stop() {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
    }

    private void open() throws Exception {
        HeldCertificate.Builder certificate = new HeldCertificate.Builder().commonName("replacement server");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
            if (line.trim().startsWith("#")) continue;
            String[] fields = line.trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) certificate.addSubjectAlternativeName(fields[i]);
        }
        HeldCertificate held = certificate.addSubjectAlternativeName("localhost").build();

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("replacement-server", held.certificate());
        File file = File.createTempFile("replacement-server", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(held.certificate()).build().sslSocketFactory());

        Object running = System.getProperties().get(RUNNING);
        if (running instanceof Closeable) ((Closeable) running).close();
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
        web.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        web.start(InetAddress.getByName("127.0.0.1"), 443);
        System.getProperties().put(RUNNING, web);
    }

    /** Forgets every account, message, action and file (ids start again at 1). */
    public void reset() {
        store.clear();
    }

    /** Gold is a purchase: every member is not gold unless a test says otherwise here. */
    public void setGold(String iduser, boolean gold) {
        synchronized (store) {
            store.accounts.get(iduser).gold = gold;
        }
    }

    /** An account blocked by the site: its login answers 100 and its counters' level is 100. */
    public void setBlocked(String iduser, boolean blocked) {
        synchronized (store) {
            store.accounts.get(iduser).blocked = blocked;
        }
    }

    /**
     * Seeds an account as registration would store it; returns its iduser (ids are given in order from 1, and
     * account 1 is the administrator). gender "1" woman, "2" man; birthday "dd-MM-yyyy"; livingin a country code.
     */
    public String addAccount(String username, String password, String email, String gender, String birthday,
            String livingin, String province, String city) {
        return store.addAccount(username, password, email, birthday, province, city, "0",
                "Texte de présentation de " + username, "Texte sur la personne recherchée", livingin, "0",
                gender).iduser;
    }

    /** The session token (uid) of an account, as its login answers it. */
    public String uid(String iduser) {
        synchronized (store) {
            return store.accounts.get(iduser).uid;
        }
    }

    /** Stores a file served back at that path, e.g. "/users/thumbs/2.jpg" or "/users/profileswaiting/2.jpg". */
    public void putFile(String path, byte[] bytes) {
        synchronized (store) {
            store.files.put(path, bytes);
        }
    }

    /** A stored file, or null. */
    public byte[] file(String path) {
        synchronized (store) {
            return store.files.get(path);
        }
    }

    /** The page a member's socket reported last, or null. */
    public String page(String iduser) {
        synchronized (store) {
            return store.pages.get(iduser);
        }
    }

    /** Whether a member has an open socket. */
    public boolean online(String iduser) {
        return store.online(iduser);
    }
}
