/*
 * A FrameLayout that notifies a registered TouchListener at the start of each touch gesture that
 * reaches it, even when a child consumes that gesture. The hook sits in dispatchTouchEvent, so the
 * callback fires before any child or this layout's own onTouchEvent sees the down. The event then
 * continues through normal dispatch unchanged.
 */
package com.dranolio.myviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MyFrameLayout extends FrameLayout {

    TouchListener touchListener = null;

    public interface TouchListener {
        void onTouch();
    }

    public MyFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Masked ACTION_DOWN fires once per gesture; extra fingers arrive as ACTION_POINTER_DOWN,
        // and moves and ups are ignored.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (touchListener != null) {
                touchListener.onTouch();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setMyOnTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public MyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyFrameLayout(Context context, AttributeSet attrs,
                         int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
