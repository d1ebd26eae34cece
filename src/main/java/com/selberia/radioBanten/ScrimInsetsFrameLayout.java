/*
 * A FrameLayout that paints an optional drawable over the system-window insets it receives, so its
 * content is framed by four bands. The drawable comes from the insetForeground attribute at
 * inflation. fitSystemWindows stores the insets and turns drawing on, and draw then paints the
 * bands on top of the children. The drawable's callback is tied to the view only while it is
 * attached to a window.
 */
package com.selberia.radioBanten;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    /**
     * Null until fitSystemWindows runs, and draw paints nothing before then.
     */
    private Rect insets;

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context,
                attrs);
        initAttributes(context,
                       attrs,
                       0);
    }
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context,
                attrs,
                defStyleAttr);
        initAttributes(context,
                       attrs,
                       defStyleAttr);
    }

    private void initAttributes(Context context,
                                AttributeSet attrs,
                                int defStyleAttr) {

        // Reads the ScrimInsetsFrameLayout styleable, with defStyleAttr as the default style
        // attribute.
        TypedArray a = context.obtainStyledAttributes(attrs,
                                                      R.styleable.ScrimInsetsFrameLayout, defStyleAttr,
                                                      0);
        if (a == null) {
            return;
        }

        // The scrim is optional and stays null when unset.
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        // The TypedArray is recycled once the drawable has been read.
        a.recycle();

        // Drawing starts out skipped; fitSystemWindows turns it back on once insets exist and a
        // scrim is set.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the scrim bands sit on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null)  {

            int saved = canvas.save();
            // Translating by the scroll offset keeps the bands on the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // top
            scrimBounds.set(0,
                            0,
                            width,
                            insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // bottom
            scrimBounds.set(0, height - insets.bottom,
                            width,
                            height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // left
            scrimBounds.set(0,
                            insets.top,
                            insets.left,
                            height - insets.bottom);
            // The side bands run only between the top and bottom bands, so the corners are not
            // painted twice. Example: a 1080x1920 view with insets top 63, bottom 126 and sides 0
            // gets a top band 0..63, a bottom band 1794..1920 and zero-width side bands.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // right
            scrimBounds.set(width - insets.right, insets.top,
                            width,
                            height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {

        // The copy keeps later changes the caller makes to its rect from changing the stored
        // insets.
        insets = new Rect(rect);

        setWillNotDraw(scrimDrawable == null);

        // The redraw is posted for the next animation frame so the bands follow the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so the children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable ask this view to redraw; it is cleared on detach so
            // the drawable no longer refers to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
