package com.torvemex.dobitv;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvemex.dobitv.db.PopupNoticeHelper;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * The popup notice page, with a button below it that keeps the notice from showing again.
 */
@EActivity
public class PopupNoticeActivity extends BaseWebActivity {

    @Extra("BaseWebActivity.Extra.DoNotShowAgain")
    String mChecksum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addContentView(getLayoutInflater().inflate(R.layout.view_popup_notice, null),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Records the notice's checksum, so the home screen skips it from now on, and closes.
     */
    public void onClick_doNotShowAgain(View v) {
        PopupNoticeHelper.ignore(this, mChecksum);
        finish();
    }
}
