// Stand-in for the redirect service (https://redirect-service.example/dns/<name>), which tells the
// app the URL of a server given by a short name. The app keeps its host name: the JVM's
// https.proxyHost/https.proxyPort point at this stand-in, which answers CONNECT by serving TLS
// itself with the certificate of stubs/redirect-service.p12, a store that the JVM also trusts
// through javax.net.ssl.trustStore. /dns/<name> answers a page whose meta refresh carries the URL
// that the seed file's "redirects" table gives the name, and a page without one for an unknown
// name. It forwards nothing and makes no outbound connection.
package stubs;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class RedirectService extends StubServer {
    public static final String KEY_STORE = "stubs/redirect-service.p12", KEY_STORE_PASSWORD = "stand-in";
    final JSONObject names;

    public RedirectService(String seedFile) throws Exception {
        names = new JSONObject(Files.readString(Path.of(seedFile))).getJSONObject("redirects");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, KEY_STORE_PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now: under Robolectric, a provider put first later for the
        // app (Conscrypt) would fail their set-up.
        tls.createSSLEngine();
    }

    @Override
    protected Object[] handle(String method, String host, String path, String query, byte[] body) throws Exception {
        if (!host.equals("redirect-service.example")) return new Object[] {403, "host not served", "text/plain"};
        if (!method.equals("GET") || !path.matches("/dns/[^/]+")) return new Object[] {404, "not found", "text/plain"};
        String url = names.optString(path.substring(5), null);
        return new Object[] {200, "<html><head>" + (url == null ? "" : "<meta http-equiv=\"refresh\" content=\"0; url=" + url + "\">")
                + "</head><body>" + (url == null ? "No server has this name." : url) + "</body></html>", "text/html; charset=utf-8"};
    }
}
