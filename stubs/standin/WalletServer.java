/*
 * Stand-in for the wallet server (a plain replacement, not the real service): a small HTTP/1.1
 * server on 127.0.0.1, one request per connection, that speaks the JSON protocol of com.telmerex.wallet.WalletClient, POST
 * {url}/WalletServer/<Name>. It keeps its state: phone numbers, wallet instances, the SMS codes it
 * "sends", sessions, the room keys a test or run gives it and the key files that still have to
 * reach the phone's BLE plugin (as the plugin's WRITE and DELETE operations, over ExchangeSEData).
 *
 * Use: new WalletServer(user, password).start(); point the client at url(); addRoomKey(...);
 * lastSms(number) is the text the phone would receive; setRegistered(number) makes a number
 * already registered; failNextCall(code) makes the next call fail (an HTTP status below 600,
 * otherwise a status code in the reply).
 * It writes its own HTTP rather than use com.sun.net.httpserver, whose header names come out as
 * "Set-cookie": the client looks the session cookie up as "Set-Cookie", case-sensitively.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WalletServer {

    public static final int SUCCESS = 29000;
    public static final int ALREADY_REGISTERED = 49000;
    public static final int UNKNOWN_WALLET = 49100;
    public static final int WRONG_CODE = 49200;
    public static final int UNKNOWN_APPLICATION = 49300;
    public static final int NOTHING_PENDING = 49400;
    public static final int UNKNOWN_OPERATION = 49500;

    /** One room key: its wallet application and the key file the BLE plugin stores for it. */
    public static final class RoomKey {
        public final String walletAppId;
        public final int qualifier;
        public final String roomNumber;
        public final String checkoutDate;
        /** The plugin's file name, the key a lock selects; bytes 0-3 are the BLE project number. */
        public final byte[] fileKey = new byte[16];
        public final byte[] keyRO = new byte[16];
        public final byte[] keyRW = new byte[16];
        public final byte[] keyDeriveInfo = new byte[16];
        /** The file's content, zero-padded to 16 bytes; fileSize is its length unpadded. */
        public final byte[] data;
        public final int fileSize;
        boolean associated = true;
        volatile boolean provisioned;

        RoomKey(String walletAppId, int qualifier, String roomNumber, String checkoutDate, int project, SecureRandom random) {
            this.walletAppId = walletAppId;
            this.qualifier = qualifier;
            this.roomNumber = roomNumber;
            this.checkoutDate = checkoutDate;
            random.nextBytes(fileKey);
            fileKey[0] = (byte) (project >> 24);
            fileKey[1] = (byte) (project >> 16);
            fileKey[2] = (byte) (project >> 8);
            fileKey[3] = (byte) project;
            fileKey[15] |= 1;
            random.nextBytes(keyRO);
            random.nextBytes(keyRW);
            random.nextBytes(keyDeriveInfo);
            byte[] text = ("room " + roomNumber + " until " + checkoutDate).getBytes(StandardCharsets.UTF_8);
            fileSize = text.length;
            data = Arrays.copyOf(text, (text.length + 15) / 16 * 16);
        }

        /** True once the plugin has answered this key's WRITE with success. */
        public boolean isProvisioned() {
            return provisioned;
        }

        JsonObject command(boolean write) {
            JsonObject c = new JsonObject();
            c.addProperty("operation", write ? "WRITE" : "DELETE");
            c.addProperty("filename", b64(fileKey));
            c.addProperty("walletCustomerAppId", walletAppId);
            if (write) {
                c.addProperty("qualifier", qualifier);
                c.addProperty("keyRO", b64(keyRO));
                c.addProperty("keyRW", b64(keyRW));
                c.addProperty("keyDeriveInfo", b64(keyDeriveInfo));
                c.addProperty("data", b64(data));
                c.addProperty("filesize", fileSize);
            }
            return c;
        }

        JsonObject toJson(String appStatus) {
            JsonObject app = new JsonObject();
            app.addProperty("walletAppId", walletAppId);
            app.addProperty("appStatus", appStatus);
            app.addProperty("metadataVersion", "1");
            app.addProperty("technologyName", "BLE");
            app.addProperty("seType", "BLE");
            app.addProperty("qualifier", qualifier);
            JsonArray meta = new JsonArray();
            meta.add(param("RoomNumber", roomNumber));
            meta.add(param("CheckoutDate", checkoutDate));
            JsonObject metadata = new JsonObject();
            metadata.add("meta", meta);
            app.add("metadata", metadata);
            return app;
        }

        private static JsonObject param(String name, String value) {
            JsonObject v = new JsonObject();
            v.addProperty("stringValue", value);
            JsonObject p = new JsonObject();
            p.addProperty("customParamName", name);
            p.add("value", v);
            return p;
        }
    }

    /** A plugin operation still to be sent to the phone. */
    private static final class Pending {
        final Wallet wallet;
        final RoomKey room;
        final boolean write;

        Pending(Wallet wallet, RoomKey room, boolean write) {
            this.wallet = wallet;
            this.room = room;
            this.write = write;
        }
    }

    /** What the server knows of one phone number. */
    private static final class Wallet {
        String instanceId;
        String code;
        String sms;
        boolean registered;
        String pushId;
        String cud;
        boolean syncNeeded;
        final List<RoomKey> rooms = new ArrayList<>();
        final List<RoomKey> removed = new ArrayList<>();
        final List<Pending> pending = new ArrayList<>();
    }

    private final String authorization;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Wallet> byNumber = new HashMap<>();
    private final Map<String, Wallet> byInstance = new HashMap<>();
    private final Map<String, Wallet> sessions = new HashMap<>();
    private final Map<Long, Pending> sent = new HashMap<>();
    private long nextOperationId = 1;
    private int nextProject = 1;
    private int failNext;
    private ServerSocket server;

    /** The server accepts Basic auth with this user name and password, or a session cookie. */
    public WalletServer(String userName, String password) {
        authorization = "Basic " + b64((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public WalletServer start() throws IOException {
        return start(0);
    }

    /** Listens on 127.0.0.1 at the given port, or a free one for 0. */
    public WalletServer start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException | RuntimeException e) {
                    // closed by stop(), or a broken or malformed request
                }
            }
        }, "wallet-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The base URL for WalletClient.setBaseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** Gives the number a room key; a registered phone gets its key file at its next sync. */
    public synchronized RoomKey addRoomKey(String number, String walletAppId, int qualifier, String roomNumber, String checkoutDate) {
        Wallet w = wallet(number);
        RoomKey room = new RoomKey(walletAppId, qualifier, roomNumber, checkoutDate, nextProject++, random);
        w.rooms.add(room);
        if (w.registered) {
            w.pending.add(new Pending(w, room, true));
            w.syncNeeded = true;
        }
        return room;
    }

    /** Takes a room key away; a registered phone deletes it at its next sync. */
    public synchronized void removeRoomKey(String number, String walletAppId, int qualifier) {
        Wallet w = wallet(number);
        RoomKey room = find(w, walletAppId, qualifier);
        if (room != null) {
            w.rooms.remove(room);
            if (room.associated) {
                disassociate(w, room);
            }
        }
    }

    public synchronized List<RoomKey> roomKeys(String number) {
        return new ArrayList<>(wallet(number).rooms);
    }

    /** The last SMS text sent to the number, or null. */
    public synchronized String lastSms(String number) {
        return wallet(number).sms;
    }

    /** Makes the number already registered, as by an earlier phone. */
    public synchronized void setRegistered(String number) {
        Wallet w = wallet(number);
        newInstance(w);
        w.registered = true;
    }

    public synchronized boolean isRegistered(String number) {
        return wallet(number).registered;
    }

    /** The push registration id the phone gave last, or null. */
    public synchronized String pushId(String number) {
        return wallet(number).pushId;
    }

    /** The card serial (cud) the phone registered with, or null. */
    public synchronized String cud(String number) {
        return wallet(number).cud;
    }

    /** The next call fails: an HTTP status when below 600, otherwise this status code. */
    public synchronized void failNextCall(int code) {
        failNext = code;
    }

    private void serve(Socket socket) throws IOException {
        HttpRequest received = new HttpRequest(socket);
        String path = received.path;
        Map<String, String> headers = received.headers;
        byte[] body = received.body;
        StringBuilder extra = new StringBuilder();
        byte[] out = new byte[0];
        int http;
        try {
            String name = path.substring(path.indexOf("/WalletServer/") + "/WalletServer/".length());
            String wrapper = Character.toLowerCase(name.charAt(0)) + name.substring(1);
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject(wrapper + "Request");
            JsonObject reply = new JsonObject();
            synchronized (this) {
                http = answer(headers, extra, name, request, reply);
            }
            if (http == 200) {
                JsonObject response = new JsonObject();
                response.add(wrapper + "Response", reply);
                out = response.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            http = 400;
        }
        String reason = http == 200 ? "OK" : http == 400 ? "Bad Request" : http == 401 ? "Unauthorized"
                : http == 404 ? "Not Found" : "Error";
        OutputStream os = socket.getOutputStream();
        os.write(("HTTP/1.1 " + http + " " + reason + "\r\nContent-Type: application/json\r\nContent-Length: " + out.length
                + "\r\nConnection: close\r\n" + extra + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        os.write(out);
        os.flush();
    }

    /** One HTTP request as read off a socket: method, path, headers (names in lower case) and body. */
    static final class HttpRequest {
        final String method;
        final String path;
        final Map<String, String> headers = new HashMap<>();
        final byte[] body;

        HttpRequest(Socket socket) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String[] line = readLine(in).split(" ");
            method = line[0];
            path = line[1];
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            in.readFully(body);
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1.name()).trim();
    }

    /** Fills the reply and returns the HTTP status. */
    private int answer(Map<String, String> headers, StringBuilder extra, String name, JsonObject request, JsonObject reply) {
        if (failNext != 0) {
            int code = failNext;
            failNext = 0;
            return code < 600 ? code : status(reply, code, "Failure requested by the run");
        }
        String cookie = headers.get("cookie");
        Wallet session = null;
        if (cookie != null) {
            session = sessions.get(sessionId(cookie));
            if (session == null) {
                return 401;
            }
        } else if (!authorization.equals(headers.get("authorization"))) {
            return 401;
        }
        Wallet w = session != null ? session : byInstance.get(string(request, "walletInstanceId"));
        switch (name) {
            case "InitiateWalletRegistration": {
                Wallet registering = wallet(string(request, "publicSEId"));
                if (registering.registered) {
                    return status(reply, ALREADY_REGISTERED, "Already registered");
                }
                newInstance(registering);
                registering.code = String.format("%06d", random.nextInt(1000000));
                registering.sms = "Your registration token: " + registering.code;
                if (request.has("registrationId")) {
                    registering.pushId = string(request, "registrationId");
                }
                registering.cud = string(request, "cud");
                reply.addProperty("walletInstanceId", registering.instanceId);
                return status(reply, SUCCESS, "OK");
            }
            case "RegisterWallet": {
                if (w == null) {
                    return status(reply, UNKNOWN_WALLET, "Unknown wallet instance");
                }
                if (w.registered) {
                    return status(reply, ALREADY_REGISTERED, "Already registered");
                }
                if (w.code == null || !w.code.equals(string(request, "token"))) {
                    return status(reply, WRONG_CODE, "Wrong confirmation code");
                }
                w.registered = true;
                w.code = null;
                w.pending.clear();
                w.removed.clear();
                for (RoomKey room : w.rooms) {
                    room.provisioned = false;
                    if (room.associated) {
                        w.pending.add(new Pending(w, room, true));
                        w.syncNeeded = true;
                    }
                }
                byte[] deviceId = new byte[8];
                random.nextBytes(deviceId);
                reply.addProperty("deviceId", b64(deviceId));
                return status(reply, SUCCESS, "OK");
            }
            case "ExchangeSEDataResult": {
                Pending p = sent.remove(request.get("operationId").getAsLong());
                if (p == null) {
                    return status(reply, UNKNOWN_OPERATION, "Unknown operation id");
                }
                p.wallet.pending.remove(p);
                if (p.write) {
                    p.room.provisioned = pluginSucceeded(string(request, "data"));
                }
                return status(reply, SUCCESS, "OK");
            }
            default:
                break;
        }
        if (w == null || !w.registered) {
            return status(reply, UNKNOWN_WALLET, "Unknown wallet instance");
        }
        switch (name) {
            case "NextOperation":
                if (session == null) {
                    String id = Long.toHexString(random.nextLong());
                    sessions.put(id, w);
                    extra.append("Set-Cookie: sessionId=").append(id).append("; Path=/; HttpOnly\r\n");
                }
                reply.addProperty("operation", !w.pending.isEmpty() ? "EXCHANGE_SE_DATA" : w.syncNeeded ? "SYNCHRONISE" : "NOP");
                return status(reply, SUCCESS, "OK");
            case "SynchDeviceFromWallet": {
                JsonArray apps = new JsonArray();
                for (RoomKey room : w.rooms) {
                    if (room.associated) {
                        apps.add(room.toJson("DEPLOYED"));
                    }
                }
                for (RoomKey room : w.removed) {
                    apps.add(room.toJson("REMOVED"));
                }
                w.removed.clear();
                w.syncNeeded = false;
                reply.add("walletApplications", apps);
                return status(reply, SUCCESS, "OK");
            }
            case "ExchangeSEData": {
                if (w.pending.isEmpty()) {
                    return status(reply, NOTHING_PENDING, "No secure element data pending");
                }
                Pending p = w.pending.get(0);
                long id = nextOperationId++;
                sent.put(id, p);
                reply.addProperty("operationId", id);
                reply.addProperty("data", b64(p.room.command(p.write).toString().getBytes(StandardCharsets.UTF_8)));
                return status(reply, SUCCESS, "OK");
            }
            case "UpdatePushId":
                w.pushId = string(request, "newRegistrationId");
                return status(reply, SUCCESS, "OK");
            case "UnregisterWallet":
                byInstance.remove(w.instanceId);
                sessions.values().removeIf(s -> s == w);
                w.instanceId = null;
                w.registered = false;
                w.pending.clear();
                w.removed.clear();
                w.syncNeeded = false;
                return status(reply, SUCCESS, "OK");
            case "AddAppFromWallet": {
                RoomKey room = find(w, string(request, "walletAppId"), -1);
                if (room == null) {
                    return status(reply, UNKNOWN_APPLICATION, "Unknown wallet application");
                }
                if (!room.associated) {
                    room.associated = true;
                    w.removed.remove(room);
                    w.pending.add(new Pending(w, room, true));
                    w.syncNeeded = true;
                }
                return status(reply, SUCCESS, "OK");
            }
            case "RemoveAppFromWallet": {
                RoomKey room = find(w, string(request, "walletAppId"), request.get("qualifier").getAsInt());
                if (room == null || !room.associated) {
                    return status(reply, UNKNOWN_APPLICATION, "Unknown wallet application");
                }
                disassociate(w, room);
                return status(reply, SUCCESS, "OK");
            }
            default:
                return 404;
        }
    }

    private void disassociate(Wallet w, RoomKey room) {
        room.associated = false;
        if (w.registered) {
            w.pending.removeIf(p -> p.room == room);
            if (room.provisioned) {
                w.pending.add(new Pending(w, room, false));
                room.provisioned = false;
            }
            w.removed.add(room);
            w.syncNeeded = true;
        }
    }

    /** A room of the wallet by id and qualifier (any qualifier for -1). */
    private static RoomKey find(Wallet w, String walletAppId, int qualifier) {
        for (RoomKey room : w.rooms) {
            if (room.walletAppId.equals(walletAppId) && (qualifier == -1 || room.qualifier == qualifier)) {
                return room;
            }
        }
        return null;
    }

    private void newInstance(Wallet w) {
        byInstance.remove(w.instanceId);
        w.instanceId = Long.toHexString(random.nextLong());
        byInstance.put(w.instanceId, w);
    }

    private Wallet wallet(String number) {
        return byNumber.computeIfAbsent(number.replaceAll("\\D", ""), n -> new Wallet());
    }

    /** The plugin's reply, base64 JSON, tells success with code 0. */
    private static boolean pluginSucceeded(String data) {
        try {
            JsonObject result = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8)).getAsJsonObject();
            return result.has("code") && result.get("code").getAsInt() == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int status(JsonObject reply, int code, String description) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("description", description);
        reply.add("status", status);
        return 200;
    }

    private static String sessionId(String cookie) {
        for (String part : cookie.split(";")) {
            if (part.trim().startsWith("sessionId=")) {
                return part.trim().substring("sessionId=".length());
            }
        }
        return "";
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
