/*
 * Draws particle bursts over an activity's content. attach2Window adds a full-size instance of
 * this overlay to the content frame. Each explode call captures the target view into a bitmap,
 * samples a 15 by 15 grid of its colours into an Explosion, shrinks the real view away and starts
 * a one-second animator. The animator writes its eased fraction into that Explosion and
 * invalidates the overlay on every frame. onDraw paints each live Explosion as circles that fly
 * outward, shrink to half radius and fade, and the animator's end callback removes the Explosion
 * again.
 */
package com.evralix.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Transparent overlay on an activity's content that bursts views into fading particles.
 */
public class ExplosionField extends View {
    /**
     * Particles per side, so each burst holds GRID * GRID = 225 particles.
     */
    private static final int GRID = 15;
    /**
     * Burst length in milliseconds, while the real view itself vanishes in 150 ms.
     */
    private static final long DURATION = 1000;

    /**
     * Live bursts: added in explode, removed in the animator's end callback and iterated by
     * onDraw.
     */
    private final List<Explosion> explosions = new ArrayList<Explosion>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One shared source of jitter for the direction and travel distance of every particle.
     */
    private final Random random = new Random();

    public ExplosionField(Context context) {
        super(context);
    }

    /**
     * The field is added as the last child of the content frame, so it draws above the existing
     * content and covers all of it.
     */
    public static ExplosionField attach2Window(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        ExplosionField field = new ExplosionField(activity);
        root.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return field;
    }

    /**
     * offsetX and offsetY are subtracted from the view's on-screen rectangle before it is moved
     * into field coordinates; pass 0, 0 for a view that is placed normally.
     */
    public void explode(final View view, int offsetX, int offsetY) {
        Rect rect = new Rect();
        // getGlobalVisibleRect gives only the visible part of the view, in screen coordinates. If
        // the view is partly clipped, the whole bitmap is squeezed into that smaller area.
        view.getGlobalVisibleRect(rect);
        // offsets are (view - screen) / 2, so the centered dialog starts at -offset on screen
        rect.offset(-offsetX, -offsetY);
        // then from screen coordinates into this field's own
        int[] location = new int[2];
        // Example: the field sits at screen y 75 and the view's rectangle top is at 300, which
        // gives a field y of 225.
        getLocationOnScreen(location);
        rect.offset(-location[0], -location[1]);

        // picture of the view, sampled into a grid of particles
        int w = Math.max(view.getWidth(), 1);
        int h = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The constructor copies the pixel colours into int arrays, so the bitmap can be recycled
        // right after it.
        final Explosion e = new Explosion(bitmap, rect);
        bitmap.recycle();

        // The real view's scale and alpha are left at zero, so a caller that reuses the view has
        // to reset them.
        view.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(150).start();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        // Deceleration makes the particles fly fast at first and slow down toward the end.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each update stores into the single Explosion captured here, and the next onDraw
                // reads it.
                e.fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the burst and invalidating one more time wipes its last frame from the
                // overlay.
                explosions.remove(e);
                invalidate();
            }
        });
        // The burst is listed before start, so the very first update already finds it in the list.
        explosions.add(e);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Explosion e : explosions) {
            float f = e.fraction;
            // The radius shrinks with the eased fraction: radius 10 at f 0.5 gives 7.5, and at f 1
            // it is half, 5.
            float radius = e.radius * (1f - f / 2);
            for (int i = 0; i < e.color.length; i++) {
                paint.setColor(e.color[i]);
                // setColor also sets the alpha, so setAlpha must come after it. The alpha fades
                // from the pixel's own alpha down to 0, so transparent pixels stay invisible the
                // whole time.
                paint.setAlpha((int) (Color.alpha(e.color[i]) * (1f - f)));
                // Position is the start point plus the travel times the fraction, so at f 1 each
                // particle sits dx, dy away from where it started.
                canvas.drawCircle(e.x[i] + e.dx[i] * f, e.y[i] + e.dy[i] * f, radius, paint);
            }
        }
    }

    /** One burst: start points, travel and colour of each particle. */
    private class Explosion {
        final float[] x = new float[GRID * GRID];
        final float[] y = new float[GRID * GRID];
        final float[] dx = new float[GRID * GRID];
        final float[] dy = new float[GRID * GRID];
        final int[] color = new int[GRID * GRID];
        final float radius;
        /**
         * Eased progress from 0 to 1, written by the animator and read by onDraw.
         */
        float fraction;

        Explosion(Bitmap bitmap, Rect rect) {
            // Cell size in field pixels: a 300x150 rectangle gives 20x10 cells.
            float cellW = rect.width() / (float) GRID;
            float cellH = rect.height() / (float) GRID;
            // Half the smaller cell side, never below 2 px: 20x10 cells give radius 5, so circles
            // in neighbouring rows just touch.
            radius = Math.max(2f, Math.min(cellW, cellH) / 2);
            // Longest side of the rectangle; each particle travels between 30% and 100% of it.
            float reach = Math.max(rect.width(), rect.height());
            for (int row = 0; row < GRID; row++) {
                for (int col = 0; col < GRID; col++) {
                    int i = row * GRID + col;
                    // Samples the bitmap at the centre of the matching cell, and the bitmap's size
                    // may differ from the rectangle's. Width 300 at col 0 gives px 10; (col + 0.5)
                    // / 15 stays below 1, so px is always in range.
                    int px = (int) ((col + 0.5f) * bitmap.getWidth() / GRID);
                    int py = (int) ((row + 0.5f) * bitmap.getHeight() / GRID);
                    color[i] = bitmap.getPixel(px, py);
                    x[i] = rect.left + (col + 0.5f) * cellW;
                    y[i] = rect.top + (row + 0.5f) * cellH;
                    // outward from the centre, a bit random in length and direction
                    float ox = x[i] - rect.exactCenterX() + (random.nextFloat() - 0.5f) * cellW;
                    float oy = y[i] - rect.exactCenterY() + (random.nextFloat() - 0.5f) * cellH;
                    float len = (float) Math.sqrt(ox * ox + oy * oy);
                    // A near-zero vector, such as the centre particle with little jitter, can't
                    // give a useful direction. A random direction is used instead, and 0.01 is
                    // added to len so the division below never divides by zero.
                    if (len < 1f) {
                        ox = random.nextFloat() - 0.5f;
                        oy = random.nextFloat() - 0.5f;
                        len = (float) Math.sqrt(ox * ox + oy * oy) + 0.01f;
                    }
                    float dist = reach * (0.3f + random.nextFloat() * 0.7f);
                    // The unit direction times the random distance gives the total travel.
                    dx[i] = ox / len * dist;
                    dy[i] = oy / len * dist;
                }
            }
        }
    }
}
