package com.melsatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * The touch handling of the pull lists: row 0 is a header that follows a pull down from the top;
 * letting go past the header's own height asks for a refresh.
 */
abstract class PullHeaderListView extends ListView {
    protected View header;
    protected boolean refreshing;
    private float downY = -1;
    private int pulled;

    PullHeaderListView(Context context) {
        super(context);
    }

    PullHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** While pulling: ready tells whether letting go now refreshes. */
    protected abstract void onPull(boolean ready);

    /** Let go, the header back in place: refresh, or back to the normal hint. */
    protected abstract void onRelease(boolean refresh);

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = getFirstVisiblePosition() == 0 && !refreshing ? ev.getY() : -1;
            pulled = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            if (downY >= 0) {
                pulled = (int) Math.max(0, ev.getY() - downY) / 2;
                header.setPadding(0, pulled, 0, 0);
                onPull(pulled > header.getHeight());
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (downY >= 0) {
                downY = -1;
                header.setPadding(0, 0, 0, 0);
                onRelease(pulled > header.getHeight() && ev.getAction() == MotionEvent.ACTION_UP);
            }
            break;
        }
        return super.onTouchEvent(ev);
    }
}
