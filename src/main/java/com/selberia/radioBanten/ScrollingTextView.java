/*
 * A TextView that always reports itself as focused and passes on only focus-gained events, so text
 * set to marquee keeps scrolling without real focus.
 */
package com.selberia.radioBanten;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context,
                attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context,
                attrs,
                defStyle);
    }

    @Override
    public boolean isFocused() {
        // Returning true makes the view behave as focused whatever the actual focus is.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused,
                                  int direction,
                                  Rect previouslyFocusedRect) {
        // Focus loss is dropped so the view never reacts to losing focus.
        if(focused)
            super.onFocusChanged(focused,
                                 direction,
                                 previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is also dropped, so the scrolling does not stop.
        if(focused)
            super.onWindowFocusChanged(focused);
    }


}
