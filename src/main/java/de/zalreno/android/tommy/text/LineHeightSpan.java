/*
 * Forces each covered line to a fixed height, splitting the difference evenly above and below the
 * glyphs.
 */
package de.zalreno.android.tommy.text;

import android.graphics.Paint;

public final class LineHeightSpan implements android.text.style.LineHeightSpan {
    private final float mHeight;

    public LineHeightSpan(float height) {
        this.mHeight = height;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        int size = fm.descent - fm.ascent;
        // For example, with ascent -10, descent 4 and height 20, descent becomes 7 and ascent
        // becomes -13.
        fm.descent = (int) (fm.descent + (this.mHeight - size) / 2.0f);
        fm.ascent = fm.descent - Math.round(this.mHeight);
    }
}
