package de.zalreno.android.tommy.text;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Applies the typeface of a font family to the text; bold and italic are the typeface's own style.
 */
public final class TypefaceSpan extends MetricAffectingSpan {
    private final String mFontFamily;
    private final Typeface mTypeface;

    public TypefaceSpan(String fontFamily, Typeface typeface) {
        this.mFontFamily = fontFamily;
        this.mTypeface = typeface;
    }

    public String getFontFamily() {
        return mFontFamily;
    }

    public boolean isBold() {
        return mTypeface.isBold();
    }

    public boolean isItalic() {
        return mTypeface.isItalic();
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
