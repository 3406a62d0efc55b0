/*
 * Sends one HTTP GET or POST and reports the result through an AsyncHttpEvents callback, either on
 * a new thread (send) or on the caller's thread (sendByCurrentThread). Both entry points run
 * sendHttpMessage. For GET it first appends the params map to the URL as a query string. It then
 * sets up the connection, writes any POST body and reads the whole response as text. A 200 or 304
 * goes to onHttpComplete; other statuses, I/O failures and TLS setup failures go to onHttpError.
 */
package com.zalmevik.live.plugin.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class AsyncHttpURLConnection {
    /**
     * Lower bound for timeOut, used for both connect and read. Both constructors raise a smaller
     * value to 3000 ms: 1000 becomes 3000, while 5000 is kept.
     */
    private static final int HTTP_TIMEOUT_MS = 3000;


    public static enum HTTPMETHOD {
        GET,
        POST
    }

    /**
     * When set, this value is sent as Content-Type; when null the request uses text/plain;
     * charset=utf-8 instead.
     */
    private String          contentType;
    /**
     * Appended after any User-Agent already present on the connection, separated by a space; used
     * alone otherwise.
     */
    private String          userAgent;
    private String          urlStr;
    private final String    message;
    private int             timeOut;
    /**
     * Only the params constructor sets this, so requests built with the other constructor never
     * get a query string appended.
     */
    private HashMap<String, String> params;

    private final HTTPMETHOD         method;
    private final AsyncHttpEvents    events;

    public AsyncHttpURLConnection(HTTPMETHOD httpMethod, String url, String message, AsyncHttpEvents events, int timeoutMillis) {
        this.method = httpMethod;
        this.urlStr = url;
        this.message = message;
        this.events = events;
        this.timeOut = (timeoutMillis >= HTTP_TIMEOUT_MS ? timeoutMillis : HTTP_TIMEOUT_MS);
    }

    /**
     * Always builds a GET; params become the query string when the request is sent.
     */
    public AsyncHttpURLConnection(HashMap<String, String> params, String url, String message, AsyncHttpEvents events, int timeoutMillis) {
        this.method = HTTPMETHOD.GET;
        this.params = params;
        this.urlStr = url;
        this.message = message;
        this.events = events;
        this.timeOut = (timeoutMillis >= HTTP_TIMEOUT_MS ? timeoutMillis : HTTP_TIMEOUT_MS);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Runs the request synchronously, so callbacks fire on the calling thread. Only TLS setup
     * failures are caught here; I/O failures are handled inside sendHttpMessage.
     */
    public void sendByCurrentThread() {
        try {
            sendHttpMessage();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            events.onHttpError(e);
        }
    }

    // Send the request on a new thread.
    public void send() {
        // Each call starts its own new thread, and the AsyncHttpEvents callbacks run on that
        // thread, not on the caller's.
        Runnable runHttp = new Runnable() {
            public void run() {
                try {
                    sendHttpMessage();
                } catch (NoSuchAlgorithmException | KeyManagementException e) {
                    e.printStackTrace();
                    events.onHttpError(e);
                }
            }
        };
        new Thread(runHttp).start();
    }

    // Send |message| to |url|.  |message| may be null for HTTP GET.
    private void sendHttpMessage() throws NoSuchAlgorithmException, KeyManagementException{
        // Installs a new TLS context with the platform default key and trust managers as the
        // default socket factory for HTTPS connections opened afterwards in the process. A failure
        // here escapes to send or sendByCurrentThread.
        if (urlStr != null && urlStr.startsWith("https")) {
            Log.d("Debug","AsyncHttpURLConnection.sendHttpMessage(): [] do ssl for https");
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }

        try {
            if (method == HTTPMETHOD.GET){
                // Rewrites urlStr in place with the encoded query, so it must run before the URL
                // object is built below.
                encodeUrlWithParams();
            }

            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A null message leaves an empty body, which is normal for GET and gives a zero-length
            // POST.
            byte[] postData = new byte[0];
            if (message != null) {
                postData = message.getBytes("UTF-8");
            }
            connection.setRequestMethod(method.name());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            connection.addRequestProperty("origin", url.getHost());
            boolean doOutput = false;
            if (method == HTTPMETHOD.POST) {
                doOutput = true;
                // Fixed-length streaming sends a Content-Length equal to the UTF-8 byte count,
                // e.g. 3 for "abc", and the bytes written must match it.
                connection.setFixedLengthStreamingMode(postData.length);
            }
            connection.setDoOutput(doOutput);

            if (contentType == null)
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            else
                connection.setRequestProperty("Content-Type", contentType);
            if (userAgent != null) {
                String agent = connection.getRequestProperty("user-Agent");
                connection.setRequestProperty("user-Agent", agent == null ? userAgent : agent + " " + userAgent);
            }

            // Send POST request.
            if (doOutput && postData.length > 0) {
                // With an empty POST body nothing is written; the zero Content-Length set above
                // still goes out.
                OutputStream outStream = connection.getOutputStream();
                outStream.write(postData);
                outStream.close();
            }

            // getResponseCode() to trigger the request.
            int responseCode = connection.getResponseCode();
            // Only 200 and 304 count as success. A 304 is drained like any body, so an empty
            // response reaches onHttpComplete as an empty string.
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_NOT_MODIFIED) {
                InputStream responseStream = connection.getInputStream();
                String response = drainStream(responseStream);
                responseStream.close();
                connection.disconnect();
                Log.d("Debug", "AsyncHttpURLConnection.sendHttpMessage(): [] " + urlStr + "  " + response);
                events.onHttpComplete(response);
            }
            else {
                // getHeaderField(null) returns the HTTP status line, so the error text carries the
                // server's status code and reason.
                String responseError = "Non-200 response to " + method + " to URL: " + url + " : "
                        + connection.getHeaderField(null);
                Log.d("Debug", "AsyncHttpURLConnection.sendHttpMessage(): [] " + responseError);
                events.onHttpError(new Exception(responseError));
                connection.disconnect();
                return;
            }
        } catch (IOException e) {
            // Reached for malformed URLs, encoding failures, timeouts and failed connections
            // alike; the callback gets the raw exception.
            events.onHttpError(e);
        }
    }

    /**
     * Builds "?k1=v1&k2=v2" from params and appends it to urlStr, e.g. {"a": "x y"} gives
     * "?a=x+y". Keys starting with "token" go in with key and value unencoded; all others are
     * URL-encoded. Order follows HashMap iteration and is unspecified. An empty map leaves only
     * "?", which deleteCharAt removes, so urlStr stays unchanged.
     */
    private String encodeUrlWithParams() throws UnsupportedEncodingException {
        if (null != params){
            StringBuffer buffer = new StringBuffer();
            buffer.append("?");
            String key;
            for (Iterator<String> iterator = params.keySet().iterator();iterator.hasNext();){
                key = iterator.next();
                if (key.startsWith("token")) {
                    buffer.append(key);
                    buffer.append("=");
                    // A null token value is appended as the text null.
                    buffer.append(params.get(key));
                    buffer.append("&");
                }
                else{
                    buffer.append(URLEncoder.encode(key,"UTF-8"));
                    buffer.append("=");
                    // URLEncoder.encode throws on a null value, so every non-token entry needs a
                    // non-null value.
                    buffer.append(URLEncoder.encode(params.get(key),"UTF-8"));
                    buffer.append("&");
                }
            }
            buffer.deleteCharAt(buffer.length() - 1);
            urlStr += buffer.toString();
        }
        Log.d("Debug", "AsyncHttpURLConnection.encodeUrlWithParams(): [] " + urlStr);
        return urlStr;
    }


    /**
     * The \\A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token. An empty stream has no token and yields an empty string.
     */
    private static String drainStream(InputStream in) {
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Receives the outcome of a request; when send() is used, both methods run on the worker
     * thread.
     */
    public interface AsyncHttpEvents {
        public void onHttpError(Exception e);
        public void onHttpComplete(String response);
    }

    public class NullHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.d("Debug", "NullHostNameVerifier.verify(): [hostname, session] " + hostname);
            return true;
        }

    }
}
