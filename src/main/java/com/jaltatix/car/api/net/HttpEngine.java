/*
 * Sends a request body over HttpURLConnection and returns the reply in one of three forms: UTF-8
 * text, a VoiceBO holding raw bytes plus a Remain count, or plain bytes. It can target one server
 * or try a list of fallback servers. Every public method builds its connection through
 * getConnection, which copies the non-null entries of paramsMap into URL-encoded request headers.
 * The method then writes the body, checks the status code and reads the whole reply. The array
 * overloads try URLs in order and stop at the first non-null result. On a 401 they build an auth
 * entry from TelNum, Password and the server's Rand header, add it to the caller's paramsMap, and
 * retry that URL once through the single-URL overload.
 */
package com.jaltatix.car.api.net;

import android.util.Log;

import com.jaltatix.car.app.util.EncryptUtil;
import com.jaltatix.car.entity.VoiceBO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpEngine {

    private static final String TAG = "HttpEngine";

    private static final String ENCODE_TYPE = "UTF-8";

    /**
     * Created on the first getInstance call and then reused; the class holds no per-request
     * fields, so every call opens its own connection.
     */
    private static HttpEngine instance = null;

    /**
     * Milliseconds used for both the connect timeout and the read timeout, so an unreachable
     * server can hold one URL attempt for about 10 s before the next URL is tried.
     */
    private static final int TIME_OUT = 10000;

    public static HttpEngine getInstance() {
        if (instance == null) {
            instance = new HttpEngine();
        }
        return instance;
    }

    /**
     * Configures but does not connect the connection, because request headers can only be set
     * before connect(). An IOException is only logged. If it came from parsing or opening the URL,
     * null is returned, and the caller's next call on it throws inside the caller's own try, so
     * that URL simply counts as failed.
     */
    private HttpURLConnection getConnection(String serverUrl, String requestMethod, Map<String, String> paramsMap) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(requestMethod);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setReadTimeout(TIME_OUT);
            connection.setConnectTimeout(TIME_OUT);
            connection.setRequestProperty("contentType", ENCODE_TYPE);
            // Asks the server to close the socket after the reply, which matches the disconnect()
            // that every branch of the callers makes.
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Response-Type", "json");
            if (paramsMap == null) {
                return connection;
            }
            for (String key : paramsMap.keySet()) {
                // The password only makes the auth that answers a 401; it is never sent itself.
                if (paramsMap.get(key) == null || key.equals("Password")) {
                    continue;
                }
                // Only values are URL-encoded as UTF-8, not keys. For example, a value "+86 1" is
                // sent as "%2B86+1", so the server has to decode it.
                connection.setRequestProperty(key, URLEncoder.encode(paramsMap.get(key), ENCODE_TYPE));
            }
        } catch (IOException e) {
            Log.i(TAG, "getConnection: " + e.getMessage());
        }
        return connection;
    }

    /**
     * Tries each URL in turn with the same paramsMap and body. It returns the first 200 reply
     * decoded as UTF-8, or null when the array is empty or every URL fails. An exception for one
     * URL is logged and the loop moves on to the next one.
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
                HttpURLConnection connection = getConnection(serverUrl, requestMethod, paramsMap);

                // Set only for a positive length and before connect(); with length zero or less
                // nothing is written, and data is never read.
                if (length > 0) {
                    connection.setRequestProperty("Content-Length", String.valueOf(length));
                }
                connection.connect();
                if (length > 0) {
                    OutputStream os = connection.getOutputStream();
                    // Sends bytes 0 to length-1, so data must hold at least length bytes; a
                    // shorter array throws, and this URL is skipped.
                    os.write(data, 0, length);
                    os.flush();
                    os.close();
                }
                // The later else-if checks call getResponseCode again, but the connection keeps
                // the status from the first call, so the request is not sent twice.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies the stream 1024 bytes at a time until read returns -1, so the whole
                    // body sits in memory. Decoding only after the loop keeps a multi-byte UTF-8
                    // character intact even when it is split across two reads.
                    while ((len = is.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    is.close();
                    baos.close();
                    connection.disconnect();
                    result = new String(baos.toByteArray(), ENCODE_TYPE);
                    Log.i(TAG, "postHandle response: " + result);
                    break;
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String newServerURL = "";
                    result = postHandle(newServerURL, requestMethod, paramsMap, data, length);
                    connection.disconnect();
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.i(TAG, "getResponseCode: 401 ,rand = " + connection.getHeaderField("Rand"));
                    String rand = connection.getHeaderField("Rand");
                    // The joined text is TelNum, then Password, then Rand, in that order; a
                    // missing entry joins as the word null. A null paramsMap throws here, and the
                    // catch logs it before the next URL is tried.
                    String auth = EncryptUtil.SHA1(paramsMap.get("TelNum") + paramsMap.get("Password") + rand);
                    // Stored in the caller's map, so getConnection sends it as a header on the
                    // retry and on any later call that reuses this map.
                    paramsMap.put("auth", auth);
                    // The single-URL overload has no 401 branch, so a second 401 returns null and
                    // the loop goes on to the next URL.
                    result = postHandle(serverUrl, requestMethod, paramsMap, data, length);
                    connection.disconnect();
                } else {
                    Log.i(TAG, "getResponseCode: " + connection.getResponseCode());
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "postHandle error:" + e.getMessage());
            }
            // Picks up results from the branches that do not break themselves; the 200 branch has
            // already left the loop.
            if (result != null) {
                break;
            }

        }
        return result;
    }

    /**
     * Makes one attempt at serverUrl and returns the UTF-8 reply only for status 200. Any other
     * status, including 302 and 401, and any exception give null, so a retry from the array
     * overload never recurses again.
     */
    public String postHandle(String serverUrl, String requestMethod, Map<String, String> paramsMap, byte[] data,
                             int length) {
        if (serverUrl == null) {
            return null;
        }
        String result = null;

        try {
            HttpURLConnection connection = getConnection(serverUrl, requestMethod, paramsMap);
            if (length > 0) {
                connection.setRequestProperty("Content-Length", String.valueOf(length));
            }
            connection.connect();

            if (length > 0) {
                OutputStream os = connection.getOutputStream();
                os.write(data, 0, length);
                os.flush();
                os.close();
            }

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }
                is.close();
                baos.close();
                connection.disconnect();
                result = new String(baos.toByteArray(), ENCODE_TYPE);
                Log.i(TAG, "postHandle response: " + result);
            } else {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "postHandle error:" + e.getMessage());
        }
        return result;
    }

    /**
     * Uses the same fallback loop as the text postHandle, but keeps a 200 reply as raw bytes in a
     * VoiceBO together with the Remain header. The 401 retry goes through the single-URL
     * postVoiceHandle.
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
                HttpURLConnection connection = getConnection(serverUrl, requestMethod, paramsMap);

                if (length > 0) {
                    connection.setRequestProperty("Content-Length", String.valueOf(length));
                }
                connection.connect();

                if (length > 0) {
                    OutputStream os = connection.getOutputStream();
                    os.write(data, 0, length);
                    os.flush();
                    os.close();
                }
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    VoiceBO currentVoice = new VoiceBO();
                    String remain = connection.getHeaderField("Remain");
                    if (remain != null) {
                        // A Remain value that is not a decimal int throws NumberFormatException,
                        // which drops this whole reply and moves on to the next URL. A missing
                        // header just leaves setRemain uncalled.
                        currentVoice.setRemain(Integer.valueOf(remain));
                    }

                    InputStream is = connection.getInputStream();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    is.close();
                    baos.close();
                    connection.disconnect();
                    // Stored exactly as received, with no charset decoding.
                    currentVoice.setVoiceData(baos.toByteArray());
                    result = currentVoice;
                    break;
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String newServerURL = "";
                    result = postVoiceHandle(newServerURL, requestMethod, paramsMap, data, length);
                    connection.disconnect();
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.i(TAG, "getResponseCode: 401 ,rand = " + connection.getHeaderField("Rand"));
                    String rand = connection.getHeaderField("Rand");
                    String auth = EncryptUtil.SHA1(paramsMap.get("TelNum") + paramsMap.get("Password") + rand);
                    paramsMap.put("auth", auth);
                    result = postVoiceHandle(serverUrl, requestMethod, paramsMap, data, length);
                    connection.disconnect();
                } else {
                    Log.i(TAG, "getResponseCode: " + connection.getResponseCode());
                    connection.disconnect();
                }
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
     * Makes one attempt and returns a VoiceBO only for status 200; every other status or exception
     * gives null.
     */
    public VoiceBO postVoiceHandle(String serverUrl, String requestMethod, Map<String, String> paramsMap, byte[] data,
                                   int length) {
        if (serverUrl == null) {
            return null;
        }
        VoiceBO result = null;
        try {
            HttpURLConnection connection = getConnection(serverUrl, requestMethod, paramsMap);

            if (length > 0) {
                connection.setRequestProperty("Content-Length", String.valueOf(length));
            }
            connection.connect();

            if (length > 0) {
                OutputStream os = connection.getOutputStream();
                os.write(data, 0, length);
                os.flush();
                os.close();
            }
            // Remain is read from the headers before the body stream is opened, just as in the
            // array overload.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                VoiceBO currentVoice = new VoiceBO();
                String remain = connection.getHeaderField("Remain");
                if (remain != null) {
                    currentVoice.setRemain(Integer.valueOf(remain));
                }

                InputStream is = connection.getInputStream();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }
                is.close();
                baos.close();
                connection.disconnect();
                currentVoice.setVoiceData(baos.toByteArray());
                result = currentVoice;
            } else {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "postHandle error:" + e.getMessage());
        }
        return result;
    }

    /**
     * Fallback loop that returns the first 200 body as raw bytes. It has no 302 or 401 branch, so
     * an unauthorized reply just moves on to the next URL.
     */
    public byte[] postHandleReturnBytes(String[] serverUrls, String requestMethod, Map<String, String> paramsMap, byte[] data, int length) {
        if (serverUrls == null) {
            return null;
        }
        byte[] result = null;
        for (int i = 0; i < serverUrls.length; i++) {
            String serverUrl = serverUrls[i];
            try {
                HttpURLConnection connection = getConnection(serverUrl, requestMethod, paramsMap);
                if (length > 0) {
                    connection.setRequestProperty("Content-Length", String.valueOf(length));
                }
                connection.connect();
                if (length > 0) {
                    OutputStream os = connection.getOutputStream();
                    os.write(data, 0, length);
                    os.flush();
                    os.close();
                }

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    is.close();
                    baos.close();
                    connection.disconnect();
                    result = baos.toByteArray();
                    Log.i(TAG, "postHandle response: " + result);
                    break;
                } else {
                    connection.disconnect();
                }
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
