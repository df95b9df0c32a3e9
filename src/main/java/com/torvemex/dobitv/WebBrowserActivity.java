package com.torvemex.dobitv;

import org.androidannotations.annotations.EActivity;

/**
 * Any page that no other screen takes.
 */
@EActivity
public class WebBrowserActivity extends BaseWebActivity {
}
