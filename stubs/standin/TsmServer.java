/*
 * Stand-in for the TSM server (a plain replacement, not the real service): GlobalPlatform remote
 * application management over HTTPS (globalplatform-remote-admin/1.0) on 127.0.0.1:443. A device
 * opens a session with an empty POST to the path the run gives; each reply is the next command
 * script the run gave (AE 80, then tag 22, length and command APDU for each command, then 00 00),
 * with X-Admin-Next-URI and, when the script targets an applet, X-Admin-Targeted-Application; the
 * device posts its response script (X-Admin-Script-Status, AF 80, a TLV per response APDU, 00 00)
 * to that URI; after the last script the reply is 204 (a null raw script is a 204 that still names
 * the next URI, to which the device posts an empty response script). fail(path, status) answers the next request
 * to that path with that status, or with no answer at all for -1. It keeps every device request. It writes its own HTTP (one request per
 * connection) rather than use com.sun.net.httpserver, whose header names come out as
 * "X-admin-next-uri": the device looks the admin headers up case-sensitively.
 *
 * The code fixes the TSM host names and https on port 443, so a run points those names at
 * 127.0.0.1 (the JVM's jdk.net.hosts.file property), makes a PKCS12 key store with a self-signed
 * RSA certificate for those names with the JDK's keytool (password "changeit") and names it in
 * javax.net.ssl.trustStore, which the stand-in serves from; it binds port 443, which needs root
 * (pom.xml does this for the tests).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TsmServer {

    public static final String PROTOCOL = "globalplatform-remote-admin/1.0";
    public static final String PASSWORD = "changeit";

    /** One request of the device. */
    public static final class Request {
        public final String path;
        public final String from;
        public final String scriptStatus;
        public final boolean resume;
        /** The response APDUs of the device's response script, in hex. */
        public final List<String> responses;

        Request(String path, String from, String scriptStatus, boolean resume, List<String> responses) {
            this.path = path;
            this.from = from;
            this.scriptStatus = scriptStatus;
            this.resume = resume;
            this.responses = responses;
        }
    }

    private static final class Script {
        final String targetAid;
        final byte[] body;

        Script(String targetAid, byte[] body) {
            this.targetAid = targetAid;
            this.body = body;
        }
    }

    private final String path;
    private final List<Script> scripts = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private int next;
    private final Map<String, Integer> failures = new HashMap<>();
    private ServerSocket server;

    /** @param path the path a session starts at, as the push payload's alias names it */
    public TsmServer(String path) {
        this.path = path;
    }

    /** Serves HTTPS on 127.0.0.1:443 with the certificate of the key store javax.net.ssl.trustStore names. */
    public TsmServer start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // closed by stop(), or a broken connection
                }
            }
        }, "tsm-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Adds a command script, sent to the applet it targets, or to the one the session is on for null. */
    public synchronized void addScript(String targetAid, byte[]... commands) {
        scripts.add(new Script(targetAid, script(commands)));
    }

    /** Adds a command script given as its bytes, as a TSM may encode it (e.g. long length forms); null for a 204 with a next URI. */
    public synchronized void addRawScript(String targetAid, byte[] body) {
        scripts.add(new Script(targetAid, body));
    }

    /** The next request to the path is answered with this HTTP status, or not at all for -1. */
    public synchronized void fail(String path, int status) {
        failures.put(path, status);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private void serve(Socket socket) throws IOException {
        WalletServer.HttpRequest request = new WalletServer.HttpRequest(socket);
        Map<String, String> headers = request.headers;
        byte[] body = request.body;
        String at = request.path;
        StringBuilder reply = new StringBuilder();
        byte[] script = null;
        int status;
        synchronized (this) {
            requests.add(new Request(at, headers.get("x-admin-from"), headers.get("x-admin-script-status"),
                    "true".equals(headers.get("x-admin-resume")), responses(body)));
            if (!"POST".equals(request.method) || !PROTOCOL.equals(headers.get("x-admin-protocol"))) {
                status = 400;
            } else if (failures.containsKey(at)) {
                status = failures.remove(at);
            } else if (at.equals(path) || at.equals(path + "/" + next)) {
                if (at.equals(path)) {
                    next = 0;
                }
                status = 204;
                if (next < scripts.size()) {
                    Script s = scripts.get(next++);
                    status = s.body == null ? 204 : 200;
                    script = s.body;
                    reply.append("Content-Type: application/vnd.globalplatform.card-content-mgt;version=1.0\r\n");
                    reply.append("X-Admin-Next-URI: ").append(path).append('/').append(next).append("\r\n");
                    if (s.targetAid != null) {
                        reply.append("X-Admin-Targeted-Application: ").append(s.targetAid).append("\r\n");
                    }
                }
            } else {
                status = 404;
            }
        }
        if (status == -1) {
            return;
        }
        if (status != 204) {
            reply.append("Content-Length: ").append(script == null ? 0 : script.length).append("\r\n");
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + " TSM\r\n" + reply + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (script != null) {
            out.write(script);
        }
        out.flush();
    }

    private static byte[] script(byte[][] commands) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAE);
        out.write(0x80);
        for (byte[] command : commands) {
            out.write(0x22);
            if (command.length >= 0x80) {
                out.write(command.length < 0x100 ? 0x81 : 0x82);
                if (command.length >= 0x100) {
                    out.write(command.length >> 8);
                }
            }
            out.write(command.length);
            out.write(command, 0, command.length);
        }
        out.write(0);
        out.write(0);
        return out.toByteArray();
    }

    /** The response APDUs of a response script (AF 80, TLVs with BER lengths, 00 00). */
    private static List<String> responses(byte[] body) {
        List<String> out = new ArrayList<>();
        int i = 2;
        while (i + 1 < body.length && (body[i] != 0 || body[i + 1] != 0)) {
            int length = body[i + 1] & 0xFF;
            i += 2;
            if (length > 0x80) {
                int bytes = length - 0x80;
                length = 0;
                for (int k = 0; k < bytes; k++) {
                    length = (length << 8) | (body[i++] & 0xFF);
                }
            }
            out.add(SdCard.hex(Arrays.copyOfRange(body, i, i + length)));
            i += length;
        }
        return out;
    }
}
