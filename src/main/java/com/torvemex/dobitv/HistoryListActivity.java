package com.torvemex.dobitv;

import org.androidannotations.annotations.EActivity;

/**
 * The logged-in user's history, in the event list's screen. A tap opens the item's page, as in
 * the CF list.
 */
@EActivity(R.layout.activity_item_list)
public class HistoryListActivity extends CfListActivity {

    @Override
    CommonListFragment newListFragment() {
        return CommonListFragment.newInstance(CommonListFragment.TYPE_HISTORY, 0);
    }

    @Override
    public int getCurrentMenuId() {
        return R.id.menu_history;
    }
}
