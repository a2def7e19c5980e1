// Stand-in for the provisioning server, a sign-in and expiry service that can't be had here, and
// for the VPN servers it lists. It serves HTTPS on loopback with the PKCS12 key store that the
// system property stub.keystore names (password changeit), a TLS echo endpoint (reached through
// TcpProxy) and a plain TCP echo endpoint (reached directly). Its validity is always in the past:
// only a test's own call to setValidUntil gives a later one.
package provisioning;

import com.mirelin.Provisioning.PacktUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ProvisioningServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final HttpsServer https;
    private final ServerSocket tlsEndpoint;
    private final ServerSocket tcpEndpoint;
    private final String certificate;
    private final String host = InetAddress.getLoopbackAddress().getHostAddress();
    private final AtomicInteger nextClientId = new AtomicInteger(1);
    private volatile long validUntil = System.currentTimeMillis() - DAY_MS;
    /** Bytes echoed by the TLS endpoint, which only TcpProxy reaches. */
    public final AtomicLong tlsBytes = new AtomicLong();
    /** The MsgType of the last ping, or 0. */
    public volatile long lastPingType;

    /** Starts serving HTTPS on the given loopback port (0 picks a free one). */
    public ProvisioningServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, PASSWORD);
        }
        certificate = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getCertificate(keys.aliases().nextElement()).getEncoded())
                + "\n-----END CERTIFICATE-----";
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        tlsEndpoint = ssl.getServerSocketFactory().createServerSocket(0, 50, loopback);
        tcpEndpoint = new ServerSocket(0, 50, loopback);
        echo(tlsEndpoint, tlsBytes);
        echo(tcpEndpoint, new AtomicLong());
    }

    public int getPort() {
        return https.getAddress().getPort();
    }

    public int getTlsPort() {
        return tlsEndpoint.getLocalPort();
    }

    public void setValidUntil(long millis) {
        validUntil = millis;
    }

    public void stop() throws Exception {
        https.stop(0);
        tlsEndpoint.close();
        tcpEndpoint.close();
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply = new byte[0];
            if (body.length >= 4 && PacktUtil.twoByteToInt(body, 0) == 1) {
                reply = provisioning(body);
            } else {
                JSONObject ping = request(PacktUtil.decrypt(body, body.length));
                lastPingType = (Long) ping.get("MsgType");
            }
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) {
                exchange.getResponseBody().write(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** A type 1 request: attribute 2 holds the encrypted 20001 message with the account's JSON. */
    private byte[] provisioning(byte[] body) throws Exception {
        byte[] encrypted = attribute(body, 2);
        JSONObject account = request(PacktUtil.decrypt(encrypted, encrypted.length));
        JSONObject answer = new JSONObject();
        if (isEmpty(account.get("MobileNumber")) || isEmpty(account.get("password"))) {
            answer.put("Error", "101");
        } else {
            JSONArray servers = (JSONArray) new JSONParser().parse(new InputStreamReader(
                    getClass().getResourceAsStream("servers.json"), StandardCharsets.UTF_8));
            for (Object entry : servers) {
                JSONObject server = (JSONObject) entry;
                server.put("serverip", host);
                server.put("serverport", (long) ("tls".equals(server.remove("endpoint")) ? getTlsPort() : tcpEndpoint.getLocalPort()));
                server.put("servercertificate", certificate);
            }
            answer.put("serverdetails", servers);
            answer.put("KeepAliveTimer", "30");
            answer.put("MaxRetryAttempts", "3");
            answer.put("ValidityInfo", validUntil);
            answer.put("backupdomainnames", "localhost:" + getPort() + ";");
        }
        byte[] inner = new byte[65535];
        PacktUtil.prepareMessage(inner, 20002);
        PacktUtil.addAttr(14, answer.toJSONString().getBytes(StandardCharsets.UTF_8), inner);
        byte[] sealed = PacktUtil.encrypt(inner, PacktUtil.twoByteToInt(inner, 2));

        byte[] reply = new byte[65535];
        PacktUtil.prepareMessage(reply, 6);
        PacktUtil.addAttr(1, clientId(nextClientId.getAndIncrement()), reply);
        PacktUtil.addAttr(2, sealed, reply);
        return Arrays.copyOf(reply, PacktUtil.twoByteToInt(reply, 2));
    }

    /** The JSON of attribute 14 of a decrypted 20001 message. */
    private static JSONObject request(byte[] message) throws Exception {
        if (message == null || PacktUtil.twoByteToInt(message, 0) != 20001) {
            throw new IllegalArgumentException("Not a 20001 message");
        }
        return (JSONObject) new JSONParser().parse(new String(attribute(message, 14), StandardCharsets.UTF_8));
    }

    private static byte[] attribute(byte[] message, int type) {
        int end = Math.min(PacktUtil.twoByteToInt(message, 2), message.length);
        for (int i = 4; i + 4 <= end; ) {
            int length = PacktUtil.twoByteToInt(message, i + 2);
            if (PacktUtil.twoByteToInt(message, i) == type) {
                return Arrays.copyOfRange(message, i + 4, i + 4 + length);
            }
            i += 4 + length;
        }
        throw new IllegalArgumentException("No attribute " + type);
    }

    private static byte[] clientId(int id) {
        return new byte[]{(byte) (id >> 8), (byte) id};
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    /** Each connection gets back what it sends, until it closes. */
    private static void echo(final ServerSocket endpoint, final AtomicLong counter) {
        Thread acceptor = new Thread(() -> {
            while (!endpoint.isClosed()) {
                try {
                    final Socket socket = endpoint.accept();
                    Thread connection = new Thread(() -> {
                        try (Socket s = socket) {
                            InputStream in = s.getInputStream();
                            OutputStream out = s.getOutputStream();
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                counter.addAndGet(n);
                                out.write(buffer, 0, n);
                                out.flush();
                            }
                        } catch (Exception ignored) {
                        }
                    });
                    connection.setDaemon(true);
                    connection.start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }
}
