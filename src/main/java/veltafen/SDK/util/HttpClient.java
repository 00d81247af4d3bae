/*
 * Sends one JSON POST per call and reduces the outcome to a single status number. Every failure
 * path, whether an exception, a non-2xx code or a missing field, is logged or defaulted and ends
 * with the status left at STATUS_FAILED. The connection is released in all cases.
 */
package veltafen.SDK.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON bodies to the health server. The server answers {"status":1} when it took the
 * records; anything else, or no answer at all, leaves a status other than 1.
 */
public class HttpClient {

    private static final String logTag = "HttpClient";

    /**
     * Status when the server could not be reached or gave no readable answer.
     */
    public static final int STATUS_FAILED = -1;

    public static class HttpResponse {
        public int status = STATUS_FAILED;
    }

    public HttpResponse post(String url, JSONObject body) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Each limit is 10 seconds; a timeout throws and is caught below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // Sends the request and waits for the status line.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                VeltafenLog.error(logTag, "POST " + url + " answered HTTP " + code);
                return response;
            }
            // optInt returns -1 when "status" is missing or not a number. A body that is not JSON
            // throws and is caught below.
            response.status = new JSONObject(read(connection.getInputStream())).optInt("status", STATUS_FAILED);
        } catch (Exception e) {
            VeltafenLog.error(logTag, "POST " + url + " failed: " + e);
        } finally {
            // Runs on every path, including the early return for a non-2xx code.
            if (connection != null)
                connection.disconnect();
        }
        return response;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        in.close();
        // Decodes only after all bytes are collected, so a multi-byte character split across two
        // reads is still decoded intact.
        return bytes.toString("UTF-8");
    }
}
