/*
 * A dialog that, once started, waits one second, runs the explosion effect on its progress and
 * text views, then half a second later dismisses itself and toasts the cleared size. The
 * five-argument constructor stores the handler, explosion field and size text that onStart uses,
 * and records the screen size for the explosion offsets.
 */
package com.evralix.videoshare;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evralix.animation.ExplosionField;

public class NoticeDialog extends Dialog {

        Context context ;

        Handler handler;

        ExplosionField explosionfield;
        String size;
        int width;
        int height;
        public NoticeDialog(Context c) {
            super(c);
            context = c;
        }

        public NoticeDialog(Context c, int style,Handler h,ExplosionField b,String size) {
            super(c, style);
            context = c;
            handler = h;
            explosionfield = b;
            this.size = size;
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(outMetrics);
            width = outMetrics.widthPixels;
            height = outMetrics.heightPixels;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        @Override
        protected void onStart() {
            super.onStart();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final View view = findViewById(R.id.progress_clear);

                    // Each offset is half of the view size minus the screen size; e.g. a 400 px
                    // wide view on a 1080 px screen gives (400 - 1080) / 2 = -340. The lookups
                    // need the layout the caller sets before show().
                    explosionfield.explode(view, (view.getWidth() - width) / 2, (view.getHeight() - height) / 2);

                    View textview = findViewById(R.id.dialog_text);
                    explosionfield.explode(textview, (textview.getWidth() - width) / 2, (textview.getHeight() - height) / 2);
                    // Dismissal is chained after the explosion, so the toast appears about 1.5
                    // seconds after onStart.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            Toast.makeText(context, "清理完毕,本次共清理" + size, Toast.LENGTH_SHORT).show();
                        }
                    }, 500);
                }
            }, 1000);
        }
    }
