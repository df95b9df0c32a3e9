/*
 * Web screen that shows the activity title as plain text in place of the title image, shows its
 * close button, and keeps the inherited menu drawer locked closed.
 */
package com.torvemex.dobitv;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class FaqItemActivity extends BaseWebActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The title and close views are looked up after super.onCreate and stored in the inherited
        // fields.
        customTitleText =(TextView)findViewById(R.id.customTitleText);
        customTitleImage =(ImageView)findViewById(R.id.customTitleImage);

        customTitleText.setVisibility(View.VISIBLE);
        customTitleImage.setVisibility(View.GONE);
        customTitleText.setText(getTitle());

        closeButton = (ImageButton)findViewById(R.id.closeButton);
        closeButton.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Re-applied on every resume, so the drawer cannot be swiped open on this screen.
        menuLayer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

}
