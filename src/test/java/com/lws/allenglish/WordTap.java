package com.lws.allenglish;

import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: taps a word of a TextView (e.g. a GetWordTextView) with a DOWN/UP touch. */
public final class WordTap {
    private WordTap() {
    }

    /** Touches the middle of the first whole-word occurrence of word in the view's text. */
    public static void tap(TextView view, String word) {
        if (view.getLayout() == null || view.getWidth() == 0) {
            int width = view.getWidth() > 0 ? view.getWidth() : 1000;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getMeasuredWidth(),
                    view.getTop() + view.getMeasuredHeight());
        }
        String text = view.getText().toString();
        // A word edge that is a letter must not touch another letter (so "the" is not in "other").
        String before = Character.isLetter(word.charAt(0)) ? "(?<![A-Za-z])" : "";
        String after = Character.isLetter(word.charAt(word.length() - 1)) ? "(?![A-Za-z])" : "";
        Matcher m = Pattern.compile(before + Pattern.quote(word) + after).matcher(text);
        if (!m.find()) {
            throw new AssertionError("\"" + word + "\" is not in the text: " + text);
        }
        Layout layout = view.getLayout();
        int mid = m.start() + (word.length() - 1) / 2;
        int line = layout.getLineForOffset(mid);
        // Measured with the view's paint, as GetWordTextView does (Robolectric's legacy graphics
        // gives no usable horizontal positions from Layout).
        int lineStart = layout.getLineStart(line);
        float x = layout.getLineLeft(line) + view.getPaint().measureText(text, lineStart, mid)
                + view.getPaint().measureText(text, mid, mid + 1) / 2
                + view.getTotalPaddingLeft() - view.getScrollX();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
                + view.getTotalPaddingTop() - view.getScrollY();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
