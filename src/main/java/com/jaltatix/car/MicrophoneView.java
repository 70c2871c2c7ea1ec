/*
 * A floating push-to-talk button: an 80dp image in a LinearLayout whose touch handler starts PTT
 * on press, drags the overlay window with the finger, and ends PTT on release or cancel. It edits
 * in place the same WindowManager.LayoutParams its creator used to add it, so each move only
 * changes x and y and pushes them through updateViewLayout. On release it saves the position under
 * Constant.LastPTTX and LastPTTY, where OverlayHandler.ShowMicrophone reads it back on the next
 * show.
 */
package com.jaltatix.car;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MicrophoneView extends LinearLayout implements View.OnTouchListener {
    public static final String TAG = MicrophoneView.class.getSimpleName();
    private WindowManager.LayoutParams layoutParams;
    private MainActivity activity;
    private float lastX;
    /**
     * lastX and lastY hold the finger's previous raw screen position, truncated to whole pixels;
     * each MOVE adds only the change since the last event and then resets them, so the drag builds
     * up step by step.
     */
    private float lastY;

    /**
     * layoutParams must be the object later passed to addView for this view; otherwise
     * updateViewLayout would apply positions the window does not hold.
     */
    public MicrophoneView(MainActivity activity, WindowManager.LayoutParams layoutParams) {
        super(activity);
        this.activity = activity;
        this.layoutParams = layoutParams;
        int width = DensityUtil.dip2px(activity, 80);
        int height = DensityUtil.dip2px(activity, 80);

        ImageView pttImageView = new ImageView(activity);
        Drawable pttDrawable = AndroidUtil.getDrawable(activity, "ptt.png");
        Log.i(TAG, "pttDrawable:" + pttDrawable);
        pttImageView.setImageDrawable(pttDrawable);
        pttImageView.setLayoutParams(new LayoutParams(width, height));
        this.addView(pttImageView);
        this.setOnLongClickListener(null);
        this.setOnTouchListener(this);
    }

    /**
     * Returns false so the event is never consumed here; PTT start and end are driven only by DOWN
     * and by UP or CANCEL.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // 捕获手指触摸按下动作
                activity.startPTT();
                lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
                lastY = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE: // 捕获手指触摸移动动作
                // Example: lastX is 100 and rawX is 130.6, so dx is (int) 30.6 = 30 and the window
                // moves 30 pixels right.
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                layoutParams.x += dx;
                layoutParams.y += dy;
                int screenWidth=AndroidUtil.getScreenWidthPixels(activity);
                int screenHeight=AndroidUtil.getScreenHeightPixels(activity);
                // Upper bounds are applied before lower bounds, so a view wider than the screen
                // ends at 0. Example: a 1080 pixel screen and a 240 pixel view cap x at 840.
                if (layoutParams.x > screenWidth-this.getWidth())
                    layoutParams.x = screenWidth-this.getWidth();
                if (layoutParams.y > screenHeight-this.getHeight())
                    layoutParams.y = screenHeight-this.getHeight();
                if (layoutParams.x < 0)
                    layoutParams.x = 0;
                if (layoutParams.y < 0)
                    layoutParams.y = 0;
                // 更新浮动窗口位置参数
                Log.i(TAG, "x:" + layoutParams.x);
                Log.i(TAG, "y:" + layoutParams.y);
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                wm.updateViewLayout(this, layoutParams); // 刷新显示
                lastX = (int) event.getRawX();// 重新获取手指按下的坐标
                lastY = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_CANCEL:
            // CANCEL is treated like UP so a gesture the system takes over still ends PTT.
            case MotionEvent.ACTION_UP:
                // 捕获手指触摸离开动作
                activity.endPTT();
                // The position is saved even if the finger never moved, so a tap stores the
                // starting position too.
                SharedPreferencesUtil.saveSharedPreferences(activity, Constant.LastPTTX, layoutParams.x);
                SharedPreferencesUtil.saveSharedPreferences(activity, Constant.LastPTTY, layoutParams.y);
                break;
            default:
                break;
        }
        return false;
    }
}
