package com.brilarix.animalfororg.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.animalfororg.R;

/**
 * A ListView with a pull-to-refresh header row and a load-more footer row. The header is always
 * at position 0, so item click positions run one ahead of the adapter's.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** How far, in dp, the header must be pulled down before letting go refreshes. */
    private static final int REFRESH_DISTANCE = 60;

    private IXListViewListener listener;
    private final TextView header;
    private final TextView footer;
    private final int refreshHeight;
    private int headerHeight = 0;
    private float lastY = -1;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    private boolean pullLoadEnable = false;
    private boolean scrolling = false;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeight = (int) (REFRESH_DISTANCE * context.getResources().getDisplayMetrics().density);
        header = row(context, R.string.xlistview_header);
        setHeaderHeight(0);
        // ListView measures a row of height 0 as wrap-content, so the header row is a container
        // and only the text inside it is sized.
        LinearLayout headerRow = new LinearLayout(context);
        headerRow.addView(header);
        addHeaderView(headerRow, null, false);
        footer = row(context, R.string.xlistview_footer);
        footer.setVisibility(View.GONE);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    private static TextView row(Context context, int text) {
        TextView row = new TextView(context);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, 20, 0, 20);
        row.setText(text);
        return row;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /** Shows the footer, which loads more when it is reached or tapped. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footer.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        refreshing = false;
        header.setText(R.string.xlistview_header);
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
        footer.setText(R.string.xlistview_footer);
    }

    private void setHeaderHeight(int height) {
        headerHeight = Math.max(height, 0);
        header.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loadingMore && listener != null) {
            loadingMore = true;
            footer.setText(R.string.xlistview_footer_loading);
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = lastY == -1 ? 0 : ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Pulling down at the top of the list (or pushing back a pulled header) resizes the
                // header; half the finger's travel, so it feels elastic. The travel that rounding
                // leaves out is kept for the next move, so a slow pull adds up too.
                if (!refreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || dy > 0)) {
                    int step = (int) (dy / 2);
                    setHeaderHeight(headerHeight + step);
                    lastY -= dy - step * 2;
                }
                break;
            default:
                lastY = -1;
                if (!refreshing && headerHeight > 0) {
                    if (headerHeight >= refreshHeight && listener != null) {
                        refreshing = true;
                        header.setText(R.string.xlistview_header_loading);
                        setHeaderHeight(refreshHeight);
                        listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scrolling = scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a scroll by the user reaching the footer loads more, not the first layout.
        if (scrolling && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
    }
}
