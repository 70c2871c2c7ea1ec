package com.jaltatix.car;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.bk.webrtc.Apm;
import com.jaltatix.PocEngine;
import com.jaltatix.Tts;
import com.jaltatix.car.audio.Vocoder;

import io.flutter.Log;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class MainActivity extends FlutterFragmentActivity {
    private Tts tts=new Tts();
    private static final String Tag = "MainActivity";
    private static final String MethodChannelName = "com.jaltatix.car";
    private MethodChannel methodChannel;
    private PocEngine pocEngine;
    private SoundPlayer soundPlayer;
    private Handler handler = new Handler();
    private SetTimerCallback setTimerCallback;

    public MainActivity() {
        pocEngine = new PocEngine(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundPlayer = new SoundPlayer(this);
        copyAssetsToDst(this, "tab.bin", "/tab.bin");
        createApm();
        AndroidUtil.requestPermissions(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The button talks to this activity, so it goes with it; the next one shows its own.
        OverlayHandler.RemoveMicrophone(this);
        closeApm();
    }

    //把assets目录下面的文件写到sd卡上去
    private void copyAssetsToDst(Context context, String srcPath, String dstPath) {
        try {
            Log.i(Tag, "copyAssetsToDst:" + context.getAssets().list(srcPath).length);
            File outFile = new File(Environment.getExternalStorageDirectory(), dstPath);
            InputStream is = context.getAssets().open(srcPath);
            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1) {
                //循环从输入流读取数据
                fos.write(buffer, 0, byteCount);
                //将读取的输入流写入到输出流
            }
            fos.flush();
            is.close();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        initMethodChannel(flutterEngine);
    }

    public PocEngine getPocEngine() {
        return pocEngine;
    }

    public void startPTT() {
        invokeMethod("StartPTT", null);
    }

    public void endPTT() {
        invokeMethod("EndPTT", null);
    }

    public void startPOCThread() {
        Log.i(Tag, "startPOCThread");
        Thread pocThread = new POCThread();
        pocThread.setPriority(Thread.MAX_PRIORITY);
        pocThread.start();
    }

    private void initMethodChannel(FlutterEngine flutterEngine) {
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), MethodChannelName);
        methodChannel.setMethodCallHandler((call, result) -> {
            Log.i(Tag, "method:" + call.method);
            Log.i(Tag, "arguments:" + call.arguments);
            switch (call.method) {
                case "SetUrl": {
                    String url = (String) call.arguments;
                    pocEngine.SetUrl(url);
                    break;
                }
                case "SetParam": {
                    ArrayList args = (ArrayList) call.arguments;
                    String ip = (String) args.get(0);
                    Log.i(Tag, "ip:" + ip);
                    String account = (String) args.get(1);
                    Log.i(Tag, "account:" + account);
                    String password = (String) args.get(2);
                    pocEngine.SetParam(account, password, ip);
                    break;
                }
                case "SetParamEncode": {
                    ArrayList args = (ArrayList) call.arguments;
                    String ip = (String) args.get(0);
                    Log.i(Tag, "ip:" + ip);
                    String account = (String) args.get(1);
                    Log.i(Tag, "account:" + account);
                    String password = (String) args.get(2);
                    pocEngine.SetParamEncode(ip, account, password);
                    break;
                }
                case "Login":
                    pocEngine.Login();
                    break;
                case "CancelLogin":
                    pocEngine.CancelLogin();
                    break;
                case "Logout":
                    pocEngine.Logout();
                    break;
                case "AddMonitorGroup": {
                    long groupId = (int) call.arguments;
                    Log.i(Tag, "groupId:" + groupId);
                    pocEngine.AddMonitorGroup(groupId);
                    break;
                }
                case "RemoveMonitorGroup": {
                    long groupId = (int) call.arguments;
                    Log.i(Tag, "groupId:" + groupId);
                    pocEngine.RemoveMonitorGroup(groupId);
                    break;
                }
                case "InviteTmpGroup": {
                    long[] ids = ArrayListToArray((ArrayList) call.arguments);
                    for (int i = 0; i < ids.length; i++) {
                        Log.i(Tag, "id:" + ids[i]);
                    }
                    pocEngine.InviteTmpGroup(ids);
                    break;
                }
                case "StartPTT":
                    pocEngine.StartPTT();
                    break;
                case "EndPTT":
                    pocEngine.EndPTT();
                    break;
                case "EnterGroup": {
                    long groupId = (int) call.arguments;
                    Log.i(Tag, "groupId:" + groupId);
                    pocEngine.EnterGroup(groupId);
                    break;
                }
                case "LeaveGroup":
                    pocEngine.LeaveGroup();
                    break;
                case "GetGpsInterval": {
                    int gpsInterval = pocEngine.GetGpsInterval();
                    Log.i(Tag, "gpsInterval:" + gpsInterval);
                    result.success(gpsInterval);
                    break;
                }
                case "SetLocation": {
                    String location = (String) call.arguments;
                    Log.i(Tag, "location:" + location);
                    pocEngine.SetLocationType('\u0001');
                    pocEngine.SetLocation(location);
                    break;
                }
                case "SetPttTimeLimit": {
                    Log.i(Tag, "num:" + (int) call.arguments);
                    pocEngine.SetPttTimeLimit((int) call.arguments);
                    break;
                }
                case "SetAudioFormat": {
                    Log.i(Tag, "type:" + (int) call.arguments);
                    pocEngine.SetAudioFormat((int) call.arguments);
                    break;
                }
                case "SetAudioAdaptive":
                    Log.i(Tag, "auto:" + (int) call.arguments);
                    pocEngine.SetAudioAdaptive((int) call.arguments);
                    break;
                case "RecordData": {
                    ArrayList args = (ArrayList) call.arguments;
                    int length = (int) args.get(1);
                    Log.i(Tag, "length:" + length);
                    byte[] pcmData = (byte[]) args.get(0);
                    pocEngine.RecordData(pcmData, (int) args.get(1));
                    break;
                }
                case "SetLanguage": {
                    Log.i(Tag, "language:" + (int) call.arguments);
                    pocEngine.SetLanguage((int) call.arguments);
                    break;
                }
                case "SetHeartbeatMode":
                    Log.i(Tag, "mode:" + (int) call.arguments);
                    pocEngine.SetHeartbeatMode((int) call.arguments);
                    break;
                case "SetLogType": {
                    Log.i(Tag, "type:" + (int) call.arguments);
                    pocEngine.SetLogType((int) call.arguments);
                    break;
                }
                case "UserUploadMsg": {
                    ArrayList args = (ArrayList) call.arguments;
                    Log.i(Tag, "code:" + (int) args.get(0));
                    Log.i(Tag, "info:" + (String) args.get(1));
                    pocEngine.UserUploadMsg((int) args.get(0), (String) args.get(1));
                    break;
                }
                case "PlayBeepAudio": {
                    Log.i(Tag, "PlayBeepAudio");
                    ArrayList arrayList = (ArrayList) call.arguments;
                    Log.i(Tag, "name:" + (String) arrayList.get(0));
                    Log.i(Tag, "type:" + (String) arrayList.get(1));
                    soundPlayer.playSound((String) arrayList.get(0));
                    break;
                }
                case "Exit":
                    Log.i(Tag, "Exit");
                    exit();
                    break;
                case "SetHeartTime":
                    Log.i(Tag, "num:" + (int) call.arguments);
                    pocEngine.SetHeartTime((int) call.arguments);
                    break;
                case "NotifyOrderPlaying":
                    Log.i(Tag, "NotifyOrderPlaying:" + (boolean) call.arguments);
                    PocEngine.NotifyOrderPlaying((boolean) call.arguments);
                    break;
                case "ShowMicrophone":
                    Log.i(Tag, "showMicrophone");
                    OverlayHandler.ShowMicrophone(this);
                    break;
                case "RemoveMicrophone":
                    Log.i(Tag, "removeMicrophone");
                    OverlayHandler.RemoveMicrophone(this);
                    break;
                case "ShowSpeakerView":
                    Log.i(Tag, "ShowSpeakerView");
                    Log.i(Tag, "text:" + (String) call.arguments);
                    OverlayHandler.ShowSpeakerView(this, (String) call.arguments);
                    break;
                case "RemoveSpeakerView":
                    Log.i(Tag, "RemoveSpeakerView");
                    OverlayHandler.RemoveSpeakerView(this);
                    break;
                case "audioApm":
                    result.success(webRtcProcess((byte[]) call.arguments));
                    break;
                case "startPOCThread":
                    startPOCThread();
                    break;
                case "textToPCM":
                    result.success(tts.textToPCM((String) call.arguments));
                    break;
                case "encodeAudio":{
                    result.success(encodeData((byte[]) call.arguments));
                    break;
                }
                case "decodeAudio":{
                    result.success(webRtcProcess(decodeData((byte[])call.arguments)));
                    break;
                }
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    static public void exit() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void invokeMethod(final String methodName, final Object arguments) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                methodChannel.invokeMethod(methodName, arguments);
            }
        });
    }

    public byte[] encodeData(byte[] pcmData) {
        Log.i(Tag, "encodeData:" + pcmData.length);
        int frameCount = pcmData.length / Vocoder.FrameRawSize;
        byte[] pcmFrame = new byte[Vocoder.FrameRawSize];
        byte[] codeFrame = new byte[Vocoder.FrameCodeSize];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i = 0; i < frameCount; i++) {
            System.arraycopy(pcmData, i * Vocoder.FrameRawSize, pcmFrame, 0, Vocoder.FrameRawSize);
            Vocoder.Encode(pcmFrame, codeFrame);
            try {
                byteArrayOutputStream.write(codeFrame);
                Log.i(Tag, "encodeData:write:" + Vocoder.FrameCodeSize);
            } catch (Exception e) {
                Log.i(Tag, "encodeData:Exception:" + e.getMessage());
            }
        }
        Log.i(Tag, "encodeData:result:" + byteArrayOutputStream.toByteArray().length);
        return byteArrayOutputStream.toByteArray();
    }

    public byte[] decodeData(byte[] codeData) {
        Log.i(Tag, "decodeData:" + codeData.length);
        int frameCount = codeData.length / Vocoder.FrameCodeSize;
        byte[] pcmFrame = new byte[Vocoder.FrameRawSize];
        byte[] codeFrame = new byte[Vocoder.FrameCodeSize];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i = 0; i < frameCount; i++) {
            System.arraycopy(codeData, i * Vocoder.FrameCodeSize, codeFrame, 0, Vocoder.FrameCodeSize);
            Vocoder.Decode(codeFrame, pcmFrame);
            try {
                byteArrayOutputStream.write(pcmFrame);
                Log.i(Tag, "decodeData:write:" + 10);
            } catch (Exception e) {
                Log.i(Tag, "decodeData:Exception:" + e.getMessage());
            }
        }
        Log.i(Tag, "decodeData:result:" + byteArrayOutputStream.toByteArray().length);
        return byteArrayOutputStream.toByteArray();
    }

    static public long[] ArrayListToArray(ArrayList<Object> arrayList) {
        arrayList.trimToSize();
        long[] array = new long[arrayList.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = Long.valueOf(arrayList.get(i).toString());
        }
        return array;
    }

    public void SetTimer(long timeOut) {
        Log.i(Tag, "SetTimer:timeOut:" + timeOut);
        postDelayedSetTimer(timeOut);
    }

    public void postDelayedSetTimer(long delayMillis) {
        removeSetTimerCallback();
        if (setTimerCallback == null)
            setTimerCallback = new SetTimerCallback();
        handler.postDelayed(setTimerCallback, delayMillis);
    }

    public void removeSetTimerCallback() {
        handler.removeCallbacks(setTimerCallback);
    }

    public void notifyTimerTimeout() {
        Log.i(Tag, "postDelaySetTimer:notifyTimerTimeout");
        pocEngine.TimeOut();
    }

    class SetTimerCallback implements Runnable {
        @Override
        public void run() {
            notifyTimerTimeout();
        }
    }

    private Apm apm;

    private void createApm() {
        try {
            boolean h_AEC = false;
            boolean AEC = true;
            boolean NS = true;
            boolean AGC = false;
            boolean VAD = false;
            boolean E_AEC = false;
            boolean ANS = false;
            apm = new Apm(h_AEC, AEC, NS, AGC, VAD, E_AEC, ANS);
            apm.AECMSetSuppressionLevel(Apm.AECM_RoutingMode.LoudSpeakerphone.ordinal());
            apm.AECM(true);

            apm.NSSetLevel(Apm.NS_Level.High);
            apm.NS(true);


            Apm.AGC_Mode agcMode = Apm.AGC_Mode.FixedDigital;
            int targetLevelDbfs = 3;
            int compressionGainDb = 20;
            apm.AGCSetTargetLevelDbfs(targetLevelDbfs);
            apm.AGCSetcompressionGainDb(compressionGainDb);
            apm.AGCSetMode(agcMode);
            apm.AGC(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeApm() {
        if (apm != null) {
            apm.close();
            apm = null;
        }
    }

    public byte[] webRtcProcess(byte[] pcmData) {
        Log.i(Tag, "webRtcProcess begin");
        //数据长度
        int dataLength = pcmData.length;
        int frameCount = dataLength / 320;
        byte[] pcmFrame = new byte[320];
        byte[] totalResultByte = new byte[pcmData.length];

        for (int i = 0; i < frameCount; i++) {
            int currentPos = i * 320;
            System.arraycopy(pcmData, currentPos, pcmFrame, 0, 320);
            short[] samples = new short[160];
            ByteBuffer.wrap(pcmFrame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

            //执行WebRtc的处理
            if (apm != null) {
                apm.SetStreamDelay(50);
                apm.ProcessCaptureStream(samples, 0);
            }
            byte[] resultBytes = new byte[320];
            ByteBuffer.wrap(resultBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
            System.arraycopy(resultBytes, 0, totalResultByte, currentPos, 320);
        }
        // A tail shorter than a frame is passed on unprocessed.
        System.arraycopy(pcmData, frameCount * 320, totalResultByte, frameCount * 320, dataLength - frameCount * 320);
        Log.i(Tag, "webRtcProcess finish");
        return totalResultByte;
    }

    class POCThread extends Thread {
        public void run() {
            String filePath = getFilesDir() + "/";
            Log.i(Tag, "filePath:" + filePath);
            Log.i(Tag, "POCThread run");
            pocEngine.Init();
            Log.i(Tag, "SetFilePath");
            pocEngine.SetFilePath(filePath);
            Log.i(Tag, "SetDownFilePath");
            pocEngine.SetDownFilePath(filePath);
            pocEngine.TaskRun();
        }
    }
}
