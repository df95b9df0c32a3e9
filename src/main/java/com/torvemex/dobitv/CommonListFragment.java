/*
 * Loads pages through the Retrofit interface from DobiRestClient, with this fragment as the
 * Callback. onActivityCreated creates the adapter and then asks for the first page. onScroll asks
 * for the next page near the end of the list. success appends the page's items and records the
 * page number and hasMore from the server. The host activity must implement
 * OnListItemClickListener.
 */
package com.torvemex.dobitv;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvemex.dobitv.client.DobiRestClient;
import com.torvemex.dobitv.client.DobiRestClient_;
import com.torvemex.dobitv.client.Items;
import com.nostra13.universalimageloader.core.ImageLoader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A paged list of items from the server: the events, the CFs (with hasEvent 1 only those with an
 * event) or the user's history. The next page is asked for when the list reaches its end, until
 * the server has no more; a tap is passed to the host activity.
 */
public class CommonListFragment extends ListFragment implements AbsListView.OnScrollListener,
        Callback<Items> {
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_CF = 2;
    public static final int TYPE_HISTORY = 3;

    public interface OnListItemClickListener {
        void onListItemClick(Items.Item item);
    }

    private ArrayAdapter<Items.Item> mAdapter;
    /**
     * The last page loaded, 0 before any. Each request asks for mPage + 1.
     */
    private int mPage = 0;
    private boolean mHasMore = true;
    /**
     * Set while a request is outstanding, so that the many onScroll calls at the list's end send
     * only one request at a time.
     */
    private boolean mLoading = false;

    public static CommonListFragment newInstance(int type, int hasEvent) {
        CommonListFragment f = new CommonListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("hasEvent", hasEvent);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new ItemAdapter(getActivity());
        setListAdapter(mAdapter);
        getListView().setOnScrollListener(this);
        // The adapter must exist before the first request, because success writes into mAdapter.
        loadNextPage();
    }

    private void loadNextPage() {
        if (mLoading || !mHasMore) {
            return;
        }
        mLoading = true;

        DobiRestClient.Dobi dobi = DobiRestClient_.getInstance_(getActivity()).getDobi();
        // For example, after page 2 has loaded, the request is for page 3.
        int page = mPage + 1;
        int hasEvent = getArguments().getInt("hasEvent");
        switch (getArguments().getInt("type")) {
            case TYPE_EVENT:
                dobi.getEventList(page, this);
                break;
            case TYPE_CF:
                // hasEvent 0 uses the overload without the event filter.
                if (hasEvent != 0) {
                    dobi.getCfList(page, hasEvent, this);
                } else {
                    dobi.getCfList(page, this);
                }
                break;
            case TYPE_HISTORY:
                dobi.getHistoryList(page, this);
                break;
        }
    }

    @Override
    public void success(Items items, Response response) {
        // Cleared before the checks below, so a dropped answer still lets the next scroll retry.
        mLoading = false;
        // Answers that arrive after the fragment has left its activity, or whose success is
        // missing or false, are dropped. The page number stays put, so the next scroll to the end
        // asks for the same page again.
        if (!isAdded() || items.success == null || !items.success) {
            return;
        }
        // The page comes from the answer rather than from counting requests.
        mPage = items.page;
        mHasMore = items.hasMore;
        mAdapter.addAll(items.collection);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // Cleared so that reaching the end of the list again retries.
        mLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with 20 items, the 14th first and 6 visible, 14 + 6 = 20 asks for more. The
        // totalItemCount check skips the empty list, where 0 + 0 >= 0 would hold.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadNextPage();
        }
    }

    /**
     * position indexes the adapter directly because this list adds no header view.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((OnListItemClickListener) getActivity()).onListItemClick(mAdapter.getItem(position));
    }

    /**
     * Shows each item as a card: image, title, subtitle and the event badge.
     */
    static class ItemAdapter extends ArrayAdapter<Items.Item> {
        public ItemAdapter(Context context) {
            super(context, R.layout.view_card);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so every field is set again below, including hiding the
            // badge.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_card, parent, false);
            }

            Items.Item item = getItem(position);
            ((TextView) view.findViewById(R.id.titleText)).setText(item.title);
            ((TextView) view.findViewById(R.id.subtitleText)).setText(item.subtitle);
            // A null hasEvent counts as no event.
            boolean hasEvent = item.hasEvent != null && item.hasEvent;
            view.findViewById(R.id.eventButton).setVisibility(hasEvent ? View.VISIBLE : View.GONE);
            // An item without an image passes a null URI to ImageLoader.
            ImageLoader.getInstance().displayImage(item.image != null ? item.image.url : null,
                    (ImageView) view.findViewById(R.id.imageView));
            return view;
        }
    }
}
