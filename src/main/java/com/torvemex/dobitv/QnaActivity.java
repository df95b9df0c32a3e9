/*
 * Web screen that opens the question form at a fixed address, with the activity title shown as
 * text and a visible close button.
 */
package com.torvemex.dobitv;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class QnaActivity extends BaseWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		customTitleText = (TextView) findViewById(R.id.customTitleText);
		customTitleImage = (ImageView) findViewById(R.id.customTitleImage);
		customTitleText.setVisibility(View.VISIBLE);
		customTitleImage.setVisibility(View.GONE);
		// The title image is hidden and the title text is shown in its place.
		customTitleText.setText(getTitle());
		
		closeButton = (ImageButton) findViewById(R.id.closeButton);
		closeButton.setVisibility(View.VISIBLE);
	}

	@Override
	String getDefaultUrl() {
		// Fixed address; this screen does not change the drawer lock mode.
		return "http://app.example/user/question/+write";
	}
}
