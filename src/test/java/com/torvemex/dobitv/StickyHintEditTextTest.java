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

    /** Pixels of the field drawn in the given colour. */
    static int pixels(EditText field, int color) {
        Bitmap bitmap = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
        field.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                count += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void drawsStickyDrawableAndTextOnlyWhileUnfocused() {
        SignupActivity signup = Host.launch(SignupActivity_.class, null).get();
        EditText password = (EditText) signup.findViewById(R.id.passwordEdit);
        // ic_menu_private is a plain square of this colour; the sticky text takes the hint colour.
        int drawable = 0xff7850be;
        int text = password.getCurrentHintTextColor();

        assertTrue(pixels(password, drawable) > 0);
        assertTrue(pixels(password, text) > 0);

        password.requestFocus();
        assertEquals(0, pixels(password, drawable));
        assertEquals(0, pixels(password, text));
    }
}
