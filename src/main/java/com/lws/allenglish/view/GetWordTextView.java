package com.lws.allenglish.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * A TextView whose tap (on ACTION_UP) reports the English word (the run of ASCII letters) under
 * the finger; a tap on anything else, or a swipe, reports nothing.
 */
public class GetWordTextView extends TextView {
    private OnWordClickListener onWordClickListener;
    private float downX;

    public GetWordTextView(Context context) {
        super(context);
    }

    public GetWordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWordClickListener(OnWordClickListener l) {
        onWordClickListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        // A swipe (the finger moved past the touch slop) is no tap.
        if (event.getAction() == MotionEvent.ACTION_UP && onWordClickListener != null
                && Math.abs(event.getX() - downX) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            String word = getWord(event.getX(), event.getY());
            if (word != null) {
                onWordClickListener.onClick(word);
            }
        }
        return true;
    }

    /** The word whose letters hold the point (view coordinates), or null. */
    private String getWord(float x, float y) {
        Layout layout = getLayout();
        if (layout == null) {
            return null;
        }
        x = x - getTotalPaddingLeft() + getScrollX();
        y = y - getTotalPaddingTop() + getScrollY();
        if (y < 0 || y >= layout.getHeight()) {
            return null;
        }
        int line = layout.getLineForVertical((int) y);
        // The character under the finger is the first of the line whose right edge is past x.
        CharSequence text = getText();
        int lineStart = layout.getLineStart(line);
        int lineEnd = layout.getLineEnd(line);
        x -= layout.getLineLeft(line);
        int offset = lineStart;
        while (offset < lineEnd && getPaint().measureText(text, lineStart, offset + 1) <= x) {
            offset++;
        }
        if (x < 0 || offset >= lineEnd || !isLetter(text.charAt(offset))) {
            return null;
        }
        int start = offset;
        int end = offset + 1;
        while (start > 0 && isLetter(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && isLetter(text.charAt(end))) {
            end++;
        }
        return text.subSequence(start, end).toString();
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public interface OnWordClickListener {
        void onClick(String word);
    }
}
