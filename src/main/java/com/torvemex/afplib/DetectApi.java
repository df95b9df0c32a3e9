package com.torvemex.afplib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

import com.torvemex.form.JsonCallback;
import com.torvemex.form.RequestForm;

/**
 * Queries of the detection server. Every request carries the credentials and the user id as form
 * fields. Answers reach JsonCallback.onResponse on the main thread, where the service's handler
 * runs; failed requests and error answers are logged and get no callback.
 *
 * The server's URL is the system property afplib.api_url, read at each request.
 */
final class DetectApi {
    static final String tag = DetectApi.class.getSimpleName();
    static final String DEFAULT_URL = "http://localhost:8300";

    private static volatile String appId = "";
    private static volatile String secretKey = "";
    private static volatile String userId = "";

    /**
     * Detect queries are sent one at a time, in order, off the calling thread.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "afplib-detect");
            t.setDaemon(true);
            return t;
        }
    });

    static void setCredentials(String appId, String secretKey) {
        DetectApi.appId = appId == null ? "" : appId;
        DetectApi.secretKey = secretKey == null ? "" : secretKey;
    }

    static void setUserId(String userId) {
        DetectApi.userId = userId == null ? "" : userId;
    }

    /**
     * Sends a batch's fingerprint as a file part and waits for the answer: call it from the
     * capture thread, never from the main thread.
     */
    static void queryCandidates(byte[] fingerprint, JsonCallback callback) {
        RequestForm form = credentials();
        form.addFile("fingerprint", new ByteArrayInputStream(fingerprint));
        post("/candidates", form, callback);
    }

    /**
     * Asks what runs now on the channel and waits for the answer: call it from a worker thread.
     */
    static void pollChannel(String channel, JsonCallback callback) {
        RequestForm form = credentials();
        form.addParam("channel", channel);
        post("/channel", form, callback);
    }

    /**
     * Asks for the catalog entry of a candidate. Returns at once; the query is queued.
     */
    static void detect(String type, String title, String positionMs, String channel, final JsonCallback callback) {
        final RequestForm form = credentials();
        form.addParam("type", type);
        form.addParam("title", title);
        form.addParam("position", positionMs);
        form.addParam("channel", channel);
        queue.execute(new Runnable() {
            @Override
            public void run() {
                post("/detect", form, callback);
            }
        });
    }

    private static RequestForm credentials() {
        RequestForm form = new RequestForm();
        form.addParam("appId", appId);
        form.addParam("secretKey", secretKey);
        form.addParam("userId", userId);
        return form;
    }

    /**
     * POSTs the form's entity (URL-encoded, or multipart with a file) and hands a 200 answer's
     * JSON to the callback on the main thread.
     */
    private static void post(String path, RequestForm form, final JsonCallback callback) {
        String url = System.getProperty("afplib.api_url", DEFAULT_URL) + path;
        HttpURLConnection connection = null;
        try {
            HttpEntity entity = form.toEntity();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            connection.setFixedLengthStreamingMode(entity.getContentLength());
            OutputStream out = connection.getOutputStream();
            entity.writeTo(out);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (in != null && (read = in.read(buffer)) != -1)
                body.write(buffer, 0, read);
            if (in != null)
                in.close();
            String text = body.toString("UTF-8");
            if (status != 200) {
                Log.w(tag, url + " answered " + status + ": " + text);
                return;
            }
            final JSONObject answer = new JSONObject(text);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(answer);
                }
            });
        } catch (IOException e) {
            Log.w(tag, url + " failed", e);
        } catch (JSONException e) {
            Log.w(tag, url + " gave no JSON", e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
