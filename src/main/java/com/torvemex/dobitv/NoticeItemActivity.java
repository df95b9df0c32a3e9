/*
 * Web screen for a single notice, with a text title, a visible close button and the side drawer
 * locked shut; it keeps the inherited page address.
 */
package com.torvemex.dobitv;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class NoticeItemActivity extends BaseWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		customTitleText = (TextView) findViewById(R.id.customTitleText);
		customTitleImage = (ImageView) findViewById(R.id.customTitleImage);
		customTitleText.setVisibility(View.VISIBLE);
		customTitleImage.setVisibility(View.GONE);
		// Shows the activity title as text in place of the title image.
		customTitleText.setText(getTitle());
		
		closeButton = (ImageButton) findViewById(R.id.closeButton);
		closeButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-applied on each resume so the drawer stays closed and cannot be opened by a swipe.
		menuLayer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
}
