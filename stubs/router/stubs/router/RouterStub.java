/*
 * Stand-in for the router (a device that can't be had here): one small program on loopback that
 * serves the SSL tunnel as the app's client expects it. TLS with its certificate in router.p12,
 * the "CONNECT / HTTP/1.0" request with Basic credentials, then PPP in 4-byte packets (command,
 * version, 2-byte payload length; command 0 data, 2 request, 3 reply): LCP, PAP or MS-CHAPv2/v1
 * against its users' passwords (or their mOTP), IPCP handing out the client's address and DNS
 * (and taking the client's Nak or Reject of its own request),
 * Terminate, keepalive replies and ICMP echo replies. The gateway's two-factor page vpnmfa.cgi over
 * HTTP on the router's own tunnel address, with RFC 6238 TOTP codes checked per user. The VPN
 * matcher: UDP queries (XOR-coded, answered with the registered peer's address and port; the
 * peer's port answers the punch) and the router list over HTTP. The auto-config JSON over HTTPS
 * with Basic auth (OpenVPN and WireGuard entries, WireGuard keys made with the WireGuard library).
 * The port-knock listener: the knock port and the 1xxx/2xxx ports of the key's current TOTP, over
 * UDP and TCP, recording a complete sequence. Settings come
 * from a properties file and key=value arguments (see router.properties beside it).
 */
package stubs.router;

import com.altabex.smartvpn.ppp.MsChap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.json.JSONArray;
import org.json.JSONObject;

public class RouterStub implements Closeable {

    public final Properties settings = new Properties();
    /** What happened, in order: "connect alice", "auth-ok alice", "ipcp-up", "echo", ... */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private volatile boolean closed;
    private final List<Socket> tunnels = new CopyOnWriteArrayList<>();
    private SSLServerSocket tls;
    /** The user of the latest tunnel: the gateway's two-factor page answers for that user. */
    private volatile String tunnelUser;
    private final Map<String, String> pendingSecrets = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        for (String arg : args) {
            if (arg.contains("=")) {
                p.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                try (InputStream in = new FileInputStream(arg)) {
                    Properties file = new Properties();
                    file.load(in);
                    file.forEach(p::putIfAbsent);
                }
            }
        }
        RouterStub router = start(p);
        System.out.println("router: SSL tunnel on 127.0.0.1:" + router.tlsPort()
                + ", two-factor page on http://" + router.get("ip.local", "127.0.0.2") + ":" + router.get("http.port", "80"));
        Thread.currentThread().join();
    }

    public static RouterStub start(Properties p) throws Exception {
        RouterStub router = new RouterStub();
        router.settings.putAll(p);
        router.startTls();
        router.startGateway();
        if (p.containsKey("matcher.port")) router.startMatcher();
        if (p.containsKey("autoconfig.port")) router.startAutoConfig();
        if (p.containsKey("knock.key")) router.startKnockListener();
        return router;
    }

    public String get(String key, String fallback) {
        return settings.getProperty(key, fallback);
    }

    public int tlsPort() {
        return tls.getLocalPort();
    }

    /** Drops every tunnel at once (a reset, as when the line goes away); the router keeps listening. */
    public void dropTunnels() throws IOException {
        for (Socket s : tunnels) {
            s.setSoLinger(true, 0);
            s.close();
            tunnels.remove(s);
        }
        events.add("dropped");
    }

    /** Waits until the event has happened; false when it did not within the time. */
    public boolean await(String event, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    @Override
    public void close() {
        closed = true;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Runs accept loops on a daemon thread, each connection on its own. */
    void serve(ServerSocket server, Handler handler) {
        open.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                Socket s = server.accept();
                open.add(s);
                daemon(() -> {
                    try (s) {
                        handler.handle(s);
                    } catch (Exception e) {
                        events.add("closed " + e.getClass().getSimpleName());
                    }
                });
            }
        });
    }

    interface Handler {
        void handle(Socket s) throws Exception;
    }

    interface Loop {
        void run() throws IOException;
    }

    // ---------------------------------------------------------------- TLS

    /**
     * The router's key and certificate (PKCS12, password changeit; CN=router, IP 127.0.0.1), made
     * once with keytool. The tests' devices trust it (surefire's javax.net.ssl.trustStore).
     */
    private static final File KEYSTORE = new File("stubs/router/router.p12");

    SSLContext tlsContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void startTls() throws Exception {
        tls = (SSLServerSocket) tlsContext().getServerSocketFactory().createServerSocket(
                Integer.parseInt(get("tls.port", "0")), 10, InetAddress.getByName("127.0.0.1"));
        serve(tls, s -> new Session(s).run());
    }

    // ---------------------------------------------------------------- HTTP

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void startGateway() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(get("ip.local", "127.0.0.2"), Integer.parseInt(get("http.port", "80"))), 10);
        http.createContext("/vpnmfa.cgi", exchange -> respond(exchange, 200, twoFactor(query(exchange))));
        http.start();
        open.add(() -> http.stop(0));
    }

    /**
     * The two-factor page: act=1 asks the state, act=0 checks a code against the user's secret,
     * act=3 checks a code against a new secret, act=2 confirms and keeps that secret. The setting
     * user.NAME.2fa is off (or absent), new (on, no secret yet) or the Base32 secret.
     */
    synchronized String twoFactor(Map<String, String> q) {
        String user = tunnelUser;
        String state = settings.getProperty("user." + user + ".2fa", "off");
        String act = q.getOrDefault("act", "");
        String otp = q.getOrDefault("otp", "");
        String sec = q.getOrDefault("sec", "");
        events.add("2fa act=" + act);
        switch (act) {
            case "1":
                return state.equals("off") ? "2FA is Disable" : state.equals("new") ? "2FA Secret is needed." : "TOTP is Enable.";
            case "0":
                return totpValid(state, otp) ? event("2FA OK") : event("2FA Fail");
            case "3":
                if (!totpValid(sec, otp)) return event("Auth Fail");
                pendingSecrets.put(user, sec);
                return event("Auth OK");
            case "2":
                if (!sec.equals(pendingSecrets.get(user)) || !totpValid(sec, otp)) return event("Auth Fail");
                settings.setProperty("user." + user + ".2fa", sec);
                return event("2FA OK");
            default:
                return "<html><body>vpnmfa</body></html>";
        }
    }

    private String event(String answer) {
        events.add("2fa " + answer);
        return answer;
    }

    static boolean totpValid(String secret, String code) {
        try {
            return code.matches("\\d{6}") && TimeBasedOneTimePasswordUtil.validateCurrentNumber(secret, Integer.parseInt(code), 30000);
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- VPN matcher

    /**
     * UDP and HTTP on 127.0.0.1:matcher.port. Peers: matcher.peer.REMOTEID=ADDRESS:PORT; router
     * lists: matcher.list.LISTKEY=name|mac|net|model|online;... (online 1 or 0).
     */
    private void startMatcher() throws IOException {
        int port = Integer.parseInt(get("matcher.port", "31503"));
        DatagramSocket udp = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        open.add(udp);
        daemon(() -> {
            byte[] buf = new byte[40];
            while (!udp.isClosed()) {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                udp.receive(query);
                byte[] answer = matcherAnswer(Arrays.copyOf(query.getData(), query.getLength()));
                if (answer != null) udp.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            }
        });
        for (String key : settings.stringPropertyNames()) {
            if (!key.startsWith("matcher.peer.")) continue;
            String[] peer = settings.getProperty(key).split(":");
            DatagramSocket punch = new DatagramSocket(Integer.parseInt(peer[1]), InetAddress.getByName(peer[0]));
            open.add(punch);
            daemon(() -> {
                byte[] b = new byte[64];
                while (!punch.isClosed()) {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    punch.receive(p);
                    events.add("punch " + key.substring(13));
                    punch.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                }
            });
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
        http.createContext("/api/getlist/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String routers = path.length == 5 ? settings.getProperty("matcher.list." + path[4]) : null;
            events.add("getlist " + (path.length == 5 ? path[3] + " " + path[4] : ""));
            if (routers == null) {
                respond(exchange, 200, "('invalidkey')");
                return;
            }
            StringBuilder json = new StringBuilder("[");
            for (String r : routers.split(";")) {
                String[] f = r.split("\\|");
                if (json.length() > 1) json.append(',');
                json.append(String.format("[\"%s\",\"%s\",\"%s\",\"%s\",%s]", f[0], f[1], f[2], f[3], f[4]));
            }
            respond(exchange, 200, "(" + json + "])");
        });
        http.start();
        open.add(() -> http.stop(0));
    }

    private void daemon(Loop loop) {
        Thread t = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException ignored) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * A query is 20 bytes XOR-coded with the 20-byte key behind them: header aa65 and 2 bytes of the
     * MAC, the query type, 0001, the client id, the remote id, 00000001. Type 2 is answered with
     * the peer's IPv4 address in bytes 12-15 and its port in 16-17 (zeros for an unknown remote id).
     */
    byte[] matcherAnswer(byte[] query) {
        if (query.length != 40) return null;
        byte[] plain = new byte[20];
        for (int i = 0; i < 20; i++) plain[i] = (byte) (query[i] ^ query[20 + i]);
        if ((plain[0] & 0xFF) != 0xAA || plain[1] != 0x65 || plain[5] != 2) return null;
        String remoteId = String.format("%02x%02x%02x%02x", plain[12], plain[13], plain[14], plain[15]);
        String peer = settings.getProperty("matcher.peer." + remoteId);
        events.add("match " + remoteId + (peer == null ? " unknown" : ""));
        byte[] answer = plain.clone();
        Arrays.fill(answer, 12, 20, (byte) 0);
        if (peer != null) {
            String[] hostPort = peer.split(":");
            System.arraycopy(ip(hostPort[0]), 0, answer, 12, 4);
            answer[16] = (byte) (Integer.parseInt(hostPort[1]) >> 8);
            answer[17] = (byte) Integer.parseInt(hostPort[1]);
        }
        byte[] coded = new byte[40];
        new java.security.SecureRandom().nextBytes(coded);
        for (int i = 0; i < 20; i++) coded[i] = (byte) (answer[i] ^ coded[20 + i]);
        return coded;
    }

    // ---------------------------------------------------------------- auto-config

    /** The WireGuard keys of the auto-config: the client's pair, the router's pair and a preshared key. */
    public final KeyPair wgClient = new KeyPair(), wgServer = new KeyPair();
    public final Key wgPresharedKey = new KeyPair().getPrivateKey();

    /** HTTPS on 127.0.0.1:autoconfig.port: /cgi-bin/dray_autovpn.cgi for a user with a fixed password. */
    private void startAutoConfig() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(get("autoconfig.port", "8444"))), 10);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        https.createContext("/cgi-bin/dray_autovpn.cgi", exchange -> {
            events.add("autoconfig " + exchange.getPrincipal().getUsername());
            respond(exchange, 200, autoConfig().toString());
        }).setAuthenticator(new BasicAuthenticator("router") {
            @Override
            public boolean checkCredentials(String user, String password) {
                boolean ok = password.equals(settings.getProperty("user." + user + ".password"));
                if (!ok) events.add("autoconfig refused " + user);
                return ok;
            }
        });
        https.start();
        open.add(() -> https.stop(0));
    }

    /** {"VPN":[{"OpenVPN":{...}},{"WireGuard":{...}}]} from the ovpn.* and wg.* settings. */
    JSONObject autoConfig() {
        try {
            JSONObject ovpn = new JSONObject()
                    .put("OPV_Enable", Integer.parseInt(get("ovpn.enable", "1")))
                    .put("OPV_Cipher", get("ovpn.cipher", "AES-256-CBC"))
                    .put("OPV_Hash", get("ovpn.hash", "SHA256"))
                    .put("OPV_UDP", Integer.parseInt(get("ovpn.port", "1194")))
                    .put("OPV_CA", get("ovpn.ca", ""))
                    .put("OPV_CERT", get("ovpn.cert", ""))
                    .put("OPV_KEY", get("ovpn.key", ""));
            JSONArray more = new JSONArray();
            for (String net : get("wg.more", "").split(",", -1)) more.put(net.trim());
            JSONObject wg = new JSONObject()
                    .put("WG_Enable", Integer.parseInt(get("wg.enable", "1")))
                    .put("WG_Client_Privatekey", wgClient.getPrivateKey().toBase64())
                    .put("WG_Client_IPaddr", get("wg.address", "10.9.0.2/32"))
                    .put("WG_MSS", Integer.parseInt(get("wg.mtu", "1420")))
                    .put("WG_Server_Publickey", wgServer.getPublicKey().toBase64())
                    .put("WG_Presharedkey", wgPresharedKey.toBase64())
                    .put("WG_Allow_IP", get("wg.allowed", "192.168.1.0/24"))
                    .put("WG_More_Allow_IPs", more)
                    .put("WG_SSLHost", get("wg.host", "127.0.0.1"))
                    .put("WG_Port", get("wg.port", "51820"))
                    .put("WG_PersistentKeepalive", Integer.parseInt(get("wg.keepalive", "25")));
            return new JSONObject().put("VPN", new JSONArray()
                    .put(new JSONObject().put("OpenVPN", ovpn))
                    .put(new JSONObject().put("WireGuard", wg)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- port knocking

    private final Map<String, Closeable> knockListeners = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> knocked = new ConcurrentHashMap<>();

    /**
     * Listens on 127.0.0.1 for the sequence knock.port, 1 + the first three and 2 + the last three
     * digits of the current TOTP of knock.key (the steps beside it too), over UDP and TCP.
     */
    private void startKnockListener() {
        int port = Integer.parseInt(get("knock.port", "7000"));
        daemon(() -> {
            while (!closed) {
                Set<Integer> ports = new TreeSet<>();
                ports.add(port);
                for (int[] seq : knockSequences()) {
                    ports.add(seq[1]);
                    ports.add(seq[2]);
                }
                for (int p : ports) {
                    listen("udp", p);
                    listen("tcp", p);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    List<int[]> knockSequences() {
        List<int[]> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (long t = now - 30000; t <= now + 30000; t += 30000) {
            try {
                String code = TimeBasedOneTimePasswordUtil.generateNumberString(get("knock.key", ""), t, 30, 6);
                result.add(new int[]{Integer.parseInt(get("knock.port", "7000")),
                        Integer.parseInt("1" + code.substring(0, 3)), Integer.parseInt("2" + code.substring(3, 6))});
            } catch (Exception ignored) {
                // not a Base32 key: nothing to listen for
            }
        }
        return result;
    }

    private void listen(String protocol, int port) {
        String name = protocol + " " + port;
        if (closed || knockListeners.containsKey(name)) return;
        try {
            if (protocol.equals("udp")) {
                DatagramSocket udp = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
                knockListeners.put(name, udp);
                open.add(udp);
                daemon(() -> {
                    while (!udp.isClosed()) {
                        udp.receive(new DatagramPacket(new byte[16], 16));
                        knock(protocol, port);
                    }
                });
            } else {
                ServerSocket tcp = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
                knockListeners.put(name, tcp);
                open.add(tcp);
                daemon(() -> {
                    while (!tcp.isClosed()) {
                        tcp.accept().close();
                        knock(protocol, port);
                    }
                });
            }
        } catch (IOException e) {
            events.add("knock port busy " + name);
        }
    }

    private void knock(String protocol, int port) {
        events.add("knock " + protocol + " " + port);
        Set<Integer> seen = knocked.computeIfAbsent(protocol, k -> ConcurrentHashMap.newKeySet());
        seen.add(port);
        for (int[] seq : knockSequences()) {
            if (seen.contains(seq[0]) && seen.contains(seq[1]) && seen.contains(seq[2])) {
                events.add("knock complete " + protocol);
                seen.clear();
                return;
            }
        }
    }

    // ---------------------------------------------------------------- users

    /** The passwords a user may log in with now: the fixed one, or the mOTP of this and the last step. */
    List<String> passwordsOf(String user) {
        List<String> result = new ArrayList<>();
        String fixed = settings.getProperty("user." + user + ".password");
        if (fixed != null) result.add(fixed);
        String motp = settings.getProperty("user." + user + ".motp");
        if (motp != null) {
            String[] secretAndPin = motp.split(",");
            long step = System.currentTimeMillis() / 10000;
            for (long s = step; s >= step - 1; s--) {
                result.add(md5Hex(s + secretAndPin[0] + secretAndPin[1]).substring(0, 6));
            }
        }
        return result;
    }

    boolean knownUser(String user) {
        return settings.containsKey("user." + user + ".password") || settings.containsKey("user." + user + ".motp");
    }

    static String md5Hex(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] ip(String address) {
        try {
            return InetAddress.getByName(address).getAddress();
        } catch (IOException e) {
            throw new IllegalArgumentException(address);
        }
    }

    // ---------------------------------------------------------------- one tunnel

    class Session {
        final Socket socket;
        final OutputStream out;
        final DataInputStream in;
        String user = "";
        final String auth = get("auth", "pap");
        byte nextId = 1;
        byte lcpRequestId = -1, ipcpRequestId = -1;
        boolean lcpAckedByUs, lcpAckedByPeer, ipcpAckedByUs, ipcpAckedByPeer, authenticated, ipcpUp;
        byte[] challenge;
        final List<byte[]> lcpOptions = new ArrayList<>();
        final List<byte[]> ipcpOptions = new ArrayList<>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            tunnels.add(socket);
            this.out = socket.getOutputStream();
            this.in = new DataInputStream(socket.getInputStream());
        }

        void run() throws Exception {
            String head = readHead();
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("authorization: basic ")) {
                    String credentials = new String(Base64.getDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8);
                    user = credentials.substring(0, Math.max(0, credentials.indexOf(':')));
                }
            }
            if (!head.startsWith("CONNECT ") || !knownUser(user)) {
                write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                events.add("refused " + user);
                return;
            }
            events.add("connect " + user);
            write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            lcpOptions.add(option(0x01, new byte[]{(byte) (mru() >> 8), (byte) mru()}));
            lcpOptions.add(option(0x05, new byte[]{0x12, 0x34, 0x56, 0x78}));
            lcpOptions.add(option(0x03, authOption()));
            while (true) {
                int command, length;
                try {
                    command = in.readUnsignedByte();
                    in.readUnsignedByte();
                    length = in.readUnsignedShort();
                } catch (EOFException e) {
                    events.add("closed");
                    return;
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (command == 2) {
                    events.add("keepalive");
                    packet(3, payload);
                } else if (command == 0 && length >= 4) {
                    int protocol = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
                    if (!ppp(protocol, Arrays.copyOfRange(payload, 4, length))) return;
                }
            }
        }

        int mru() {
            return Integer.parseInt(get("mru", "1400"));
        }

        byte[] authOption() {
            switch (auth) {
                case "mschapv2": return new byte[]{(byte) 0xC2, 0x23, (byte) 0x81};
                case "mschapv1": return new byte[]{(byte) 0xC2, 0x23, (byte) 0x80};
                default: return new byte[]{(byte) 0xC0, 0x23};
            }
        }

        String readHead() throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) throw new EOFException();
                head.write(b);
            }
            return head.toString(StandardCharsets.ISO_8859_1);
        }

        /** One packet in one write, then a pause, as the client reads each read as one packet. */
        synchronized void write(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
            try {
                Thread.sleep(40);
            } catch (InterruptedException ignored) {
            }
        }

        void packet(int command, byte[] payload) throws IOException {
            byte[] p = new byte[4 + payload.length];
            p[0] = (byte) command;
            p[2] = (byte) (payload.length >> 8);
            p[3] = (byte) payload.length;
            System.arraycopy(payload, 0, p, 4, payload.length);
            write(p);
        }

        void sendPpp(int protocol, byte[] information) throws IOException {
            byte[] frame = new byte[4 + information.length];
            frame[0] = (byte) 0xFF;
            frame[1] = 0x03;
            frame[2] = (byte) (protocol >> 8);
            frame[3] = (byte) protocol;
            System.arraycopy(information, 0, frame, 4, information.length);
            packet(0, frame);
        }

        void sendControl(int protocol, int code, byte id, byte[] data) throws IOException {
            byte[] info = new byte[4 + data.length];
            info[0] = (byte) code;
            info[1] = id;
            info[2] = (byte) (info.length >> 8);
            info[3] = (byte) info.length;
            System.arraycopy(data, 0, info, 4, data.length);
            sendPpp(protocol, info);
        }

        byte[] option(int type, byte[] data) {
            byte[] o = new byte[2 + data.length];
            o[0] = (byte) type;
            o[1] = (byte) o.length;
            System.arraycopy(data, 0, o, 2, data.length);
            return o;
        }

        List<byte[]> options(byte[] data) {
            List<byte[]> list = new ArrayList<>();
            for (int i = 0; i + 2 <= data.length && (data[i + 1] & 0xFF) >= 2 && i + (data[i + 1] & 0xFF) <= data.length; i += data[i + 1] & 0xFF) {
                list.add(Arrays.copyOfRange(data, i, i + (data[i + 1] & 0xFF)));
            }
            return list;
        }

        byte[] join(List<byte[]> parts) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (byte[] p : parts) b.writeBytes(p);
            return b.toByteArray();
        }

        /** Handles one PPP frame; false ends the session. */
        boolean ppp(int protocol, byte[] info) throws Exception {
            if (protocol == 0x0021) {
                ipPacket(info);
                return true;
            }
            if (info.length < 4) return true;
            int code = info[0];
            byte id = info[1];
            int length = Math.min(((info[2] & 0xFF) << 8) | (info[3] & 0xFF), info.length);
            byte[] data = Arrays.copyOfRange(info, 4, Math.max(4, length));
            switch (protocol) {
                case 0xC021: return lcp(code, id, data);
                case 0xC023: pap(code, id, data); return true;
                case 0xC223: chap(code, id, data); return true;
                case 0x8021: ipcp(code, id, data); return true;
                // Frames of any other protocol are dropped without an answer, whereas a PPP peer
                // sends an LCP Protocol-Reject for a protocol it does not support.
                default: return true;
            }
        }

        boolean lcp(int code, byte id, byte[] data) throws Exception {
            switch (code) {
                // Every LCP Configure-Request is acked exactly as sent, whatever its options, so
                // this stub never Naks or Rejects the client's LCP options, whereas a PPP peer may
                // Nak or Reject options it cannot accept.
                case 1:
                    sendControl(0xC021, 2, id, data);
                    lcpAckedByUs = true;
                    if (lcpRequestId == -1) lcpRequestId = sendRequest(0xC021, lcpOptions);
                    break;
                case 2:
                    if (id == lcpRequestId) lcpAckedByPeer = true;
                    break;
                case 3:
                case 4:
                    if (id != lcpRequestId) break;
                    takeNakOrReject(lcpOptions, code, data);
                    events.add(code == 3 ? "lcp-nak" : "lcp-reject");
                    lcpRequestId = sendRequest(0xC021, lcpOptions);
                    break;
                case 5:
                    sendControl(0xC021, 6, id, new byte[0]);
                    events.add("terminate lcp");
                    return false;
                // An LCP Echo-Request (code 9) gets no Echo-Reply here, and unknown codes get no
                // Code-Reject, whereas a PPP peer in the Opened state answers each echo request
                // and rejects codes it does not know; this stub answers keepalives only as tunnel
                // command 2.
                default:
                    break;
            }
            if (lcpAckedByUs && lcpAckedByPeer && challenge == null && !authenticated) {
                events.add("lcp-up");
                if (!auth.equals("pap")) sendChallenge();
            }
            return true;
        }

        /** Sends a Configure-Request with our options; its identifier is returned. */
        byte sendRequest(int protocol, List<byte[]> options) throws IOException {
            byte id = nextId++;
            sendControl(protocol, 1, id, join(options));
            return id;
        }

        /** A Nak's options replace ours of the same type; a Reject's are dropped from our request. */
        void takeNakOrReject(List<byte[]> mine, int code, byte[] data) {
            for (byte[] o : options(data)) {
                mine.removeIf(m -> m[0] == o[0]);
                if (code == 3) mine.add(o);
            }
        }

        void sendChallenge() throws IOException {
            challenge = new byte[auth.equals("mschapv1") ? 8 : 16];
            new java.security.SecureRandom().nextBytes(challenge);
            byte[] name = "router".getBytes(StandardCharsets.US_ASCII);
            byte[] data = new byte[1 + challenge.length + name.length];
            data[0] = (byte) challenge.length;
            System.arraycopy(challenge, 0, data, 1, challenge.length);
            System.arraycopy(name, 0, data, 1 + challenge.length, name.length);
            sendControl(0xC223, 1, nextId++, data);
        }

        void pap(int code, byte id, byte[] data) throws IOException {
            if (code != 1) return;
            int nameLength = data[0] & 0xFF;
            String name = new String(data, 1, nameLength, StandardCharsets.UTF_8);
            String password = new String(data, 2 + nameLength, data[1 + nameLength] & 0xFF, StandardCharsets.UTF_8);
            authenticated = name.equals(user) && passwordsOf(user).contains(password);
            byte[] message = (authenticated ? "Login ok" : "Login incorrect").getBytes(StandardCharsets.US_ASCII);
            byte[] reply = new byte[1 + message.length];
            reply[0] = (byte) message.length;
            System.arraycopy(message, 0, reply, 1, message.length);
            events.add((authenticated ? "auth-ok " : "auth-fail ") + user);
            sendControl(0xC023, authenticated ? 2 : 3, id, reply);
        }

        void chap(int code, byte id, byte[] data) throws Exception {
            if (code != 2 || challenge == null || data.length < 50) return;
            byte[] value = Arrays.copyOfRange(data, 1, 50);
            String name = new String(data, 50, data.length - 50, StandardCharsets.UTF_8);
            byte[] ntResponse = Arrays.copyOfRange(value, 24, 48);
            String message = null;
            for (String password : name.equals(user) ? passwordsOf(user) : Collections.<String>emptyList()) {
                byte[] pw = password.getBytes(StandardCharsets.UTF_8);
                if (auth.equals("mschapv1")) {
                    if (Arrays.equals(ntResponse, MsChap.challengeResponse(challenge, MsChap.ntPasswordHash(pw)))) message = "Welcome";
                } else {
                    byte[] peerChallenge = Arrays.copyOfRange(value, 0, 16);
                    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                    if (Arrays.equals(ntResponse, MsChap.generateNtResponse(challenge, peerChallenge, nameBytes, pw))) {
                        message = "S=" + authenticatorResponse(pw, ntResponse, peerChallenge, nameBytes) + " M=Welcome";
                    }
                }
            }
            authenticated = message != null;
            events.add((authenticated ? "auth-ok " : "auth-fail ") + user);
            if (!authenticated) message = "E=691 R=0 V=3 M=Authentication failure";
            sendControl(0xC223, authenticated ? 3 : 4, id, message.getBytes(StandardCharsets.US_ASCII));
        }

        /** RFC 2759 GenerateAuthenticatorResponse. */
        String authenticatorResponse(byte[] password, byte[] ntResponse, byte[] peerChallenge, byte[] name) throws Exception {
            MD4Digest md4 = new MD4Digest();
            byte[] hash = MsChap.ntPasswordHash(password);
            byte[] hashHash = new byte[16];
            md4.update(hash, 0, 16);
            md4.doFinal(hashHash, 0);
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(hashHash);
            sha1.update(ntResponse);
            sha1.update("Magic server to client signing constant".getBytes(StandardCharsets.US_ASCII));
            byte[] digest = sha1.digest();
            sha1.update(peerChallenge);
            sha1.update(challenge);
            sha1.update(name);
            byte[] challengeHash = Arrays.copyOf(sha1.digest(), 8);
            sha1.update(digest);
            sha1.update(challengeHash);
            sha1.update("Pad to make it do more than one iteration".getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (byte b : sha1.digest()) hex.append(String.format("%02X", b & 0xFF));
            return hex.toString();
        }

        void ipcp(int code, byte id, byte[] data) throws IOException {
            if (!authenticated) return;
            switch (code) {
                case 1: {
                    List<byte[]> nak = new ArrayList<>(), reject = new ArrayList<>();
                    for (byte[] o : options(data)) {
                        boolean unset = o.length == 6 && o[2] == 0 && o[3] == 0 && o[4] == 0 && o[5] == 0;
                        if ((o[0] & 0xFF) == 0x03) {
                            if (unset) nak.add(option(0x03, ip(get("ip.client", "10.8.0.2"))));
                        } else if ((o[0] & 0xFF) == 0x81) {
                            if (unset) nak.add(option(0x81, ip(get("ip.dns", "10.8.0.1"))));
                        } else {
                            reject.add(o);
                        }
                    }
                    if (!reject.isEmpty()) {
                        sendControl(0x8021, 4, id, join(reject));
                    } else if (!nak.isEmpty()) {
                        sendControl(0x8021, 3, id, join(nak));
                    } else {
                        sendControl(0x8021, 2, id, data);
                        ipcpAckedByUs = true;
                    }
                    if (ipcpRequestId == -1) {
                        ipcpOptions.add(option(0x03, ip(get("ip.local", "127.0.0.2"))));
                        ipcpRequestId = sendRequest(0x8021, ipcpOptions);
                    }
                    break;
                }
                case 2:
                    if (id == ipcpRequestId) ipcpAckedByPeer = true;
                    break;
                case 3:
                case 4:
                    if (id != ipcpRequestId) break;
                    takeNakOrReject(ipcpOptions, code, data);
                    events.add(code == 3 ? "ipcp-nak" : "ipcp-reject");
                    ipcpRequestId = sendRequest(0x8021, ipcpOptions);
                    break;
                case 5:
                    sendControl(0x8021, 6, id, new byte[0]);
                    events.add("terminate ipcp");
                    return;
                default:
                    break;
            }
            if (ipcpAckedByUs && ipcpAckedByPeer && !ipcpUp) {
                ipcpUp = true;
                tunnelUser = user;
                events.add("ipcp-up " + user);
            }
        }

        /** Answers an ICMP echo request with an echo reply. */
        void ipPacket(byte[] ip) throws IOException {
            int headerLength = (ip[0] & 0x0F) * 4;
            if (ip.length < headerLength + 8 || ip[9] != 1 || ip[headerLength] != 8) return;
            byte[] reply = ip.clone();
            System.arraycopy(ip, 12, reply, 16, 4);
            System.arraycopy(ip, 16, reply, 12, 4);
            reply[headerLength] = 0;
            checksum(reply, 10, 0, headerLength);
            checksum(reply, headerLength + 2, headerLength, reply.length - headerLength);
            events.add("echo");
            sendPpp(0x0021, reply);
        }
    }

    /** Writes the Internet checksum of bytes [from, from + length) at the given offset. */
    public static void checksum(byte[] b, int at, int from, int length) {
        b[at] = 0;
        b[at + 1] = 0;
        long sum = 0;
        for (int i = from; i < from + length; i += 2) {
            sum += ((b[i] & 0xFF) << 8) | (i + 1 < from + length ? b[i + 1] & 0xFF : 0);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        b[at] = (byte) (~sum >> 8);
        b[at + 1] = (byte) ~sum;
    }
}
