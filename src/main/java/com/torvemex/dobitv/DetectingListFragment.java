/*
 * Reports to the host activity, which is cast to DetectingListListener in onAttach and cleared in
 * onDetach, so nothing is reported while detached. A blank, unselectable header view goes above
 * the rows, and positions are shifted by its count before they are passed on.
 */
package com.torvemex.dobitv;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The home timeline list. It tells its host when the list reaches its end, when a row is tapped
 * (position within the adapter) and when its header scrolls in or out of sight.
 */
public class DetectingListFragment extends ListFragment implements AbsListView.OnScrollListener {

    public interface DetectingListListener {
        void onHeaderVisibilityChanged(boolean visible);

        void onScrollToBottom();

        void onItemClick(int position, long id);
    }

    private DetectingListListener mListener;
    /**
     * Starts true because the list opens at the top, so the first change reported is the header
     * leaving sight.
     */
    private boolean mHeaderVisible = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (DetectingListListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        // The false makes the blank header unselectable, so tapping it gives no onListItemClick.
        listView.addHeaderView(new View(getActivity()), null, false);
        listView.setOnScrollListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mListener != null) {
            // For example, tapping the first data row gives ListView position 1, which is reported
            // as 0.
            mListener.onItemClick(position - l.getHeaderViewsCount(), id);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mListener == null) {
            return;
        }
        // Row 0 is the header, so the header counts as visible exactly when row 0 is the first
        // visible row.
        boolean headerVisible = firstVisibleItem == 0;
        if (headerVisible != mHeaderVisible) {
            mHeaderVisible = headerVisible;
            mListener.onHeaderVisibilityChanged(headerVisible);
        }
        int headers = getListView().getHeaderViewsCount();
        // totalItemCount includes the header, so requiring more than the header count skips a list
        // with no data rows. With 1 header and 10 rows, first 5 plus 6 visible equals 11 and
        // fires. This repeats on every scroll callback at the bottom, so the listener may be
        // called many times.
        if (totalItemCount > headers && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mListener.onScrollToBottom();
        }
    }
}
