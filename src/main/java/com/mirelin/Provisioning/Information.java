/*
 * Builds the binary request messages of the provisioning exchange and turns the server's reply
 * into a ServerConfig. Outgoing messages are laid out by PacketStructure as a two-byte type, a
 * two-byte total length and then attributes; the inner provisioning payload is built with
 * PacktUtil and encrypted. A reply goes through receiveProvInfo, which hands its nested encrypted
 * block to processProvInfo; that method decrypts it, takes out the JSON attribute and parses it
 * with newParsingProvInfo. A successful JSON reply is kept in default SharedPreferences for
 * fetchServerConfig. The static clientId is shared by every builder and parser: responses set it,
 * failed provisioning clears it, and every outgoing message embeds it.
 */
package com.mirelin.Provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mirelin.Tunnel.ConfigurationConstants;
import com.mirelin.Tunnel.PacketStructure;
import com.mirelin.utilities.PrefManager;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opt.log.OmLogger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import mirelin.hu.blint.ssldroid.TcpProxyServerThread;

public class Information {
    /**
     * Bytes per row in printHexDump.
     */
    private static final int WIDTH = 20;
    /**
     * Written from attribute 1 of responses, set to 0 by createProvInfo and by receiveProvInfo on
     * any non-zero result, and read by every message builder here.
     */
    public static int clientId = 0;

    /**
     * Writes the first len bytes as two lowercase hex digits and a space each, with a newline
     * before every run of 20, including the first. For example, bytes 01 AB FF with len 3 give
     * "\n01 ab ff ". A len larger than buf throws inside the try, and the fixed failure text is
     * returned.
     */
    public static String printHexDump(byte[] buf, int len) {

        try {
            StringBuilder result = new StringBuilder();

            for (int i = 0; i < len; i++) {
                if (i % WIDTH == 0) {
                    result.append("\n");
                }

                // Masking gives 0..255, so a byte of -1 prints as "ff" rather than a sign-extended
                // "ffffffff".
                int val = buf[i] & 0xff;
                result.append(String.format("%02x ", val));
            }

            return result.toString();
        } catch (Exception e) {
            return "failed to print hexdump";
        }
    }

    /**
     * Returns the payload with an 8-byte header in front of it: address bytes, a big-endian
     * length, the first-packet flag and the action. Any exception, such as a non-numeric address
     * part, is logged and null is returned.
     */
    public static byte[] addHeader(byte[] data, String ipAddress, int lengths, int isFirstPacket, int action) {
        try {
            OmLogger.logger.info("ng", "Stuffing SIP Proxy Header");
            OmLogger.logger.info("ng", "Original Length : " + data.length);
            OmLogger.logger.info("ng", "IsFirstPacket : " + TcpProxyServerThread.isFirstPacket);

            // header: IP address bytes, 2 length bytes, first-packet flag, action
            byte[] newData = new byte[8 + data.length];
            // Each dotted part becomes one byte, so the 8-byte layout holds only when there are
            // exactly four parts. With fewer parts the later fields move forward and the last
            // bytes stay zero.
            String[] split = ipAddress.split("\\.");
            int i = 0;

            for (String octet : split) {
                newData[i++] = (byte) Integer.parseInt(octet);
            }

            // Only the low 16 bits of lengths are kept, high byte first. For example, 300 is
            // written as 0x01 0x2C.
            newData[i++] = (byte) ((lengths >> 8) & 0xff);
            newData[i++] = (byte) (lengths & 0xff);
            newData[i++] = (byte) (0xff & isFirstPacket);
            newData[i++] = (byte) (0xff & action);

            OmLogger.logger.info("Value of i : " + i);

            if (action == 3) {
                OmLogger.logger.info("ng", "ACTION_FORWARD");
            }

            // The payload starts right after the header, at index 8 for a four-part address.
            System.arraycopy(data, 0, newData, i, data.length);

            OmLogger.logger.info("ng", "Length of data copied: " + data.length + " bytes");
            OmLogger.logger.info("ng", "Final Length : " + newData.length);
            return newData;

        } catch (Exception e) {
            OmLogger.logger.info("ng", "Add Header Exception:" + Log.getStackTraceString(e));
        }
        return null;
    }
    /**
     * Puts the device and credential fields into a JSON object and wraps its UTF-8 bytes in a
     * PacktUtil message of type 20001. The message carries attribute 12 (current time in
     * milliseconds as decimal text), attribute 13 (a fixed address text) and attribute 14 (the
     * JSON). The filled part is then encrypted. createProvInfo sends the result as attribute 2 of
     * a PROV request.
     */
    public static byte[] prepareProvInfo(Context context,String mobileNum,String clientPass, String IMEI) {

        byte[] jsonformatteddata = null;
        String version;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup failed, packageInfo stays null and a fixed version string is sent.
        if (packageInfo != null) {
            version = packageInfo.versionName;
        } else {
            version = "1.0.0";
        }
        JSONObject jsonObject = new JSONObject();
        OmLogger.logger.info("Information", "Mobile No ====" + mobileNum);
        Log.d("Information", "IMEI sending ===" + IMEI);
        jsonObject.put("MobileNumber", mobileNum);
        jsonObject.put("imei", IMEI);
        OmLogger.logger.info("Inforation", "Password ====" + "****");
        jsonObject.put("password", clientPass);
        jsonObject.put("platform", "android");
        jsonObject.put("country", "IN");
        jsonObject.put("version", version);
        jsonObject.put("serverVersion", "1");
        jsonObject.put("isp", "Etisalat");
        jsonObject.put("isModeEnabled", "1");

        String buildNumber = Build.FINGERPRINT;
        // Build.FINGERPRINT is cut to its first 10 characters; a shorter value is sent unchanged.
        if (buildNumber.length() > 10) {
            buildNumber = buildNumber.substring(0, 10);
        }

        jsonObject.put("buildNumber", buildNumber);

        StringWriter out = new StringWriter();
        try {
            jsonObject.writeJSONString(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String jsonText = out.toString();

        try {
            jsonformatteddata = jsonText.getBytes("utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The search text is escaped the same way writeJSONString escaped the password, so a
        // password with quotes or backslashes is still found and masked in the log.
        OmLogger.logger.info("[JSON TEXT] :: " + jsonText.replace("\"password\":\"" + JSONObject.escape(clientPass) + "\"", "\"password\":\"****\""));

        byte message[] = new byte[2048];
        PacktUtil.prepareMessage(message, 20001);
        PacktUtil.addAttr(12, ("" + System.currentTimeMillis()).getBytes(), message);
        PacktUtil.addAttr(13, "203.0.113.12".getBytes(), message);
        PacktUtil.addAttr(14, jsonformatteddata, message);

        // Bytes 2-3 hold the message length after the three attributes, so only the filled part of
        // the 2048-byte buffer is encrypted.
        int len = PacktUtil.twoByteToInt(message, 2);
        message = PacktUtil.encrypt(message, len);
        System.out.println("message" + jsonformatteddata.length);

        OmLogger.logger.info("[HEX-DUMP] : " + printHexDump(message, message.length));
        return message;

    }

    /**
     * Builds the request in a 65535-byte buffer and trims it to the length stored in bytes 2-3.
     * PROV gives type 1 with clientId as attribute 1 and the encrypted provisioning payload as
     * attribute 2. SETTINGS_UPDATE gives type 3 with attribute 1 (clientId), attribute 5 (value 1)
     * and attribute 6 (value 20000).
     */
    public static byte[] createProvInfo(Context context, ConfigurationConstants.MessageType msgType, String mobileNum, String clientPass, String IMEI) {
        byte[] variableProvisioningMessage = new byte[65535];
        PacketStructure packetStructure = new PacketStructure();

        // Both request kinds therefore carry client id 0. Later createAppDataInfo and
        // createFirstPacket calls also send 0 until a response sets clientId again.
        clientId = 0;

        if (msgType == ConfigurationConstants.MessageType.PROV) {
            packetStructure.prepareMessage(variableProvisioningMessage, 1);

            packetStructure.addAttribute(1, clientId, variableProvisioningMessage);
            packetStructure.addAttribute(2, prepareProvInfo(context,mobileNum,clientPass,IMEI), variableProvisioningMessage);

        } else if (msgType == ConfigurationConstants.MessageType.SETTINGS_UPDATE) {
            packetStructure.prepareMessage(variableProvisioningMessage, 3);

            packetStructure.addAttribute(1, clientId, variableProvisioningMessage);
            packetStructure.addAttribute(5, 1, variableProvisioningMessage);
            packetStructure.addAttribute(6, 20000, variableProvisioningMessage);
        }

        return Arrays.copyOfRange(variableProvisioningMessage, 0, packetStructure.twoByteToInt(variableProvisioningMessage, 2));

    }

    /**
     * Builds a type-7 message with the current clientId as attribute 1 and the data bytes, in the
     * platform default charset, as attribute 2. Any msgType other than REGISTRAR leaves the buffer
     * unprepared.
     */
    public static byte[] createRegistrarInfo(ConfigurationConstants.MessageType msgType,String data) {
        byte[] variableProvisioningMessage = new byte[65535];
        PacketStructure packetStructure = new PacketStructure();

        if (msgType == ConfigurationConstants.MessageType.REGISTRAR) {
            packetStructure.prepareMessage(variableProvisioningMessage, 7);

            packetStructure.addAttribute(1, clientId, variableProvisioningMessage);
            packetStructure.addAttribute(2,data.getBytes(), variableProvisioningMessage);

        }

        return Arrays.copyOfRange(variableProvisioningMessage, 0, packetStructure.twoByteToInt(variableProvisioningMessage, 2));

    }


    /**
     * Null data gives errorCode -1. A string "Error" field is parsed into errorCode and returned
     * before any preference is written. Otherwise the method stores the retry count, keep-alive
     * time, domain list and expiry in PrefManager, then adds one ServerDetails per "serverdetails"
     * entry.
     */
    public static ServerConfig newParsingProvInfo(String data, Context context) {
        ServerConfig server = new ServerConfig();
        if (data == null) {
            OmLogger.logger.info("ng", "Response is NULL");
            server.errorCode = -1;
            return server;
        }

        PrefManager mPrefManager = new PrefManager(context);
        OmLogger.logger.info("Information", "Server Detail ====" + null);

        JSONObject obj = null;
        JSONArray array = null;
        try {
            // Only ParseException is caught below; it leaves array null, so no servers are added.
            // Other exceptions, such as a cast failure, a non-numeric string or a missing
            // ValidityInfo, reach the caller.
            obj = (JSONObject) new JSONParser().parse(data);
            String errorToken = (String) obj.get("Error");
            if (errorToken != null) {
                OmLogger.logger.info("[Error] : " + errorToken);
                server.errorCode = Integer.parseInt(errorToken);
                return server;
            }

            array = (JSONArray) obj.get("serverdetails");
            // These casts require KeepAliveTimer, MaxRetryAttempts, DemoActivationDays and
            // ProxyCount to be JSON strings.
            String keepAliveTimer = (String) obj.get("KeepAliveTimer");
            String maxRetryAttempts = (String) obj.get("MaxRetryAttempts");
            String demoActivation = (String) obj.get("DemoActivationDays");
            String proxyCount = (String) obj.get("ProxyCount");
            // json-simple parses JSON integers as Long, so ValidityInfo must be an integer, which
            // is compared with currentTimeMillis below.
            long deactivationDate = (long) obj.get("ValidityInfo");


            String dnsList = (String) obj.get("backupdomainnames");
            String fixedDns = "app.provider.example";
            if (dnsList == null) {
                dnsList = "";
            }
            // The backup names are joined to the fixed name with no separator, so the list must
            // end with ";". For example, "a.example;" becomes "a.example;app.provider.example;".
            String tmpDns = dnsList + fixedDns + ";";
            OmLogger.logger.info("[RESOLVER] :: Domain Name List  0 : " + tmpDns);
            mPrefManager.setMaxFailedAttempt(Integer.parseInt(maxRetryAttempts));
            mPrefManager.setKeepAliveTime(Integer.parseInt(keepAliveTimer));
            mPrefManager.setDomainNames(tmpDns);
            OmLogger.logger.info("Information", "Deactivation Date ===" + gateDate(deactivationDate));
            OmLogger.logger.info("Information", "Deactivation Date ==" + deactivationDate);
            OmLogger.logger.info("Information", "System Current  Timestamp ==" + System.currentTimeMillis());


            // Validity is judged against the device clock. A timestamp equal to the current time
            // counts as expired. Both branches store the raw timestamp and its formatted date.
            if (deactivationDate > System.currentTimeMillis()) {
                OmLogger.logger.info("Expiry", "Setting expiry false from provising");
                OmLogger.logger.info("Expiry", "CurrentMillis ==" + System.currentTimeMillis());
                OmLogger.logger.info("Expiry", "Validity millis ==" + demoActivation);
                mPrefManager.setIsValidityExpired(false);
                mPrefManager.setDeactivationTimeStamp(deactivationDate);
                mPrefManager.setDeactivationDate(gateDate(deactivationDate));
            } else {
                OmLogger.logger.info("Expiry", "Setting expiry true from provising");
                OmLogger.logger.info("Expiry", "CurrentMillis ==" + System.currentTimeMillis());
                OmLogger.logger.info("Expiry", "Validity millis ==" + deactivationDate);
                mPrefManager.setDeactivationTimeStamp(deactivationDate);
                mPrefManager.setDeactivationDate(gateDate(deactivationDate));
                mPrefManager.setIsValidityExpired(true);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (array != null) {
            for (Iterator iterator1 = array.iterator(); iterator1.hasNext(); ) {
                JSONObject detailedObj = (JSONObject) iterator1.next();
                String sniText = (String) detailedObj.get("snilist");
                // Each SNI from the entry goes into both the config-wide sniList and the server's
                // own list. A missing "snilist" field throws NullPointerException here.
                String[] snis = sniText.split(";");


                String serverName = (String) detailedObj.get("servername");
                String serverIp = (String) detailedObj.get("serverip");
                String serverCertificate = (String) detailedObj.get("servercertificate");


                for (String s : snis) {
                    server.sniList.add(s);
                }

                // JSON numbers arrive as Long, so they are unboxed to long and then narrowed to
                // int.
                int port = (int) (long) detailedObj.get("serverport");
                int carrierValue = (int) (long) detailedObj.get("serverprotocol");

                OmLogger.logger.info("Information", "Port ===" + detailedObj.get("serverport"));

                ServerDetails serverDetails = new ServerDetails();

                serverDetails.setName(serverName);
                serverDetails.setIp(serverIp);
                serverDetails.setProtocol(carrierValue);
                serverDetails.setCertificate(serverCertificate);
                for (String sni : snis) {
                    serverDetails.sniList.add(sni);
                }

                ConfigurationConstants.CarrierType carrierType = ConfigurationConstants.CarrierType.DIRECT;
                switch (carrierValue) {
                    case 0:
                        carrierType = ConfigurationConstants.CarrierType.DIRECT;
                        break;
                    case 1:
                        carrierType = ConfigurationConstants.CarrierType.DU;
                        break;
                    case 2:
                        carrierType = ConfigurationConstants.CarrierType.ETISALAT;
                        break;
                    default:
                        OmLogger.logger.info("[CARRIER-TYPE] : Protocol error");
                }

                serverDetails.setPort(port);
                server.servers.add(serverDetails);
            }
        }
        return server;

    }

    /**
     * The raw JSON text is stored, not the parsed object, so every fetch parses it again.
     */
    public static void storeServerConfig(Context context, String serverConfig) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("serverConfigJson", serverConfig).apply();
    }

    /**
     * Returns null when nothing is stored. Otherwise it parses the stored JSON through
     * newParsingProvInfo, which also rewrites the PrefManager values and checks expiry again
     * against the current time.
     */
    public static ServerConfig fetchServerConfig(Context context) {
        ServerConfig serverConfig = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonConfigData = prefs.getString("serverConfigJson", "");
        if (!jsonConfigData.equalsIgnoreCase("")) {
            serverConfig = newParsingProvInfo(jsonConfigData, context);
            printServerConfig(serverConfig);
        }
        return serverConfig;
    }


    public static ServerConfig parseProvInfo(String response) {
        return null;
    }

    /**
     * serverConfig must not be null; fetchServerConfig calls this only after a parse.
     */
    public static void printServerConfig(ServerConfig serverConfig) {
        for (String sni : serverConfig.sniList) {
            OmLogger.logger.info("ng", sni);
        }
        for (String dns : serverConfig.backupDns) {
            OmLogger.logger.info("ng", dns);
        }

        ArrayList<ServerDetails> servers = serverConfig.servers;
        for (int i = 0; i < servers.size(); i++) {
            OmLogger.logger.debug("ServerDetails", "Server Name ===" + servers.get(i).getName());
            OmLogger.logger.debug("ServerDetails", "Server Ip ====" + servers.get(i).getIp());
            OmLogger.logger.debug("ServerDetails", "Server Port ===" + servers.get(i).getPort());
        }

    }

    /**
     * Info is the value of attribute 2 of a type-6 reply. The method decrypts a copy, expects type
     * 20002 in bytes 0-1 and walks its attributes, each a two-byte type, a two-byte length and
     * then the value. Attribute 14 holds the JSON; attribute 12 is only printed. If any step
     * fails, json stays null and newParsingProvInfo returns -1. A result of 0 is stored and
     * logged.
     */
    public static int processProvInfo(Context context, byte[] Info) {
        OmLogger.logger.info("Provising", "info ====" + Info.length);
        byte[] dst = Arrays.copyOf(Info, Info.length);
        System.out.println(dst.length);
        byte[] decryptedData = PacktUtil.decrypt(dst, dst.length);
        int offset = 0;
        int msgType = decryptedData != null && decryptedData.length >= 4 ? PacktUtil.twoByteToInt(decryptedData, offset) : -1;

        OmLogger.logger.info("Provising", "MsgType ==" + msgType);
        byte[] json = null;
        if (msgType == 20002) {
            offset += 2;
            // The stated length is capped at the buffer size. For example, lenAll 30 with one
            // attribute of length 20 reads the value at 8..27, and offset 28 then stops the loop
            // because 28 + 4 > 30.
            int lenAll = Math.min(PacktUtil.twoByteToInt(decryptedData, offset), decryptedData.length);

            offset += 2;
            while (offset + 4 <= lenAll) {
                int type = PacktUtil.twoByteToInt(decryptedData, offset);

                OmLogger.logger.info("Provising", "attribute ==" + type);
                offset += 2;
                int length = PacktUtil.twoByteToInt(decryptedData, offset);
                offset += 2;
                // A length running past the end stops parsing, and attributes read so far are
                // kept.
                if (length < 0 || length > lenAll - offset) {
                    break;
                }

                switch (type) {
                    case 12:
                        String transactionId = new String(decryptedData, offset, length);
                        System.out.println("Transaction_ID" + transactionId);
                        break;
                    case 14:
                        OmLogger.logger.info("Provising", "Decrypted Packet ===" + decryptedData);
                        json = new byte[length];
                        System.arraycopy(decryptedData, offset, json, 0, length);
                        break;
                    default:
                        break;
                }
                offset += length;
            }
        }
        // Decoding uses the platform default charset, while prepareProvInfo encodes with UTF-8.
        String jsonstring = json != null ? new String(json) : null;
        System.out.println("FROM SERVER:" + jsonstring);
        ServerConfig server = newParsingProvInfo(jsonstring, context);
        if (server.errorCode == 0) {
            storeServerConfig(context, jsonstring);
            printServerConfig(server);
        }

        return server.errorCode;
    }

    /**
     * Reads the outer reply: type in bytes 0-1, then the length in bytes 2-3, capped at the array
     * size. Type 6 may set clientId from attribute 1 and provisions from attribute 2. Type 4 only
     * sets clientId. Types 2 and 5 do nothing. Returns processProvInfo's error code, or -1 if no
     * attribute 2 was processed.
     */
    public static int receiveProvInfo(Context context, byte[] Info) {
        OmLogger.logger.info("Provising", "Provising information received");
        PacketStructure packetStructure = new PacketStructure();
        int isSettingsUpdated = -1;

        OmLogger.logger.info("ng", "[RESPONSE-HEX-DUMP] : " + printHexDump(Info, Info.length));
        OmLogger.logger.info("ng", "[RESPONSE-LENGTH] : " + Info.length);

        int msgType = Info.length >= 4 ? packetStructure.twoByteToInt(Info, 0) : -1;
        int msgLength = Info.length >= 4 ? Math.min(packetStructure.twoByteToInt(Info, 2), Info.length) : 0;
        int i = 4;

        switch (msgType) {
            case 2:
                // application data carries nothing to process here
                break;
            case 6:
                OmLogger.logger.info("Provisioning Response Received");
                while (i + 4 <= msgLength) {
                    int t = packetStructure.twoByteToInt(Info, i);
                    i += 2;
                    int l = packetStructure.twoByteToInt(Info, i);
                    i += 2;
                    if (l < 0 || l > msgLength - i) {
                        break;
                    }

                    switch (t) {
                        case 1:
                            // clientId is taken from the first two bytes of the value, whatever l
                            // is.
                            clientId = packetStructure.twoByteToInt(Info, i);
                            OmLogger.logger.info("[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("[CLIENT_ID] : " + clientId);
                            break;
                        case 2:
                            // When attribute 2 appears more than once, the last result wins.
                            isSettingsUpdated = processProvInfo(context, Arrays.copyOfRange(Info, i, i + l));
                            break;
                        default:
                            OmLogger.logger.info("Wrong Attribute Type");
                            break;
                    }
                    i += l;
                }
                break;
            case 5:
                OmLogger.logger.info("[SETTINGS UPDATE] : Failed");
                break;
            case 4:
                while (i + 4 <= msgLength) {
                    int t = packetStructure.twoByteToInt(Info, i);
                    i += 2;
                    int l = packetStructure.twoByteToInt(Info, i);
                    i += 2;
                    if (l < 0 || l > msgLength - i) {
                        break;
                    }

                    switch (t) {
                        case 1:
                            clientId = packetStructure.twoByteToInt(Info, i);
                            OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("ng", "[CLIENT_ID] : " + clientId);
                            break;
                        default:
                            OmLogger.logger.info("ng", "Wrong Attribute Type");
                            break;
                    }
                    i += l;
                }
                break;
            default:
                OmLogger.logger.info("Wrong Response");
                break;
        }

        // Any non-zero result, including a type-4 reply that only set clientId, sets clientId back
        // to 0, so it survives only a provisioning that returned 0.
        if (isSettingsUpdated != 0) {
            clientId = 0;
        }
        return isSettingsUpdated;
    }

    /**
     * Uses the same framing as receiveProvInfo, with type 8 carrying clientId and a raw data
     * attribute 2. Returns that data, or null when it is missing. clientId is not reset here.
     */
    public static byte[] receiveRegistrarInfo(Context context, byte[] Info) {
        OmLogger.logger.info("Provising", "Provising information received");
        PacketStructure packetStructure = new PacketStructure();
        byte[] data = null;

        OmLogger.logger.info("ng", "[RESPONSE-HEX-DUMP] : " + printHexDump(Info, Info.length));
        OmLogger.logger.info("ng", "[RESPONSE-LENGTH] : " + Info.length);

        int msgType = Info.length >= 4 ? packetStructure.twoByteToInt(Info, 0) : -1;
        int msgLength = Info.length >= 4 ? Math.min(packetStructure.twoByteToInt(Info, 2), Info.length) : 0;
        int i = 4;

        switch (msgType) {
            case 2:
                // application data carries nothing to process here
                break;
            case 8:
                OmLogger.logger.info("ng", "Provisioning Response Received");
                while (i + 4 <= msgLength) {
                    int t = packetStructure.twoByteToInt(Info, i);
                    i += 2;
                    int l = packetStructure.twoByteToInt(Info, i);
                    i += 2;
                    if (l < 0 || l > msgLength - i) {
                        break;
                    }

                    switch (t) {
                        case 1:
                            clientId = packetStructure.twoByteToInt(Info, i);
                            OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("ng", "[CLIENT_ID] : " + clientId);
                            break;
                        case 2:
                            data = Arrays.copyOfRange(Info, i, i + l);
                            break;
                        default:
                            OmLogger.logger.info("ng", "Wrong Attribute Type");
                            break;
                    }
                    i += l;
                }
                break;
            case 5:
                OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Failed");
                break;
            case 4:
                while (i + 4 <= msgLength) {
                    int t = packetStructure.twoByteToInt(Info, i);
                    i += 2;
                    int l = packetStructure.twoByteToInt(Info, i);
                    i += 2;
                    if (l < 0 || l > msgLength - i) {
                        break;
                    }

                    switch (t) {
                        case 1:
                            clientId = packetStructure.twoByteToInt(Info, i);
                            OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("ng", "[CLIENT_ID] : " + clientId);
                            break;
                        default:
                            OmLogger.logger.info("ng", "Wrong Attribute Type");
                            break;
                    }
                    i += l;
                }
                break;
            default:
                OmLogger.logger.info("ng", "Wrong Response");
                break;
        }

        return data;
    }

    /**
     * Copies length bytes from application at offset into a type-2 message after the clientId
     * attribute. An out-of-range offset or length throws from arraycopy.
     */
    public static byte[] createAppDataInfo(byte[] application, int offset, int length) {
        byte[] appData = new byte[65535];
        byte[] dataApp = new byte[length];

        System.arraycopy(application, offset, dataApp, 0, length);
        PacketStructure packetStructure = new PacketStructure();

        packetStructure.prepareMessage(appData, 2);
        packetStructure.addAttribute(1, clientId, appData);
        packetStructure.addAttribute(2, dataApp, appData);

        return Arrays.copyOfRange(appData, 0, packetStructure.twoByteToInt(appData, 2));
    }

    /**
     * A type-2 message that holds only the clientId attribute; 512 bytes is room enough for that
     * one attribute.
     */
    public static byte[] createFirstPacket() {
        byte[] firstData = new byte[512];
        PacketStructure packetStructure = new PacketStructure();
        OmLogger.logger.info("Value of CLIENT-ID : " + clientId);

        packetStructure.prepareMessage(firstData, 2);
        packetStructure.addAttribute(1, clientId, firstData);

        return Arrays.copyOfRange(firstData, 0, packetStructure.twoByteToInt(firstData, 2));
    }

    /**
     * The output has the short month name, an unpadded day, a comma with no space and a four-digit
     * year. It uses the device's default locale and time zone.
     */
    public static String gateDate(long dateTimestamp) {
        Date time = new Date(dateTimestamp);
        SimpleDateFormat format = new SimpleDateFormat("MMM d,yyyy");
        String finalDate = format.format(time);

        return finalDate;
    }

    /**
     * Returns the index of the second character outside A-Z, a-z and 0-9, not a count. For
     * "a-b_c", the "-" at 1 is skipped and 3 is returned. A null or blank string, or one with
     * fewer than two such characters, gives -1.
     */
    public static int getSpecialCharacterCount(String s) {
        if (s == null || s.trim().isEmpty()) {
            System.out.println("Incorrect format of string");
            return -1;
        }
        Pattern p = Pattern.compile("[^A-Za-z0-9]");
        Matcher m = p.matcher(s);
        // the first match is skipped
        m.find();
        // The return inside the loop means at most one more match is read.
        while (m.find()) {
            System.out.println("position " + m.start() + ": " + s.charAt(m.start()));
            return m.start();
        }

        return -1;
    }
}
