/*
 * Sets a fixed pixel text size on both the measuring and the drawing paint, so line layout and
 * rendering use the same size.
 */
package de.zalreno.android.tommy.text;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the text size in pixels.
 */
public final class FontsizeSpan extends MetricAffectingSpan {
    private final float mSize;

    public FontsizeSpan(float size) {
        this.mSize = size;
    }

    public float getSize() {
        return mSize;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTextSize(mSize);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTextSize(mSize);
    }
}
