package com.torvemex.dobitv;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.torvemex.dobitv.client.Items;

public class CommonListFragment extends ListFragment {

    public interface OnListItemClickListener {
        void onListItemClick(Items.Item item);
    }

    public static CommonListFragment newInstance(int type, int hasEvent) {
        CommonListFragment f = new CommonListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("hasEvent", hasEvent);
        f.setArguments(args);
        return f;
    }
}
