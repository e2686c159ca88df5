package com.valretra.jtaimerais;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between a minimum and a maximum. A touch moves the
 * thumb nearer to it. The values are whole numbers (the callers' bounds are Int).
 */
public class RangeSeekBar<T extends Number> extends View {
    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    private T selectedMinValue;
    private T selectedMaxValue;
    private boolean minThumbPressed;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        selectedMinValue = absoluteMinValue;
        selectedMaxValue = absoluteMaxValue;
        // 12 dp in pixels: at density 2 the radius is 24 px and the view 72 px tall.
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public T getSelectedMinValue() {
        return selectedMinValue;
    }

    /**
     * The setters neither clamp nor reorder. The caller keeps min ≤ max within the bounds.
     */
    public void setSelectedMinValue(T value) {
        selectedMinValue = value;
        invalidate();
    }

    public T getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public void setSelectedMaxValue(T value) {
        selectedMaxValue = value;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec. Height is always three radii, whatever the parent
        // offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (3 * thumbRadius));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(233, 30, 99));
        canvas.drawLine(minX, y, maxX, y, paint);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }

    /**
     * The callers read the values in an OnTouchListener, which the view calls before its own
     * onTouchEvent, so the thumb is moved here first, before the event goes on to that listener.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float minX = valueToX(selectedMinValue);
            float maxX = valueToX(selectedMaxValue);
            // When both thumbs are on one spot, the side of the touch tells which one moves.
            minThumbPressed = minX == maxX ? x < minX : Math.abs(x - minX) < Math.abs(x - maxX);
            // Keeps a scrolling parent from taking over the drag once a thumb is touched.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Every action, move and up included, moves the thumb chosen at the last down. It stops at
        // the other thumb, never crossing it.
        T value = xToValue(x);
        if (minThumbPressed) {
            selectedMinValue = value.doubleValue() > selectedMaxValue.doubleValue() ? selectedMaxValue : value;
        } else {
            selectedMaxValue = value.doubleValue() < selectedMinValue.doubleValue() ? selectedMinValue : value;
        }
        invalidate();
        super.dispatchTouchEvent(event);
        // Always consumed, so touches never pass to views behind.
        return true;
    }

    private float valueToX(T value) {
        double min = absoluteMinValue.doubleValue();
        // The bounds must differ, or the fraction is NaN. Example: bounds 18..99, value 50, width
        // 500, radius 24 gives fraction 0.395 and x ≈ 202.6.
        double fraction = (value.doubleValue() - min) / (absoluteMaxValue.doubleValue() - min);
        return (float) (thumbRadius + fraction * (getWidth() - 2 * thumbRadius));
    }

    @SuppressWarnings("unchecked")
    private T xToValue(float x) {
        // Clamped to the track and rounded to the nearest whole value. It is always boxed as an
        // Integer, whatever T is.
        double fraction = Math.min(1, Math.max(0, (x - thumbRadius) / (getWidth() - 2 * thumbRadius)));
        double min = absoluteMinValue.doubleValue();
        return (T) Integer.valueOf((int) Math.round(min + fraction * (absoluteMaxValue.doubleValue() - min)));
    }
}
