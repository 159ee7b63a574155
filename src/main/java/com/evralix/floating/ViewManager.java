/*
 * Keeps a single process-wide floating ball image and adds it to the window manager as an overlay,
 * or removes it. getInstance creates the manager lazily from the application context.
 * showFloatBall and hideFloatBall check the shown flag, so repeated calls neither add the view
 * twice nor remove a view that is not attached.
 */
package com.evralix.floating;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evralix.videoshare.R;

/**
 * Keeps the one floating ball, added to the window manager as an overlay while shown.
 */
public class ViewManager {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ViewManager instance;
    private final WindowManager windowManager;
    private final ImageView floatBall;
    private final WindowManager.LayoutParams params;
    private boolean shown = false;

    private ViewManager(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        floatBall = new ImageView(context);
        floatBall.setImageResource(R.drawable.float_ball);
        params = new WindowManager.LayoutParams();
        // From Android O an app overlay must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so key input keeps going to the window underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // x and y are left at 0, so with top-left gravity the ball sits in the top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
    }

    public static synchronized ViewManager getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the singleton holds no activity.
            instance = new ViewManager(context.getApplicationContext());
        }
        return instance;
    }

    public void showFloatBall() {
        if (!shown) {
            // shown is set only after addView returns, so an add that throws leaves it false.
            windowManager.addView(floatBall, params);
            shown = true;
        }
    }

    public void hideFloatBall() {
        if (shown) {
            windowManager.removeView(floatBall);
            shown = false;
        }
    }
}
