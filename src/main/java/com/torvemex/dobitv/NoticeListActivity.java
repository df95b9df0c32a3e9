/*
 * Web screen listing app notices, set up like the other web screens with a text title, a close
 * button and a locked drawer, and pointed at a fixed notice board address.
 */
package com.torvemex.dobitv;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class NoticeListActivity extends BaseWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		customTitleText = (TextView) findViewById(R.id.customTitleText);
		customTitleImage = (ImageView) findViewById(R.id.customTitleImage);
		customTitleText.setVisibility(View.VISIBLE);
		customTitleImage.setVisibility(View.GONE);
		// Swaps the image title for the activity's title text.
		customTitleText.setText(getTitle());
		
		closeButton = (ImageButton) findViewById(R.id.closeButton);
		closeButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied on every resume so the drawer stays locked closed.
		menuLayer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	@Override
	String getDefaultUrl() {
		// Fixed address; no extra query is appended here.
		return "http://app.example/board/appnotice/";
	}
}
