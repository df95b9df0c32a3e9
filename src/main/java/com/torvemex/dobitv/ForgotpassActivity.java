/*
 * Web screen for password recovery: it shows the activity title as plain text and a visible close
 * button, and supplies the recovery page over HTTPS as its default URL.
 */
package com.torvemex.dobitv;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ForgotpassActivity extends BaseWebActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        customTitleText =(TextView)findViewById(R.id.customTitleText);
        customTitleImage =(ImageView)findViewById(R.id.customTitleImage);


        customTitleText.setVisibility(View.VISIBLE);
        customTitleImage.setVisibility(View.GONE);
        customTitleText.setText(getTitle());

        closeButton = (ImageButton)findViewById(R.id.closeButton);
        closeButton.setVisibility(View.VISIBLE);

    }

    @Override
    String getDefaultUrl()
    {
        // Default page address for this screen, given to the inherited web screen through
        // getDefaultUrl.
        return "https://service.example/user/+forgotpassword";
    }
}
