package com.welnenex.mydrawer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.List;
import java.util.function.Consumer;

/**
 * A rail across the view with each garment hanging from it side by side. A tap opens a garment, a
 * long press holds it, a pinch resizes it (g.hang, saved) and swing tilts them all, easing back.
 */
final class Rail extends View {
    static final float SIZE = 110;     // dp, a garment's box at the default size
    static final float GAP = 12;       // dp between garments
    static final float TOP = 22;       // dp from the view's top to a garment's box

    final Store store;
    final List<Store.Garment> items;
    final Bitmap[] images;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final GestureDetector taps;
    final ScaleGestureDetector pinch;
    Store.Garment pinched;
    float tilt;                        // 흔들리는 각도(도)
    ValueAnimator ease;

    Rail(Context c, Store store, List<Store.Garment> items, Consumer<Store.Garment> open, Consumer<Store.Garment> hold) {
        super(c);
        this.store = store;
        this.items = items;
        images = new Bitmap[items.size()];
        for (int i = 0; i < images.length; i++) images[i] = store.image(items.get(i));
        taps = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                Store.Garment g = at(e.getX());
                if (g != null) open.accept(g);
                return g != null;
            }

            @Override public void onLongPress(MotionEvent e) {
                Store.Garment g = at(e.getX());
                if (g != null) hold.accept(g);
            }
        });
        pinch = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                pinched = at(d.getFocusX());
                return pinched != null;
            }

            @Override public boolean onScale(ScaleGestureDetector d) {
                pinched.hang = Math.max(0.5f, Math.min(2f, scale(pinched) * d.getScaleFactor()));
                requestLayout();
                invalidate();
                return true;
            }

            @Override public void onScaleEnd(ScaleGestureDetector d) { store.save(); }
        });
    }

    static float scale(Store.Garment g) { return g.hang == null ? 1f : g.hang; }

    static int box(Store.Garment g) { return Ui.dp(SIZE * scale(g)); }

    int slot(Store.Garment g) { return box(g) + Ui.dp(GAP); }

    /** The garment whose slot holds x, or null past the last one. */
    Store.Garment at(float x) {
        int left = 0;
        for (Store.Garment g : items) {
            left += slot(g);
            if (x < left) return g;
        }
        return null;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int w = Ui.dp(GAP), h = 0;
        for (Store.Garment g : items) {
            w += slot(g);
            h = Math.max(h, box(g));
        }
        // 줄은 보이는 너비만큼은 늘 걸쳐 있다.
        setMeasuredDimension(Math.max(w, MeasureSpec.getSize(widthSpec)), Ui.dp(TOP + GAP) + h);
    }

    /** Scrolling by dx tilts the garments against the motion, and they ease back to rest. */
    void swing(int dx) {
        if (ease != null) ease.cancel();
        ease = ValueAnimator.ofFloat(Math.max(-25f, Math.min(25f, tilt - dx * 0.2f)), 0);
        ease.setDuration(700);
        ease.addUpdateListener(a -> {
            tilt = (float) a.getAnimatedValue();
            invalidate();
        });
        ease.start();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // 두 손가락이면 스크롤 대신 크기 조절이다.
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        pinch.onTouchEvent(e);
        return taps.onTouchEvent(e) || pinch.isInProgress();
    }

    @Override protected void onDraw(Canvas c) {
        float rail = Ui.dp(6);
        paint.setColor(Ui.CREAM2);
        paint.setStrokeWidth(Ui.dp(4));
        paint.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(Ui.dp(4), rail, getWidth() - Ui.dp(4), rail, paint);
        int left = Ui.dp(GAP);
        for (int i = 0; i < items.size(); i++) {
            int s = box(items.get(i));
            float cx = left + s / 2f;
            c.save();
            c.rotate(tilt, cx, rail);
            // 옷걸이 고리와 어깨.
            paint.setStrokeWidth(Ui.dp(2));
            c.drawLine(cx, rail, cx, Ui.dp(TOP), paint);
            c.drawLine(cx - s / 3f, Ui.dp(TOP), cx + s / 3f, Ui.dp(TOP), paint);
            Bitmap b = images[i];
            if (b != null) {
                // 비율을 지키며 상자 안 위쪽 가운데에 건다.
                float k = Math.min(s / (float) b.getWidth(), s / (float) b.getHeight());
                float w = b.getWidth() * k, h = b.getHeight() * k;
                c.drawBitmap(b, null, new RectF(cx - w / 2, Ui.dp(TOP), cx + w / 2, Ui.dp(TOP) + h), paint);
            }
            c.restore();
            left += slot(items.get(i));
        }
    }
}
