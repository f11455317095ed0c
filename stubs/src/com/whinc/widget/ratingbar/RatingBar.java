package com.whinc.widget.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// Stand-in for the whinc RatingBar: a row of stars, the first getCount() of them filled (orange)
// and the rest empty (light grey). A tap on a star sets the count to that star's number.
// Layout attributes, written without a namespace: starCount (default 5) and interactive
// (default true; false for a display-only bar).
public class RatingBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private int max = 5;
    private boolean interactive = true;
    private int count;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("starCount".equals(attrs.getAttributeName(i))) {
                max = attrs.getAttributeIntValue(i, max);
            } else if ("interactive".equals(attrs.getAttributeName(i))) {
                interactive = attrs.getAttributeBooleanValue(i, interactive);
            }
        }
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(0, Math.min(max, count));
        invalidate();
    }

    // Stars are square: as tall as the view when its height is fixed, otherwise 20dp.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            size = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            size = MeasureSpec.getSize(widthMeasureSpec) / max;
        }
        setMeasuredDimension(resolveSize(size * max, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / max;
        float outer = Math.min(cell, getHeight()) * 0.45f;
        for (int i = 0; i < max; i++) {
            star.reset();
            for (int p = 0; p < 10; p++) {
                double angle = Math.PI * p / 5 - Math.PI / 2;
                float r = p % 2 == 0 ? outer : outer * 0.4f;
                float x = cell * (i + 0.5f) + (float) (r * Math.cos(angle));
                float y = getHeight() / 2f + (float) (r * Math.sin(angle));
                if (p == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
            paint.setColor(i < count ? Color.rgb(0xF5, 0x8A, 0x1F) : Color.rgb(0xDD, 0xDD, 0xDD));
            canvas.drawPath(star, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setCount((int) (event.getX() * max / getWidth()) + 1);
            performClick();
        }
        return true;
    }
}
