/*
 * Checks the framed binary messages built and parsed by Provisioning.Information,
 * Tunnel.Information and PacktUtil. The helpers use PacketStructure's own framing. message builds
 * a frame from a type and pairs of attribute type and value, attribute walks a frame to read one
 * value back, and provReply nests an encrypted inner message inside a reply as the provisioning
 * server would send it. Both Information classes keep a static clientId, which setUp resets to 0
 * before each test so one test's stored id cannot leak into another's expected bytes.
 */
package com.mirelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mirelin.Provisioning.Information;
import com.mirelin.Provisioning.PacktUtil;
import com.mirelin.Provisioning.ServerConfig;
import com.mirelin.Tunnel.ConfigurationConstants.MessageType;
import com.mirelin.Tunnel.PacketStructure;
import com.mirelin.utilities.PrefManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

import opt.packet.Packet;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The framed messages of Provisioning.Information and Tunnel.Information. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final PacketStructure FRAMING = new PacketStructure();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Information.clientId = 0;
        com.mirelin.Tunnel.Information.clientId = 0;
    }

    /** The value of the first attribute of that type, or null. */
    static byte[] attribute(byte[] message, int type) {
        // As read here, a frame has a 4-byte header whose second two bytes hold the total length,
        // then attributes of a 2-byte type, a 2-byte length and that many value bytes; the loop
        // stops once fewer than 4 bytes remain. For a 10-byte frame with one 2-byte value, i goes
        // 4, then 10, and the loop ends.
        for (int i = 4; i + 4 <= FRAMING.twoByteToInt(message, 2); i += 4 + FRAMING.twoByteToInt(message, i + 2)) {
            if (FRAMING.twoByteToInt(message, i) == type) {
                return Arrays.copyOfRange(message, i + 4, i + 4 + FRAMING.twoByteToInt(message, i + 2));
            }
        }
        return null;
    }

    static byte[] message(int type, Object... attributes) {
        // 65535 bytes, the most a two-byte total length can express, so any frame fits before
        // trimming.
        byte[] buffer = new byte[65535];
        FRAMING.prepareMessage(buffer, type);
        for (int i = 0; i < attributes.length; i += 2) {
            // Arguments alternate type and value; an Integer value takes addAttribute's integer
            // form, and any other value must be a byte[] or the cast throws.
            if (attributes[i + 1] instanceof Integer) {
                FRAMING.addAttribute((Integer) attributes[i], (Integer) attributes[i + 1], buffer);
            } else {
                FRAMING.addAttribute((Integer) attributes[i], (byte[]) attributes[i + 1], buffer);
            }
        }
        // Trimmed to the total length written in the header.
        return Arrays.copyOf(buffer, FRAMING.twoByteToInt(buffer, 2));
    }

    /** A type 6 reply whose attribute 2 is an encrypted 20002 message carrying json. */
    static byte[] provReply(int clientId, String json) {
        // The inner frame is built first so its exact length can be passed to encrypt.
        byte[] inner = message(20002, 14, json.getBytes(StandardCharsets.UTF_8));
        return message(6, 1, clientId, 2, PacktUtil.encrypt(inner, inner.length));
    }

    @Test
    public void provisioningRequestCarriesTheEncryptedAccount() throws Exception {
        // A non-zero id is stored first, yet attribute 1 of the request is expected as two zero
        // bytes.
        Information.clientId = 5;
        byte[] request = Information.createProvInfo(context, MessageType.PROV, "alice", "secret", "device-1");

        assertEquals(1, FRAMING.twoByteToInt(request, 0));
        assertEquals(request.length, FRAMING.twoByteToInt(request, 2));
        assertArrayEquals(new byte[]{0, 0}, attribute(request, 1));
        byte[] sealed = attribute(request, 2);
        // Decrypted with the sealed value's own length, then read through PacktUtil for its type
        // and attribute 14 for the JSON.
        byte[] inner = PacktUtil.decrypt(sealed, sealed.length);
        assertEquals(20001, PacktUtil.twoByteToInt(inner, 0));
        JSONObject json = (JSONObject) new JSONParser().parse(new String(attribute(inner, 14), StandardCharsets.UTF_8));
        assertEquals("alice", json.get("MobileNumber"));
        assertEquals("secret", json.get("password"));
        assertEquals("device-1", json.get("imei"));
        assertEquals("203.0.113.12", new String(attribute(inner, 13), StandardCharsets.UTF_8));
        // Every log line written so far is scanned, so the password must never appear in the logs.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret"));
        }
    }

    @Test
    public void settingsUpdateAndRegistrarMessages() {
        // Compared byte for byte with a fixed frame, so any change in attribute order or width
        // breaks it.
        assertArrayEquals(new byte[]{0, 3, 0, 22, 0, 1, 0, 2, 0, 0, 0, 5, 0, 2, 0, 1, 0, 6, 0, 2, 0x4e, 0x20},
                Information.createProvInfo(context, MessageType.SETTINGS_UPDATE, "a", "b", "c"));

        // receiveRegistrarInfo returns attribute 2's bytes and stores attribute 1 as the client
        // id, which the registrar request then carries back as {1, 2}.
        byte[] reply = message(8, 1, 0x0102, 2, "registered".getBytes(StandardCharsets.UTF_8));
        assertEquals("registered", new String(Information.receiveRegistrarInfo(context, reply), StandardCharsets.UTF_8));
        assertEquals(0x0102, Information.clientId);
        byte[] request = Information.createRegistrarInfo(MessageType.REGISTRAR, "sip");
        assertEquals(7, FRAMING.twoByteToInt(request, 0));
        assertArrayEquals(new byte[]{1, 2}, attribute(request, 1));
        assertArrayEquals("sip".getBytes(StandardCharsets.UTF_8), attribute(request, 2));
        // A frame of another type yields null.
        assertNull(Information.receiveRegistrarInfo(context, message(5)));
    }

    @Test
    public void provisioningReplyStoresServersDomainsAndValidity() {
        long validity = System.currentTimeMillis() + 86400000L;
        String json = "{\"serverdetails\":[{\"servername\":\"Du One\",\"serverip\":\"192.0.2.1\",\"serverport\":443,"
                + "\"serverprotocol\":1,\"snilist\":\"a.example;b.example\",\"servercertificate\":\"CERT\"}],"
                + "\"KeepAliveTimer\":\"30\",\"MaxRetryAttempts\":\"3\",\"ValidityInfo\":" + validity
                + ",\"backupdomainnames\":\"backup.example;\"}";

        // 0 means accepted, and the reply's id 42 becomes the stored clientId.
        assertEquals(0, Information.receiveProvInfo(context, provReply(42, json)));

        assertEquals(42, Information.clientId);
        PrefManager prefs = new PrefManager(context);
        // The reply's backup domain comes first, followed by app.provider.example, which the reply
        // does not contain.
        assertEquals("backup.example;app.provider.example;", prefs.getDomainNames());
        assertFalse(prefs.isValidityExpired());
        assertEquals(validity, prefs.getDeactivationTimeStamp());
        // KeepAliveTimer arrives as the string "30" and is stored as the number 30.
        assertEquals(30, prefs.getKeepAliveTime());
        ServerConfig stored = Information.fetchServerConfig(context);
        assertEquals("Du One", stored.servers.get(0).getName());
        assertEquals(443, stored.servers.get(0).getPort());
        // The snilist string is split at each semicolon.
        assertEquals(Arrays.asList("a.example", "b.example"), stored.servers.get(0).getSniList());
    }

    @Test
    public void badRepliesAreRejected() {
        // The Error field's value is returned as the result code, and the stored server config is
        // cleared to null.
        assertEquals(101, Information.receiveProvInfo(context, provReply(42, "{\"Error\":\"101\"}")));
        assertEquals("an error clears the client id", 0, Information.clientId);
        assertNull(Information.fetchServerConfig(context));

        // -1 for a frame too short for its header, for one whose attribute length overruns its
        // bytes, and for one whose attribute 2 does not decrypt.
        assertEquals(-1, Information.receiveProvInfo(context, new byte[]{0, 6}));
        byte[] overlong = message(6, 1, 9);
        // Byte 7 is the low byte of the first attribute's length field (bytes 6 and 7), so 50
        // claims more value bytes than the frame holds.
        overlong[7] = 50;
        assertEquals(-1, Information.receiveProvInfo(context, overlong));
        assertEquals(-1, Information.receiveProvInfo(context, message(6, 2, new byte[]{1, 2, 3})));
        assertNull(PacktUtil.decrypt(new byte[]{1, 2, 3}, 3));
    }

    @Test
    public void appDataFirstPacketHeaderAndDump() {
        Information.clientId = 0x0304;
        // Offset 1 and length 2 pick {8, 7} out of {9, 8, 7, 6}.
        byte[] appData = Information.createAppDataInfo(new byte[]{9, 8, 7, 6}, 1, 2);
        assertEquals(2, FRAMING.twoByteToInt(appData, 0));
        assertArrayEquals(new byte[]{3, 4}, attribute(appData, 1));
        assertArrayEquals(new byte[]{8, 7}, attribute(appData, 2));
        assertArrayEquals(new byte[]{0, 2, 0, 10, 0, 1, 0, 2, 3, 4}, Information.createFirstPacket());

        // The four address octets come first, then port 300 as 1 and 44 (1 * 256 + 44), then 1 and
        // 3, then the payload.
        assertArrayEquals(new byte[]{(byte) 203, 0, 113, 12, 1, 44, 1, 3, 42},
                Information.addHeader(new byte[]{42}, "203.0.113.12", 300, 1, 3));
        // An address with five parts yields null.
        assertNull(Information.addHeader(new byte[]{42}, "1.2.3.4.5", 300, 1, 3));

        byte[] bytes = new byte[25];
        bytes[0] = -1;
        // The dump begins with a newline, so the split gives an empty first piece and the count
        // minus one is the number of lines: 25 bytes make two, and -1 prints as ff.
        String dump = Information.printHexDump(bytes, 25);
        assertEquals(2, dump.split("\n").length - 1);
        assertTrue(dump.startsWith("\nff 00 "));
        // Asking for more bytes than the array holds returns the failure text.
        assertEquals("failed to print hexdump", Information.printHexDump(bytes, 26));

        TimeZone zone = TimeZone.getDefault();
        // The default zone is forced to UTC so epoch 0 falls on Jan 1, 1970 on any machine, and it
        // is restored in finally because the default is JVM-wide.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("Jan 1,1970", Information.gateDate(0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tunnelMessages() {
        // A type 4 response stores attribute 1 as clientId, while a type 5 one leaves it
        // unchanged.
        com.mirelin.Tunnel.Information.processProvResponse(message(4, 1, 77));
        assertEquals(77, com.mirelin.Tunnel.Information.clientId);
        com.mirelin.Tunnel.Information.processProvResponse(message(5, 1, 78));
        assertEquals(77, com.mirelin.Tunnel.Information.clientId);

        // Offset 1 and length 3 select {2, 3, 4} from the packet's buffer.
        byte[] appData = com.mirelin.Tunnel.Information.createAppDataInfo(new Packet(new byte[]{1, 2, 3, 4, 5}, 1, 3));
        assertArrayEquals(new byte[]{0, 77}, attribute(appData, 1));
        assertArrayEquals(new byte[]{2, 3, 4}, attribute(appData, 2));
        assertArrayEquals(new byte[]{0, 2, 0, 10, 0, 1, 0, 2, 0, 77}, com.mirelin.Tunnel.Information.createFirstPacket());
        // Port 5060 appears as 0x13 and 0xC4 (19 * 256 + 196).
        assertArrayEquals(new byte[]{10, 0, 0, 1, 0x13, (byte) 0xC4, 6, 3, 42},
                com.mirelin.Tunnel.Information.addHeader(new byte[]{42}, "10.0.0.1", 5060, 6, 3));
    }
}
