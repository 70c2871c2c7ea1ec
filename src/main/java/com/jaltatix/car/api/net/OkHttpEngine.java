/*
 * Sends requests through one shared OkHttpClient and returns the reply as UTF-8 text, as a VoiceBO
 * holding bytes plus a Remain count, or as raw bytes. getBuilder turns paramsMap into URL-encoded
 * headers. Each public method then adds the body, runs the call synchronously with execute() and
 * reads the reply. The array overloads try URLs in order and stop at the first non-null result. On
 * a 401 they put an auth value built from TelNum, Password and the Rand header into paramsMap and
 * retry that URL once through the single-URL overload. Because execute() blocks, these methods
 * have to run off the Android main thread.
 */
package com.jaltatix.car.api.net;

import android.util.Log;

import com.jaltatix.car.app.util.EncryptUtil;
import com.jaltatix.car.entity.VoiceBO;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpEngine {

    private static final String TAG = "OkHttpEngine";

    private static final String ENCODE_TYPE = "UTF-8";

    /**
     * Created on the first getInstance call and then reused, so every caller shares the same
     * client.
     */
    private static OkHttpEngine instance = null;

    /**
     * Content type for every request that has a body; the bytes are sent as given, with no
     * charset.
     */
    public static final MediaType MediaType_Stream = MediaType.parse("application/octet-stream");
    /**
     * One client for all calls, so the connection pool is shared; OkHttp's default timeouts apply
     * because none are set here.
     */
    private OkHttpClient client = new OkHttpClient();

    public static OkHttpEngine getInstance()
    {
        if (instance == null)
            instance = new OkHttpEngine();
        return instance;
    }

    private Request.Builder getBuilder(String serverUrl, Map<String, String> paramsMap) {
        // url() throws IllegalArgumentException for a string that is not an http or https URL; the
        // callers catch it and count that URL as failed.
        Request.Builder requestBuilder = new Request.Builder().url(serverUrl);
        // A new builder is made for every attempt, so headers from an earlier attempt are not
        // carried over, but entries added to paramsMap are.
        requestBuilder.addHeader("contentType", ENCODE_TYPE);
        requestBuilder.addHeader("Connection", "close");
        requestBuilder.addHeader("Response-Type", "json");
        if (paramsMap == null) {
            return requestBuilder;
        }
        for (String key : paramsMap.keySet()) {
            // The password only makes the auth that answers a 401; it is never sent itself.
            if (paramsMap.get(key) == null || key.equals("Password")) {
                continue;
            }
            try {
                // Encoding also keeps header values in the ASCII range that OkHttp accepts. For
                // example, "+86 1" is sent as "%2B86+1".
                requestBuilder.addHeader(key, URLEncoder.encode(paramsMap.get(key), ENCODE_TYPE));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this branch is not reached in practice;
                // if it were, the header would just be left out.
                e.printStackTrace();
            }
        }
        return requestBuilder;
    }

    /**
     * Returns the first 200 body decoded as UTF-8, or null when the array is empty or every URL
     * fails. An exception for one URL is logged and the loop goes on.
     */
    public String postHandle(String[] serverUrls, String requestMethod, Map<String, String> paramsMap,
                             byte[] data, int length) {
        if (serverUrls == null) {
            return null;
        }
        String result = null;
        for (int i = 0; i < serverUrls.length; i++) {
            String serverUrl = serverUrls[i];
            try {
                Request.Builder requestBuilder = getBuilder(serverUrl,paramsMap);
                if (length > 0) {
                    // The body wraps the whole data array, so this header matches the body only
                    // when length equals data.length. With length zero or less no body is
                    // attached, and OkHttp keeps its default GET.
                    requestBuilder.addHeader("Content-Length", String.valueOf(length));
                    RequestBody body = RequestBody.create(MediaType_Stream, data);
                    requestBuilder.post(body);
                }
                Request request = requestBuilder.build();
                Call call = client.newCall(request);
                // Blocks until the response headers arrive; an IOException, such as from an
                // unreachable server, is caught below and the next URL is tried.
                Response response = call.execute();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    result = new String(response.body().bytes(), ENCODE_TYPE);
                    Log.i(TAG, "postHandle response: " + result);
                    break;
                } else if (response.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String newServerURL = "";
                    result = postHandle(newServerURL, requestMethod, paramsMap, data, length);
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.i(TAG, "getResponseCode: 401 ,rand = " + response.header("Rand"));
                    String rand = response.header("Rand");
                    // Built from TelNum, Password and Rand joined in that order; a null paramsMap
                    // throws here, and the catch moves on to the next URL.
                    String auth = EncryptUtil.SHA1(paramsMap.get("TelNum") + paramsMap.get("Password") + rand);
                    paramsMap.put("auth", auth);
                    // The single-URL overload has no 401 branch, so this is the only retry for
                    // this URL.
                    result = postHandle(serverUrl, requestMethod, paramsMap, data, length);
                } else {
                    Log.i(TAG, "getResponseCode: " + response.code());
                }
                // Returns the connection to the client's pool for the branches that did not break.
                response.close();
            } catch (Exception e) {
                Log.e(TAG, "postHandle error:" + e.getMessage());
            }
            // Picks up results from the 302 and 401 branches, which do not break themselves.
            if (result != null) {
                break;
            }

        }
        return result;
    }


    /**
     * Makes one attempt at serverUrl and returns the UTF-8 body for status 200, or null for every
     * other status and for any exception. It has no 302 or 401 handling, which keeps the array
     * overload's retry to a single step.
     */
    public String postHandle(String serverUrl, String requestMethod, Map<String, String> paramsMap, byte[] data,
                             int length) {
        if (serverUrl == null) {
            return null;
        }
        String result = null;

        try {
            Request.Builder requestBuilder = getBuilder(serverUrl,paramsMap);
            if (length > 0) {
                requestBuilder.addHeader("Content-Length", String.valueOf(length));
                RequestBody body = RequestBody.create(MediaType_Stream, data);
                requestBuilder.post(body);
            }
            Request request = requestBuilder.build();
            Call call = client.newCall(request);
            Response response = call.execute();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                result = new String(response.body().bytes(), ENCODE_TYPE);
                Log.e(TAG, "postHandle response: " + result);
            }
            response.close();
        } catch (Exception e) {
            Log.e(TAG, "postHandle error:" + e.getMessage());
        }
        return result;
    }

    /**
     * Uses the same fallback loop as the text postHandle, but keeps a 200 reply as raw bytes in a
     * VoiceBO together with the Remain header.
     */
    public VoiceBO postVoiceHandle(String[] serverUrls, String requestMethod, Map<String, String> paramsMap, byte[] data,
                                   int length) {
        if (serverUrls == null) {
            return null;
        }
        VoiceBO result = null;
        for (int i = 0; i < serverUrls.length; i++) {
            String serverUrl = serverUrls[i];
            try {
                Request.Builder requestBuilder = getBuilder(serverUrl,paramsMap);
                if (length > 0) {
                    requestBuilder.addHeader("Content-Length", String.valueOf(length));
                    RequestBody body = RequestBody.create(MediaType_Stream, data);
                    requestBuilder.post(body);
                }
                Request request = requestBuilder.build();
                Call call = client.newCall(request);
                Response response = call.execute();

                if (response.code() == HttpURLConnection.HTTP_OK) {
                    VoiceBO currentVoice = new VoiceBO();
                    String remain = response.header("Remain");
                    if (remain != null) {
                        // A Remain value that is not a decimal int throws NumberFormatException,
                        // which drops this reply and moves on to the next URL; a missing header
                        // leaves setRemain uncalled.
                        currentVoice.setRemain(Integer.valueOf(remain));
                    }
                    currentVoice.setVoiceData(response.body().bytes());
                    result = currentVoice;
                    break;
                } else if (response.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String newServerURL = "";
                    result = postVoiceHandle(newServerURL, requestMethod, paramsMap, data, length);
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.i(TAG, "getResponseCode: 401 ,rand = " + response.header("Rand"));
                    String rand = response.header("Rand");
                    String auth = EncryptUtil.SHA1(paramsMap.get("TelNum") + paramsMap.get("Password") + rand);
                    paramsMap.put("auth", auth);
                    // Retries through the single-URL postVoiceHandle, which returns null on a
                    // second 401.
                    result = postVoiceHandle(serverUrl, requestMethod, paramsMap, data, length);
                } else {
                    Log.i(TAG, "getResponseCode: " + response.code());
                }
                response.close();
            } catch (Exception e) {
                Log.e(TAG, "postHandle error:" + e.getMessage());
            }
            if (result != null) {
                break;
            }

        }
        return result;
    }

    /**
     * Makes one attempt and returns a VoiceBO only for status 200; other statuses are logged and
     * give null.
     */
    public VoiceBO postVoiceHandle(String serverUrl, String requestMethod, Map<String, String> paramsMap, byte[] data,
                                   int length) {
        if (serverUrl == null) {
            return null;
        }
        VoiceBO result = null;
        try {
            Request.Builder requestBuilder = getBuilder(serverUrl,paramsMap);
            if (length > 0) {
                requestBuilder.addHeader("Content-Length", String.valueOf(length));
                RequestBody body = RequestBody.create(MediaType_Stream, data);
                requestBuilder.post(body);
            }
            Request request = requestBuilder.build();
            Call call = client.newCall(request);
            Response response = call.execute();

            if (response.code() == HttpURLConnection.HTTP_OK) {
                VoiceBO currentVoice = new VoiceBO();
                String remain = response.header("Remain");
                if (remain != null) {
                    currentVoice.setRemain(Integer.valueOf(remain));
                }
                currentVoice.setVoiceData(response.body().bytes());
                result = currentVoice;
            } else {
                Log.i(TAG, "getResponseCode: " + response.code());
            }
            response.close();
        } catch (Exception e) {
            Log.e(TAG, "postHandle error:" + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the first 200 body as raw bytes. It has no 302 or 401 branch, so every other status
     * closes the response and the next URL is tried.
     */
    public byte[] postHandleReturnBytes(String[] serverUrls, String requestMethod, Map<String, String> paramsMap, byte[] data, int length) {
        if (serverUrls == null) {
            return null;
        }
        byte[] result = null;
        for (int i = 0; i < serverUrls.length; i++) {
            String serverUrl = serverUrls[i];
            try {
                Request.Builder requestBuilder = getBuilder(serverUrl,paramsMap);
                if (length > 0) {
                    requestBuilder.addHeader("Content-Length", String.valueOf(length));
                    RequestBody body = RequestBody.create(MediaType_Stream, data);
                    requestBuilder.post(body);
                }
                Request request = requestBuilder.build();
                Call call = client.newCall(request);
                Response response = call.execute();

                if (response.code() == HttpURLConnection.HTTP_OK) {
                    result = response.body().bytes();
                    Log.i(TAG, "postHandle response: " + result);
                    break;
                }
                response.close();
            } catch (Exception e) {
                Log.e(TAG, "postHandle error:" + e.getMessage());
            }
            if (result != null) {
                break;
            }

        }
        return result;
    }
}
