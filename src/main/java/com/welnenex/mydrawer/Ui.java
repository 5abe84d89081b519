/*
 * Builds the app's views in code: shared colors, dp sizing, text views, rounded and outlined
 * backgrounds, linear layouts, pill buttons, a wrapping group of selectable chips, and icons drawn
 * from paths. Every size passes through dp, which reads the mutable static density, so that field
 * must be set before any builder runs or sizes use its default of 3. chips places pills in a Flow,
 * and a tap sends a new set to the callback without changing the given set or restyling any chip.
 * Icon draws one of a fixed set of named shapes centered in its bounds.
 */
package com.welnenex.mydrawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

final class Ui {
    static final int WOOD = Color.rgb(176, 112, 71);
    static final int DARK = Color.rgb(120, 71, 43);
    static final int PAPER = Color.rgb(255, 250, 242);
    static final int BG = Color.rgb(247, 240, 232);
    static final int CREAM1 = Color.rgb(255, 247, 235);
    static final int CREAM2 = Color.rgb(247, 230, 209);
    static final int MUTED = Color.rgb(150, 130, 115);
    /**
     * Shared by every dp call; changing it affects only views built or drawn afterwards, not pixel
     * sizes already applied.
     */
    static float density = 3f;

    /**
     * Rounds to the nearest whole pixel, e.g. 8dp at density 3 gives 24px and 0.5dp gives
     * round(1.5) = 2px.
     */
    static int dp(float value) {
        return Math.round(value * density);
    }

    static TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView t = new TextView(context);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(color);
        if (bold) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return t;
    }

    static GradientDrawable round(int color, float radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(dp(radiusDp));
        return gd;
    }

    /**
     * The fill is transparent, so only the border shows; dashed borders are 2dp wide with 7dp
     * dashes and 5dp gaps, and solid ones are 1dp.
     */
    static GradientDrawable outline(int color, float radiusDp, boolean dashed) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.TRANSPARENT);
        gd.setCornerRadius(dp(radiusDp));
        if (dashed) {
            gd.setStroke(dp(2), color, dp(7), dp(5));
        } else {
            gd.setStroke(dp(1), color);
        }
        return gd;
    }

    static LinearLayout col(Context context) {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context context) {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    /**
     * Margins are given in dp. Existing margin-capable params are reused, which keeps their width,
     * height and weight; any other params, or none, are replaced by MATCH_PARENT by WRAP_CONTENT,
     * which drops a size set earlier with plain params.
     */
    static void margin(View view, int l, int t, int r, int b) {
        ViewGroup.LayoutParams raw = view.getLayoutParams();
        ViewGroup.MarginLayoutParams mp;
        if (raw instanceof ViewGroup.MarginLayoutParams) {
            mp = (ViewGroup.MarginLayoutParams) raw;
        } else {
            mp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mp.setMargins(dp(l), dp(t), dp(r), dp(b));
        view.setLayoutParams(mp);
    }

    /**
     * Active pills are white on wood and inactive ones dark on paper; the 22dp corner radius
     * against a 44dp minimum height gives fully rounded ends.
     */
    static TextView pill(Context context, String value, boolean active, View.OnClickListener click) {
        TextView t = text(context, value, 15, active ? Color.WHITE : DARK, true);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(44));
        t.setPadding(dp(16), 0, dp(16), 0);
        t.setBackground(round(active ? WOOD : PAPER, 22));
        t.setOnClickListener(click);
        return t;
    }

    static ViewGroup flow(Context context) {
        return new Flow(context);
    }

    /**
     * In multi mode a tap toggles that value; otherwise the result holds only the tapped value.
     * For example, with {A, B} selected in multi mode, tapping B sends {A}, and tapping C sends
     * {A, B, C}.
     */
    static ViewGroup chips(Context context, String[] values, Set<String> selected, boolean multi,
                           Consumer<Set<String>> change, DotProvider dotProvider) {
        ViewGroup wrap = flow(context);
        for (String value : values) {
            // The pill's look is fixed from the selection at build time.
            boolean on = selected.contains(value);
            // A null listener here because the real one is set below, once the value is captured.
            TextView c = pill(context, value, on, null);
            c.setTextSize(14);
            c.setMinHeight(dp(40));
            c.setPadding(dp(14), 0, dp(14), 0);
            if (dotProvider != null) {
                c.setCompoundDrawablePadding(dp(6));
                // The start side is used, so the dot moves to the right in right-to-left layouts.
                c.setCompoundDrawablesRelativeWithIntrinsicBounds(dotProvider.dot(value), null, null, null);
            }
            c.setOnClickListener(v -> {
                ScreenTime.trackTap("chip");
                // The copy is taken from selected at tap time, so edits the caller makes to that
                // same set are seen by later taps; LinkedHashSet keeps its order and puts added
                // values at the end.
                Set<String> next = new LinkedHashSet<>(selected);
                if (multi) {
                    if (!next.remove(value)) {
                        next.add(value);
                    }
                } else {
                    next.clear();
                    next.add(value);
                }
                // An empty result is dropped, so in multi mode the last selected chip cannot be
                // turned off; in single mode, tapping the chosen chip sends the same one-value set
                // again.
                if (!next.isEmpty()) {
                    change.accept(next);
                }
            });
            wrap.addView(c);
        }
        return wrap;
    }

    /**
     * Supplies the leading drawable for each chip value; Ui.dot has this shape.
     */
    interface DotProvider {
        Drawable dot(String value);
    }

    /**
     * A 14dp circle filled with the color Tools.swatch gives for the name, with a 1dp outline of
     * black at alpha 40 so light colors stay visible against pale backgrounds.
     */
    static Drawable dot(String color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Tools.swatch(color));
        d.setStroke(dp(1), Color.argb(40, 0, 0, 0));
        d.setSize(dp(14), dp(14));
        return d;
    }

    // Lays children out left to right, wrapping to a new line when the width is used up.
    static final class Flow extends ViewGroup {
        Flow(Context c) {
            super(c);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The full width of the spec is taken as the line width whatever its mode.
            int max = MeasureSpec.getSize(widthMeasureSpec);
            int gap = dp(8);
            int x = 0;
            int y = 0;
            int row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                int cw = child.getMeasuredWidth();
                int ch = child.getMeasuredHeight();
                // A child wraps when it would cross the right edge, but never as the first on its
                // line, so a child wider than the row still gets its own line and overflows. At
                // density 3 with max 300, gap 24 and children 120 wide: x goes 0, 144, then 288 +
                // 120 > 300 wraps the third.
                if (x + cw > max && x > 0) {
                    x = 0;
                    y += row + gap;
                    row = 0;
                }
                // The gap is added after each child, but the wrap test uses x + cw without it, so
                // a trailing gap never forces a wrap.
                x += cw + gap;
                row = Math.max(row, ch);
            }
            // The height is the last line's top plus its tallest child, with no trailing gap, and
            // ignores the height spec.
            setMeasuredDimension(max, y + row);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The line breaking here must match onMeasure exactly, or children land outside the
            // measured height; positions are relative to the Flow and ignore padding.
            int width = r - l;
            int gap = dp(8);
            int x = 0;
            int y = 0;
            int row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int cw = child.getMeasuredWidth();
                int ch = child.getMeasuredHeight();
                if (x + cw > width && x > 0) {
                    x = 0;
                    y += row + gap;
                    row = 0;
                }
                child.layout(x, y, x + cw, y + ch);
                x += cw + gap;
                row = Math.max(row, ch);
            }
        }
    }

    /**
     * The name picks the shape drawn; an unknown name draws an empty path.
     */
    static final class Icon extends View {
        String name;
        int color = DARK;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context c, String name) {
            super(c);
            this.name = name;
        }

        /**
         * invalidate is needed because onDraw reads color only when it next runs.
         */
        void tint(int color) {
            this.color = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // The shape fills a square of 62% of the smaller side, centered, e.g. a 48 by 48 view
            // gives s = 29.76 and x = y = 9.12.
            float s = Math.min(w, h) * 0.62f;
            float x = (w - s) / 2f;
            float y = (h - s) / 2f;
            paint.setColor(color);
            // Style is reset on every draw, because the bars case switches to FILL and the paint
            // is reused.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path p = new Path();
            // name must not be null, since a switch on a null string throws NullPointerException.
            switch (name) {
                case "plus":
                    p.moveTo(x + s / 2f, y);
                    p.lineTo(x + s / 2f, y + s);
                    p.moveTo(x, y + s / 2f);
                    p.lineTo(x + s, y + s / 2f);
                    break;
                case "close":
                    p.moveTo(x, y);
                    p.lineTo(x + s, y + s);
                    p.moveTo(x + s, y);
                    p.lineTo(x, y + s);
                    break;
                case "left":
                    p.moveTo(x + s * 0.65f, y);
                    p.lineTo(x + s * 0.25f, y + s / 2f);
                    p.lineTo(x + s * 0.65f, y + s);
                    break;
                case "right":
                    p.moveTo(x + s * 0.35f, y);
                    p.lineTo(x + s * 0.75f, y + s / 2f);
                    p.lineTo(x + s * 0.35f, y + s);
                    break;
                // Four curves join the edge midpoints, with control points near the center, which
                // pinches the sides inward into a four-pointed star.
                case "spark":
                    p.moveTo(x + s * .5f, y);
                    p.quadTo(x + s * .55f, y + s * .45f, x + s, y + s * .5f);
                    p.quadTo(x + s * .55f, y + s * .55f, x + s * .5f, y + s);
                    p.quadTo(x + s * .45f, y + s * .55f, x, y + s * .5f);
                    p.quadTo(x + s * .45f, y + s * .45f, x + s * .5f, y);
                    break;
                case "shirt":
                    p.moveTo(x + s * .35f, y);
                    p.lineTo(x, y + s * .2f);
                    p.lineTo(x + s * .12f, y + s * .45f);
                    p.lineTo(x + s * .22f, y + s * .4f);
                    p.lineTo(x + s * .22f, y + s);
                    p.lineTo(x + s * .78f, y + s);
                    p.lineTo(x + s * .78f, y + s * .4f);
                    p.lineTo(x + s * .88f, y + s * .45f);
                    p.lineTo(x + s, y + s * .2f);
                    p.lineTo(x + s * .65f, y);
                    // The curve dips to form the collar and closes the outline back at the
                    // starting point.
                    p.quadTo(x + s * .5f, y + s * .18f, x + s * .35f, y);
                    break;
                case "photo":
                    // A rounded frame with a jagged line across its lower part.
                    p.addRoundRect(x, y + s * .1f, x + s, y + s * .9f, dp(3), dp(3), Path.Direction.CW);
                    p.moveTo(x, y + s * .75f);
                    p.lineTo(x + s * .35f, y + s * .45f);
                    p.lineTo(x + s * .6f, y + s * .68f);
                    p.lineTo(x + s * .75f, y + s * .55f);
                    p.lineTo(x + s, y + s * .78f);
                    break;
                case "dropper":
                    p.moveTo(x + s * .1f, y + s * .9f);
                    p.lineTo(x + s * .55f, y + s * .45f);
                    p.moveTo(x + s * .45f, y + s * .35f);
                    p.lineTo(x + s * .65f, y + s * .55f);
                    p.moveTo(x + s * .6f, y + s * .4f);
                    p.lineTo(x + s * .82f, y + s * .18f);
                    break;
                case "calendar":
                    p.addRoundRect(x, y + s * .12f, x + s, y + s, dp(3), dp(3), Path.Direction.CW);
                    p.moveTo(x, y + s * .38f);
                    p.lineTo(x + s, y + s * .38f);
                    p.moveTo(x + s * .28f, y);
                    p.lineTo(x + s * .28f, y + s * .22f);
                    p.moveTo(x + s * .72f, y);
                    p.lineTo(x + s * .72f, y + s * .22f);
                    break;
                case "bars":
                    // The only filled shape: three rounded bars of rising height sharing the
                    // bottom edge.
                    paint.setStyle(Paint.Style.FILL);
                    p.addRoundRect(x, y + s * .5f, x + s * .26f, y + s, dp(2), dp(2), Path.Direction.CW);
                    p.addRoundRect(x + s * .37f, y + s * .2f, x + s * .63f, y + s, dp(2), dp(2), Path.Direction.CW);
                    p.addRoundRect(x + s * .74f, y, x + s, y + s, dp(2), dp(2), Path.Direction.CW);
                    break;
                case "camera":
                    p.addRoundRect(x, y + s * .22f, x + s, y + s * .9f, dp(3), dp(3), Path.Direction.CW);
                    p.addCircle(x + s / 2f, y + s * .56f, s * .2f, Path.Direction.CW);
                    p.moveTo(x + s * .32f, y + s * .22f);
                    p.lineTo(x + s * .40f, y + s * .08f);
                    p.lineTo(x + s * .60f, y + s * .08f);
                    p.lineTo(x + s * .68f, y + s * .22f);
                    break;
                default:
                    break;
            }
            canvas.drawPath(p, paint);
        }
    }

    /**
     * size is in dp; only clickable icons get a paper circle behind them, with a radius of half
     * the size.
     */
    static Icon icon(Context context, String name, int size, View.OnClickListener click) {
        Icon icon = new Icon(context, name);
        icon.setLayoutParams(lp(dp(size), dp(size)));
        if (click != null) {
            icon.setOnClickListener(click);
            icon.setBackground(round(PAPER, size / 2f));
        }
        return icon;
    }
}
