/*
 * Adds a header at row 0 with a label, a last-updated line and a progress bar, and maps the pull
 * callbacks of PullHeaderListView onto them. A pull released far enough and a call to clickRefresh
 * share one path, which sets refreshing, shows progress and calls the listener. onRefreshComplete
 * clears the flag. Until then the base class ignores new pulls, so the owner must call
 * onRefreshComplete when its data arrives.
 */
package com.melsatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsatra.archos.R;

/**
 * A list whose row 0 is a header: pulling it down past its own height and letting go, or
 * clickRefresh(), calls the OnRefreshListener; onRefreshComplete puts the header back and shows
 * when the list was last updated.
 */
public class PullToRefreshListView extends PullHeaderListView {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener onRefreshListener;
    private TextView headerText;
    private TextView updatedAt;
    private ProgressBar progress;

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
        // Marking the header not selectable keeps it from acting as a list item, so data rows
        // start at position 1.
        addHeaderView(header, null, false);
        // The view starts in the pull state with the progress bar hidden; updatedAt is left as the
        // layout defines it until a time is given.
        showState(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    /** Shows the refreshing header and calls the listener, as a pull would. */
    public void clickRefresh() {
        // The flag is set first so the base class stops arming new pulls before the listener runs.
        refreshing = true;
        showState(true);
        // Scrolling to position 0 makes the header and its progress visible even when a refresh
        // starts from code while the list is scrolled down.
        setSelection(0);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete(String lastUpdated) {
        refreshing = false;
        // A null time leaves the previous text and visibility of updatedAt as they are.
        if (lastUpdated != null) {
            updatedAt.setText(lastUpdated);
            updatedAt.setVisibility(View.VISIBLE);
        }
        showState(false);
    }

    private void showState(boolean isRefreshing) {
        progress.setVisibility(isRefreshing ? View.VISIBLE : View.GONE);
        headerText.setText(isRefreshing ? R.string.pulltorefresh_refreshing_label : R.string.pulltorefresh_pull_label);
        // Resetting the padding returns the header to its natural height after a pull has
        // stretched it.
        header.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onPull(boolean ready) {
        headerText.setText(ready ? R.string.pulltorefresh_release_label : R.string.pulltorefresh_pull_label);
    }

    @Override
    protected void onRelease(boolean refresh) {
        if (refresh) {
            // A released pull goes through clickRefresh, so a pull and a call from code behave the
            // same.
            clickRefresh();
        } else {
            showState(false);
        }
    }
}
