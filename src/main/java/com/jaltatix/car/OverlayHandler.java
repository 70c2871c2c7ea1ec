/*
 * Keeps two overlay windows in static fields: the draggable push-to-talk button and a centered
 * text note. Each show method builds its view only while its field is null, adds it through the
 * float-window WindowManager and keeps it, so later calls reuse it. The remove methods detach the
 * view through the context's window service and clear the field, so the next show builds a fresh
 * one. Because the fields are static, there is at most one button and one note at a time, shared
 * by every activity that calls in.
 */
package com.jaltatix.car;

import android.content.Context;
import android.graphics.PixelFormat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

class OverlayHandler {

    static String Tag = "OverlayHandler";
    /**
     * Non-null only after a MicrophoneView was built and added without an exception;
     * isShowingMicrophone reports exactly this field.
     */
    private static MicrophoneView microphoneView;
    private static View speakerView;

    public static void ShowMicrophone(MainActivity activity) {
        try {
            // While a button exists, further calls change nothing, including its position.
            if (microphoneView == null) {
                WindowManager windowManager = AndroidUtil.getFloatWindowWindowManager(activity);
                Log.i(Tag, "windowManager:" + windowManager);
                if (windowManager != null) {
                    // 创建LayoutParams相关对象
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.type = AndroidUtil.getFloatWindowType(activity);
                    layoutParams.format = PixelFormat.RGBA_8888;
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    // -1 marks "no saved position"; the loaded value is turned into a string and
                    // parsed, so a stored Integer or String both give an int.
                    int lastPTTX = Integer
                            .valueOf(SharedPreferencesUtil.loadSharedPreferences(activity, Constant.LastPTTX, -1).toString());
                    int lastPTTY = Integer
                            .valueOf(SharedPreferencesUtil.loadSharedPreferences(activity, Constant.LastPTTY, -1).toString());
                    Log.i(Tag, "LastPTTX:" + lastPTTX);
                    Log.i(Tag, "LastPTTY:" + lastPTTY);
                    // A default position is used only when both saved coordinates are negative; a
                    // single negative value is kept as saved.
                    if (lastPTTX < 0 && lastPTTY < 0) {
                        // 设置图片显示的起始位置为屏幕右侧
                        layoutParams.x = AndroidUtil.getScreenWidthPixels(activity);    // 起始位置X
                        layoutParams.y = AndroidUtil.getScreenHeightPixels(activity) / 3;   // 起始位置Y
                    } else {
                        // 保持上一次的位置
                        layoutParams.x = lastPTTX;    // 起始位置X
                        layoutParams.y = lastPTTY;   // 起始位置Y
                    }
                    // The same layoutParams object goes to the view and to addView, so the view's
                    // drag edits are the window's real position.
                    microphoneView = new MicrophoneView(activity, layoutParams);
                    windowManager.addView(microphoneView, layoutParams);
                }
                Log.i(Tag, "showMicrophone");
            }//if (microphoneView == null)
        } catch (Exception e) {
            Log.i(Tag, "showMicrophone:" + e.getMessage());
            // The view was not added, so a later call tries again.
            microphoneView = null;
        }
    }
    public static void RemoveMicrophone(Context context) {
        try {
            // The view is removed only when it is attached; the field keeps its value otherwise.
            if (microphoneView != null && microphoneView.getParent() != null) {
                WindowManager windowManager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(microphoneView);
                microphoneView = null;
                Log.i(Tag, "removeMicrophone");
            }
        } catch (Exception e) {
            Log.i(Tag, "removeMicrophone:" + e.getMessage());
        }
    }
    public static boolean isShowingMicrophone() {
        return microphoneView != null;
    }
    public static void ShowSpeakerView(MainActivity activity,String text) {
        try{
            Log.i("showSpeakerView", "text:" + text);
            // Passing null text is how callers hide the note through this method.
            if (text == null) {
                RemoveSpeakerView(activity);
            } else {
                try {//如果在通话中，不显示视图
                    TelephonyManager telephonyManager = (TelephonyManager) activity
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // While a call is ringing or active, the note is neither shown nor updated; if
                    // the call state cannot be read, the error is printed and showing goes on.
                    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The note is inflated from R.layout.note, and its text is set before it is added.
                if (speakerView == null) {
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    speakerView = LayoutInflater.from(activity).inflate(
                            R.layout.note, null);
                    TextView textNote = (TextView) speakerView
                            .findViewById(R.id.textNote);
                    textNote.setText(text);
                    layoutParams.gravity = Gravity.CENTER;

                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.type = AndroidUtil.getFloatWindowType(activity);
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                    layoutParams.format = PixelFormat.RGBA_8888;

                    // 获取WindowManager
                    WindowManager windowManager = AndroidUtil.getFloatWindowWindowManager(activity);
                    // If no float-window manager is available, speakerView stays set but
                    // unattached, so later calls take the update branch and RemoveSpeakerView
                    // skips removeView.
                    if (windowManager != null) {
                        windowManager.addView(speakerView, layoutParams);
                    }
                    // The group-name label is hidden in both branches; the null check covers a
                    // layout without it.
                    TextView textViewGroupName = (TextView) speakerView.findViewById(R.id.TextView_groupName);
                    if (textViewGroupName != null)
                        textViewGroupName.setVisibility(View.GONE);
                    Log.i(Tag, "showSpeakerView");
                } else {
                    //防止原来是隐藏的
                    speakerView.setVisibility(View.VISIBLE);
                    TextView textNote = (TextView) speakerView
                            .findViewById(R.id.textNote);
                    textNote.setText(text);
                    TextView textViewGroupName = (TextView) speakerView.findViewById(R.id.TextView_groupName);
                    if (textViewGroupName != null)
                        textViewGroupName.setVisibility(View.GONE);
                    Log.i(Tag, "update SpeakerView");
                }
            }
        }catch (Exception e){
            Log.i(Tag, "showSpeakerView:" + e.getMessage());
        }
    }
    public static void RemoveSpeakerView(Context context) {
        // This method has no try block, so a removeView failure reaches the caller.
        // ShowSpeakerView catches it, but the method-channel handler does not.
        if (speakerView != null && speakerView.getParent() != null) {
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(speakerView);
            speakerView = null;
            Log.i(Tag, "removeSpeakerView");
        }
        // The field is cleared whether or not the view was attached, so the next show always
        // inflates a new note.
        speakerView = null;
    }
}
