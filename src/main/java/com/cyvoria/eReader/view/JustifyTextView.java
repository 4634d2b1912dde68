package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line label whose characters are spread evenly over the view's width, so labels of
 * different lengths ("作者", "出版日期") line up at both ends.
 */
public class JustifyTextView extends AppCompatTextView {

    public JustifyTextView(Context context) {
        super(context);
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence text = getText();
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (text == null || text.length() < 2 || available <= 0) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        String s = text.toString();
        float textWidth = paint.measureText(s);
        // The free width is shared out between the gaps of the characters.
        float gap = Math.max(0f, (available - textWidth) / (s.length() - 1));
        float x = getPaddingLeft();
        float y = getPaddingTop() - paint.getFontMetrics().ascent;
        for (int i = 0; i < s.length(); i++) {
            String c = String.valueOf(s.charAt(i));
            canvas.drawText(c, x, y, paint);
            x += paint.measureText(c) + gap;
        }
    }
}
