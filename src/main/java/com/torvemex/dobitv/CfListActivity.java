package com.torvemex.dobitv;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_item_list)
public class CfListActivity extends EventListActivity {
}
