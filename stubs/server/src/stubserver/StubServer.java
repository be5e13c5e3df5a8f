/*
 * Stand-in for the two servers the app talks to (its own backend and the reading SDK's cloud), run
 * on this machine. Address and signing key come from the app's setting
 * src/main/res/values/config.xml (server_base_url, sign_key); data from stubs/server/data.
 * AppBackend answers /app/..., /files/... and /stub/scan; SdkCloud answers /sdk/....
 * Run: main(), or start() from a test (idempotent within a JVM).
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static final String STARTED = "stubserver.started";
    private static final String CONFIG = "src/main/res/values/config.xml";

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server serving " + configString(projectRoot(), "server_base_url") + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM (a system property guards it across class loaders). When the
     * port is already taken, another run of this server is assumed to serve it.
     */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        try {
            File root = projectRoot();
            String baseUrl = configString(root, "server_base_url");
            String signKey = configString(root, "sign_key");
            URL url = new URL(baseUrl);
            File dataDir = new File(root, "stubs/server/data");
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 50);
            } catch (BindException e) {
                System.out.println("[stub] port " + url.getPort() + " is in use; using the server already there");
                System.setProperty(STARTED, "external");
                return;
            }
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            AppBackend.register(server, dataDir, signKey, baseUrl);
            SdkCloud.register(server, dataDir, baseUrl);
            server.start();
            System.setProperty(STARTED, baseUrl);
            System.out.println("[stub] listening at " + baseUrl);
        } catch (IOException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** The working directory, or the nearest parent holding the app's config.xml. */
    private static File projectRoot() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            if (new File(d, CONFIG).isFile()) {
                return d;
            }
        }
        return dir;
    }

    private static String configString(File root, String name) throws IOException {
        String xml = new String(Files.readAllBytes(new File(root, CONFIG).toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<string\\s+name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(xml);
        if (!m.find()) {
            throw new IOException(name + " missing in " + CONFIG);
        }
        return m.group(1).trim();
    }
}
