package com.melsatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsatra.archos.R;

/**
 * A list whose row 0 is a header: pulling it down past its own height and letting go, or
 * clickRefresh(), calls the OnRefreshListener; onRefreshComplete puts the header back and shows
 * when the list was last updated.
 */
public class PullToRefreshListView extends ListView {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener onRefreshListener;
    private View header;
    private TextView headerText;
    private TextView updatedAt;
    private ProgressBar progress;
    private boolean refreshing;
    private float downY = -1;
    private int pulled;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
        progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        addHeaderView(header, null, false);
        showState(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    /** Shows the refreshing header and calls the listener, as a pull would. */
    public void clickRefresh() {
        refreshing = true;
        showState(true);
        setSelection(0);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete(String lastUpdated) {
        refreshing = false;
        if (lastUpdated != null) {
            updatedAt.setText(lastUpdated);
            updatedAt.setVisibility(View.VISIBLE);
        }
        showState(false);
    }

    private void showState(boolean isRefreshing) {
        progress.setVisibility(isRefreshing ? View.VISIBLE : View.GONE);
        headerText.setText(isRefreshing ? R.string.pulltorefresh_refreshing_label : R.string.pulltorefresh_pull_label);
        header.setPadding(0, 0, 0, 0);
    }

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
                headerText.setText(pulled > header.getHeight() ? R.string.pulltorefresh_release_label
                        : R.string.pulltorefresh_pull_label);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (downY >= 0) {
                downY = -1;
                if (pulled > header.getHeight() && ev.getAction() == MotionEvent.ACTION_UP) {
                    clickRefresh();
                } else {
                    showState(false);
                }
            }
            break;
        }
        return super.onTouchEvent(ev);
    }
}
