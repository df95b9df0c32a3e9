package com.torvemex.dobitv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StickyHintEditTextTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    /** Leftmost and rightmost columns of the field drawn in the given colour, -1 for none. */
    static int[] columns(EditText field, int color) {
        Bitmap bitmap = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
        field.draw(new Canvas(bitmap));
        int[] span = {-1, -1};
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    span[0] = span[0] < 0 ? x : span[0];
                    span[1] = x;
                }
            }
        }
        return span;
    }

    @Test
    public void drawsStickyDrawableAndTextBesideTypedTextOnlyWhileUnfocused() {
        SignupActivity signup = Host.launch(SignupActivity_.class, null).get();
        EditText email = (EditText) signup.findViewById(R.id.emailEdit);
        email.setText("demo@dobi.tv");
        signup.findViewById(R.id.passwordEdit).requestFocus();
        // a later layout pass: the sticky text takes its width from the field's last layout
        email.requestLayout();
        Host.idle();
        // ic_menu_private is a plain square of this colour; the sticky text takes the hint colour.
        int drawable = 0xff7850be;
        int[] sticky = columns(email, email.getCurrentHintTextColor());
        int[] typed = columns(email, email.getCurrentTextColor());

        assertTrue(columns(email, drawable)[0] >= 0);
        assertTrue(sticky[1] - sticky[0] > email.getPaint().measureText(signup.getString(R.string.hint_email)) / 2);
        assertTrue(sticky[1] < typed[0]);

        email.requestFocus();
        assertEquals(-1, columns(email, drawable)[0]);
        assertEquals(-1, columns(email, email.getCurrentHintTextColor())[0]);
    }
}
