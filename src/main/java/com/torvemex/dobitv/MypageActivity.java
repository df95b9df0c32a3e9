/*
 * Web screen for the user profile page, shown with a text title and a close button and with the
 * side drawer locked shut.
 */
package com.torvemex.dobitv;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class MypageActivity extends BaseWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title views come from the inflated layout; the activity title is shown as text and
		// the title image is hidden.
		customTitleText = (TextView) findViewById(R.id.customTitleText);
		customTitleImage = (ImageView) findViewById(R.id.customTitleImage);
		customTitleText.setVisibility(View.VISIBLE);
		customTitleImage.setVisibility(View.GONE);
		customTitleText.setText(getTitle());
		
		closeButton = (ImageButton) findViewById(R.id.closeButton);
		closeButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Locked closed on every resume, so the drawer cannot be swiped open on this screen.
		menuLayer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	@Override
	String getDefaultUrl() {
		String url = "http://app.example/user/profile";
		// Any extra query is appended as is; e.g. "tab=1" gives the profile address ending in
		// "?tab=1".
		if (mExtraQuery != null) {
			url += "?" + mExtraQuery;
		}
		return url;
	}
}
