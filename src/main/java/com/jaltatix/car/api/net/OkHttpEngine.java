package com.jaltatix.car.api.net;

import android.util.Log;

import com.jaltatix.car.app.util.EncryptUtil;
import com.jaltatix.car.entity.VoiceBO;

import java.io.UnsupportedEncodingException;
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

    private static OkHttpEngine instance = null;

    public static final MediaType MediaType_Stream = MediaType.parse("application/octet-stream");
    private OkHttpClient client = new OkHttpClient();

    public static OkHttpEngine getInstance()
    {
        if (instance == null)
            instance = new OkHttpEngine();
        return instance;
    }

    private Request.Builder getBuilder(String serverUrl, Map<String, String> paramsMap) {
        Request.Builder requestbBuilder = new Request.Builder().url(serverUrl);
        requestbBuilder.addHeader("contentType", ENCODE_TYPE);
        requestbBuilder.addHeader("Connection", "close");
        requestbBuilder.addHeader("Response-Type", "json");
        if (paramsMap == null) {
            return requestbBuilder;
        }
        for (String key : paramsMap.keySet()) {
            // The password only makes the auth that answers a 401; it is never sent itself.
            if (paramsMap.get(key) == null || key.equals("Password")) {
                continue;
            }
            try {
                requestbBuilder.addHeader(key, URLEncoder.encode(paramsMap.get(key), ENCODE_TYPE));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return requestbBuilder;
    }

    public String postHandle(String[] serverUrls, String requestMethod, Map<String, String> paramsMap,
                             byte[] data, int length) {
        if (serverUrls == null) {
            return null;
        }
        String result = null;
        for (int i = 0; i < serverUrls.length; i++) {
            String serverUrl = serverUrls[i];
            try {
                Request.Builder requestbBuilder = getBuilder(serverUrl,paramsMap);
                if (length > 0) {
                    requestbBuilder.addHeader("Content-Length", String.valueOf(length));
                    RequestBody body = RequestBody.create(MediaType_Stream, data);
                    requestbBuilder.post(body);
                }
                Request request = requestbBuilder.build();
                Call call = client.newCall(request);
                Response response = call.execute();
                if (response.code() == 200) {
                    result = new String(response.body().bytes(), ENCODE_TYPE);
                    Log.i(TAG, "postHandle response: " + result);
                    break;
                } else if (response.code() == 302) {
                    String newServerURL = "";
                    result = postHandle(newServerURL, requestMethod, paramsMap, data, length);
                } else if (response.code() == 401) {
                    Log.i(TAG, "getResponseCode: 401 ,rand = " + response.header("Rand"));
                    String rand = response.header("Rand");
                    String auth = EncryptUtil.SHA1(paramsMap.get("TelNum") + paramsMap.get("Password") + rand);
                    paramsMap.put("auth", auth);
                    result = postHandle(serverUrl, requestMethod, paramsMap, data, length);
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


    public String postHandle(String serverUrl, String requestMethod, Map<String, String> paramsMap, byte[] data,
                             int length) {
        if (serverUrl == null) {
            return null;
        }
        String result = null;

        try {
            Request.Builder requestbBuilder = getBuilder(serverUrl,paramsMap);
            if (length > 0) {
                requestbBuilder.addHeader("Content-Length", String.valueOf(length));
                RequestBody body = RequestBody.create(MediaType_Stream, data);
                requestbBuilder.post(body);
            }
            Request request = requestbBuilder.build();
            Call call = client.newCall(request);
            Response response = call.execute();
            if (response.code() == 200) {
                result = new String(response.body().bytes(), ENCODE_TYPE);
                Log.e(TAG, "postHandle response: " + result);
            }
            response.close();
        } catch (Exception e) {
            Log.e(TAG, "postHandle error:" + e.getMessage());
        }
        return result;
    }

    public VoiceBO postVoiceHandle(String[] serverUrls, String requestMethod, Map<String, String> paramsMap, byte[] data,
                                   int length) {
        if (serverUrls == null) {
            return null;
        }
        VoiceBO result = null;
        for (int i = 0; i < serverUrls.length; i++) {
            String serverUrl = serverUrls[i];
            try {
                Request.Builder requestbBuilder = getBuilder(serverUrl,paramsMap);
                if (length > 0) {
                    requestbBuilder.addHeader("Content-Length", String.valueOf(length));
                    RequestBody body = RequestBody.create(MediaType_Stream, data);
                    requestbBuilder.post(body);
                }
                Request request = requestbBuilder.build();
                Call call = client.newCall(request);
                Response response = call.execute();

                if (response.code() == 200) {
                    VoiceBO currentVoice = new VoiceBO();
                    String remain = response.header("Remain");
                    if (remain != null) {
                        currentVoice.setRemain(Integer.valueOf(remain));
                    }
                    currentVoice.setVoiceData(response.body().bytes());
                    result = currentVoice;
                    break;
                } else if (response.code() == 302) {
                    String newServerURL = "";
                    result = postVoiceHandle(newServerURL, requestMethod, paramsMap, data, length);
                } else if (response.code() == 401) {
                    Log.i(TAG, "getResponseCode: 401 ,rand = " + response.header("Rand"));
                    String rand = response.header("Rand");
                    String auth = EncryptUtil.SHA1(paramsMap.get("TelNum") + paramsMap.get("Password") + rand);
                    paramsMap.put("auth", auth);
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

    public VoiceBO postVoiceHandle(String serverUrl, String requestMethod, Map<String, String> paramsMap, byte[] data,
                                   int length) {
        if (serverUrl == null) {
            return null;
        }
        VoiceBO result = null;
        try {
            Request.Builder requestbBuilder = getBuilder(serverUrl,paramsMap);
            if (length > 0) {
                requestbBuilder.addHeader("Content-Length", String.valueOf(length));
                RequestBody body = RequestBody.create(MediaType_Stream, data);
                requestbBuilder.post(body);
            }
            Request request = requestbBuilder.build();
            Call call = client.newCall(request);
            Response response = call.execute();

            if (response.code() == 200) {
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

    public byte[] postHandleReturnBytes(String[] serverUrls, String requestMethod, Map<String, String> paramsMap, byte[] data, int length) {
        if (serverUrls == null) {
            return null;
        }
        byte[] result = null;
        for (int i = 0; i < serverUrls.length; i++) {
            String serverUrl = serverUrls[i];
            try {
                Request.Builder requestbBuilder = getBuilder(serverUrl,paramsMap);
                if (length > 0) {
                    requestbBuilder.addHeader("Content-Length", String.valueOf(length));
                    RequestBody body = RequestBody.create(MediaType_Stream, data);
                    requestbBuilder.post(body);
                }
                Request request = requestbBuilder.build();
                Call call = client.newCall(request);
                Response response = call.execute();

                if (response.code() == 200) {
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
