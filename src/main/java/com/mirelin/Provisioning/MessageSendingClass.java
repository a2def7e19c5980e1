/*
 * Builds a ping request and sends it over HTTPS through HttpRequestClass. The JSON has MsgType
 * 20006 and a MsgContent object with fixed username, password and imei values. Its UTF-8 bytes are
 * wrapped in a PacktUtil message of type 20001 with the same attributes 12, 13 and 14 that
 * Information.prepareProvInfo uses, and the message is encrypted.
 */
package com.mirelin.Provisioning;

import android.content.Context;

import com.mirelin.TransportLayer.HttpRequestClass;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import opt.log.OmLogger;

import org.json.JSONException;
import org.json.simple.JSONObject;

public class MessageSendingClass {

    public static void sendPing(Context context) throws JSONException {
        OmLogger.logger.info("Sending----->","Ping");
        JSONObject obj=new JSONObject();
        obj.put("MsgType", 20006);
        JSONObject data = new JSONObject();

        data.put("username", "Ws");
        data.put("password", "s");
        data.put("imei", "QWdasc ");
        obj.put("MsgContent", data);

        StringWriter out = new StringWriter();
        try {
            obj.writeJSONString(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String jsonText = out.toString();

        byte[] jsonformatteddata = null;
        try {

            jsonformatteddata = jsonText.getBytes("utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println("message" + jsonformatteddata.length);



        byte message[] = new byte[2048];
        PacktUtil.prepareMessage(message, 20001);
        PacktUtil.addAttr(12, ("" + System.currentTimeMillis()).getBytes(), message);
        PacktUtil.addAttr(13, "203.0.113.12".getBytes(), message);
        PacktUtil.addAttr(14, jsonformatteddata, message);

        // Bytes 2-3 hold the length after the three attributes, so only the filled part of the
        // 2048-byte buffer is encrypted before sending.
        int len = PacktUtil.twoByteToInt(message, 2);
        message = PacktUtil.encrypt(message, len);
        HttpRequestClass mRequest = new HttpRequestClass(context);
        mRequest.sendHttpsRequest("sdc", 2, null, message, null);
    }
}
