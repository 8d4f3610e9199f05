/*
 * Adds a header at row 0 and a footer past the last row, then maps the pull callbacks of
 * PullHeaderListView and the footer's click onto their hints, progress bars and the listener. Two
 * flags keep a request from starting twice. The first is refreshing, which the base class also
 * reads so that it ignores new pulls while the flag is set. The second is loadingMore, which makes
 * footer clicks do nothing. Each flag stays set until the owner calls stopRefresh or stopLoadMore.
 * With no listener set, the hints still change but no data is asked for.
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
 * A list with a pull-down header at row 0 and a "load more" footer after the last row. Pulling
 * the header down calls onRefresh, clicking the footer calls onLoadMore; stopRefresh and
 * stopLoadMore put them back.
 */
public class PullListView extends PullHeaderListView {
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener listener;
    private TextView headerHint;
    private ProgressBar headerProgress;
    private View footer;
    private TextView footerHint;
    private ProgressBar footerProgress;
    private boolean loadingMore;

    public PullListView(Context context) {
        super(context);
        init(context);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The header is inflated against the list for its layout params but not attached;
        // addHeaderView attaches it below.
        header = inflater.inflate(R.layout.xlistview_header, this, false);
        headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_tv);
        headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_pb);
        // Marking the header not selectable keeps it from being clicked as an item. It also shifts
        // adapter positions by one, so row 1 is the first data row.
        addHeaderView(header, null, false);
        footer = inflater.inflate(R.layout.xlistview_footer, this, false);
        footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_tv);
        footerProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_pb);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
        // The footer starts hidden until setPullLoadEnable(true). startLoadMore checks visibility,
        // so a hidden footer never loads.
        footer.setVisibility(View.GONE);
        // These two calls set the initial hint texts and hide both progress bars.
        stopRefresh();
        stopLoadMore();
    }

    public void setPullLoadEnable(boolean enable) {
        // GONE also makes any later footer click return at once in startLoadMore.
        footer.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
        // Resetting the padding collapses a header that is still stretched by a pull.
        header.setPadding(0, 0, 0, 0);
        headerProgress.setVisibility(View.GONE);
        headerHint.setText(R.string.xlistview_header_hint_normal);
    }

    public void stopLoadMore() {
        loadingMore = false;
        footerProgress.setVisibility(View.GONE);
        footerHint.setText(R.string.xlistview_footer_hint_normal);
    }

    private void startRefresh() {
        // The flag is set before the listener runs, so a pull that starts meanwhile is ignored by
        // the base class until stopRefresh clears it.
        refreshing = true;
        headerProgress.setVisibility(View.VISIBLE);
        headerHint.setText(R.string.pulltorefresh_refreshing_label);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Repeated taps produce a single onLoadMore until stopLoadMore runs. A tap is ignored at
        // any time the footer is not VISIBLE.
        if (loadingMore || footer.getVisibility() != View.VISIBLE) {
            return;
        }
        loadingMore = true;
        footerProgress.setVisibility(View.VISIBLE);
        footerHint.setText(R.string.pulltorefresh_refreshing_label);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    protected void onPull(boolean ready) {
        // The base class passes ready as true once the pull, at half the finger's travel, exceeds
        // the header's height.
        headerHint.setText(ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
    }

    @Override
    protected void onRelease(boolean refresh) {
        if (refresh) {
            startRefresh();
        } else {
            // A short pull or a cancelled gesture only restores the normal hint and asks for
            // nothing.
            headerHint.setText(R.string.xlistview_header_hint_normal);
        }
    }
}
