// Stand-in for appyvet's material RangeBar: pins on ticks from tickStart to tickEnd by tickInterval (right pin only when rangeBar is false).
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float tickStart = 0, tickInterval = 1;
    private boolean rangeBar = true;
    private int leftIndex, rightIndex, lastIndex;
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint();

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float tickEnd = 5;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i), value = attrs.getAttributeValue(i);
            name = name.substring(name.indexOf(':') + 1);
            if (name.equals("tickStart")) tickStart = Float.parseFloat(value);
            else if (name.equals("tickEnd")) tickEnd = Float.parseFloat(value);
            else if (name.equals("tickInterval")) tickInterval = Float.parseFloat(value);
            else if (name.equals("rangeBar")) rangeBar = Boolean.parseBoolean(value);
        }
        lastIndex = rightIndex = (int) ((tickEnd - tickStart) / tickInterval + 1e-4);
        paint.setStrokeWidth(4);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public String getLeftPinValue() {
        return valueAt(leftIndex);
    }

    public String getRightPinValue() {
        return valueAt(rightIndex);
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int left = rangeBar ? indexOf(leftPinValue) : 0, right = indexOf(rightPinValue);
        leftIndex = left;
        rightIndex = right;
        changed();
    }

    public void setSeekPinByValue(float value) {
        rightIndex = indexOf(value);
        changed();
    }

    private void changed() {
        invalidate();
        if (listener != null)
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
    }

    private int indexOf(float value) {
        float exact = (value - tickStart) / tickInterval;
        int index = Math.round(exact);
        if (Math.abs(exact - index) > 1e-4 || index < 0 || index > lastIndex)
            throw new IllegalArgumentException("Pin value " + value + " is not on the bar's ticks");
        return index;
    }

    private String valueAt(int index) {
        float value = tickStart + index * tickInterval;
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only a horizontal line across the middle is drawn. The library's bar also draws ticks,
        // pins and their labels and lets the user drag pins. This stub handles no touches, so pins
        // move only through the setters.
        canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
    }
}
