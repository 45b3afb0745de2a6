// Part of the stand-ins (PosBackend, CepService, RedirectService): a minimal HTTP/1.1 server on
// 127.0.0.1, one request per connection; with a TLS context, a proxy's CONNECT is answered by
// serving the tunnelled request itself over TLS. The JDK's HttpServer is not used because it
// answers 400 to request targets with characters that the app sends unescaped, such as the
// payments JSON of "close".
package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public abstract class StubServer {
    private ServerSocket socket;
    /** The TLS context for CONNECT tunnels; null: CONNECT is refused. */
    protected SSLContext tls;

    /** Answers one request with {status, body[, content type]}; host is the target's host, else the Host header's. */
    protected abstract Object[] handle(String method, String host, String path, String query, byte[] body) throws Exception;

    /** Starts listening on 127.0.0.1 (port 0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    new Thread(() -> serve(c)).start();
                } catch (IOException e) { /* closed by stop() */ }
            }
        }, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    public void stop() {
        try { socket.close(); } catch (IOException e) { /* already closed */ }
    }

    private void serve(Socket c) {
        try (c) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String l; !(l = readLine(in)).isEmpty(); ) {
                int i = l.indexOf(':');
                if (i > 0) headers.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
            }
            if (request[0].equals("CONNECT")) {
                out.write((tls == null ? "HTTP/1.1 405 Error\r\n\r\n" : "HTTP/1.1 200 Connection established\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                if (tls == null) return;
                SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(c, request[1].replaceFirst(":\\d+$", ""), c.getPort(), false);
                tunnel.setUseClientMode(false);
                serve(tunnel);
                return;
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String target = request[1], host = headers.getOrDefault("host", "");
            if (target.toLowerCase().startsWith("http://")) {   // absolute form, as sent to a proxy
                int s = target.indexOf('/', 7);
                host = target.substring(7, s < 0 ? target.length() : s);
                target = s < 0 ? "/" : target.substring(s);
            }
            int q = target.indexOf('?');
            Object[] r;
            try {
                r = handle(request[0], host.replaceFirst(":\\d+$", "").toLowerCase(),
                        q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1), body);
            } catch (Exception e) {
                r = new Object[] {500, String.valueOf(e)};
            }
            byte[] b = String.valueOf(r[1]).getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + r[0] + (r[0].equals(200) ? " OK" : " Error")
                    + "\r\nContent-Type: " + (r.length > 2 ? r[2] : "application/json; charset=utf-8") + "\r\nContent-Length: " + b.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(b);
            out.flush();
        } catch (Exception e) { /* broken request or connection: dropped */ }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int ch; (ch = in.read()) >= 0 && ch != '\n'; ) if (ch != '\r') s.append((char) ch);
        return s.toString();
    }
}
