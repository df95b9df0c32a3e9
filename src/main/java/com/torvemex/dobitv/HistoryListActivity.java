package com.torvemex.dobitv;

import android.content.Intent;

import com.torvemex.dobitv.client.Items;

import org.androidannotations.annotations.EActivity;

/**
 * The logged-in user's history, in the event list's screen. A tap opens the item's page.
 */
@EActivity(R.layout.activity_item_list)
public class HistoryListActivity extends EventListActivity {

    @Override
    CommonListFragment newListFragment() {
        return CommonListFragment.newInstance(CommonListFragment.TYPE_HISTORY, 0);
    }

    @Override
    public void onListItemClick(Items.Item item) {
        Intent intent = new Intent(this, ItemActivity.class);
        intent.putExtra(BaseWebActivity.EXTRA_URL, item.url);
        startActivity(intent);
    }

    @Override
    public int getCurrentMenuId() {
        return R.id.menu_history;
    }
}
