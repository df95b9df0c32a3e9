package com.torvemex.dobitv;

import org.androidannotations.annotations.EActivity;

@EActivity
public class LoginActivity extends DobiBaseActivity {
}
