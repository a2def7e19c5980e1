/*
 * Sends one binary message by HTTPS POST to a list of domains and returns the bytes of the first
 * reply with status 200. sendHttpsRequest walks the domains in order, round after round. It treats
 * any exception from post, including a non-200 status, as a reason to try the next domain. post
 * opens, writes, reads and then disconnects one connection, whether it succeeds or fails.
 */
package com.mirelin.TransportLayer;

import android.content.Context;

import com.mirelin.utilities.PrefManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import opt.log.OmLogger;

/**
 * Posts a message over HTTPS to the provisioning domains, in their stored order, until one
 * answers.
 */
public class HttpRequestClass {
    private static final int TIMEOUT_MS = 10000;
    private final Context context;

    public HttpRequestClass(Context context) {
        this.context = context;
    }

    /**
     * Sends message to each domain of domainNames (';'-separated; null takes the stored list),
     * making up to attempts rounds, and returns the first reply's bytes, or null when no domain
     * answered. A null contentType sends application/octet-stream.
     */
    public byte[] sendHttpsRequest(String tag, int attempts, String domainNames, byte[] message, String contentType) {
        // For domainNames "a;b" and attempts 2 the order is a, b, a, b, stopping at the first
        // success. With attempts 0 or less, no request is made and null is returned.
        String domains = domainNames != null ? domainNames : new PrefManager(context).getDomainNames();
        for (int attempt = 0; attempt < attempts; attempt++) {
            for (String domain : domains.split(";")) {
                // Empty entries from doubled or trailing ';' are skipped rather than turned into a
                // URL with no host.
                if (domain.trim().isEmpty()) {
                    continue;
                }
                try {
                    return post(new URL("https://" + domain.trim() + "/"), message,
                            contentType != null ? contentType : "application/octet-stream");
                } catch (Exception e) {
                    // A failure is only logged, and the loop moves on to the next domain.
                    OmLogger.logger.info(tag, "No answer from " + domain + ": " + e);
                }
            }
        }
        return null;
    }

    private byte[] post(URL url, byte[] message, String contentType) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            // The body is sent with a Content-Length of message.length, without buffering or
            // chunking.
            connection.setFixedLengthStreamingMode(message.length);
            OutputStream out = connection.getOutputStream();
            out.write(message);
            out.close();
            // A non-200 status becomes an exception, so sendHttpsRequest moves on to the next
            // domain.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads in 4 KB chunks until end of stream, so a reply of any length is collected.
            for (int n; (n = in.read(chunk)) > 0; ) {
                reply.write(chunk, 0, n);
            }
            in.close();
            return reply.toByteArray();
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection.disconnect();
        }
    }
}
