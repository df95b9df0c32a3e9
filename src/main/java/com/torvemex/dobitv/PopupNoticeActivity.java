package com.torvemex.dobitv;

import org.androidannotations.annotations.EActivity;

@EActivity
public class PopupNoticeActivity extends BaseWebActivity {
}
