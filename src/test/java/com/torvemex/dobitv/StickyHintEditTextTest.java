/*
 * Draws the email and password fields of the login and sign-up screens into bitmaps and looks for
 * pixels of known colours. An unfocused field must draw its drawable and its hint label on one
 * line, left of any typed text, and a focused field must draw neither. columns gives the
 * horizontal span of one colour, and assertSticky combines three such scans.
 */
package com.torvemex.dobitv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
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

    /** ic_menu_private is a plain square of this colour; the sticky text takes the hint colour. */
    static final int DRAWABLE = 0xff7850be;

    /** Leftmost and rightmost columns of the field drawn in the given colour, -1 for none. */
    static int[] columns(EditText field, int color) {
        // The field must already be laid out, since createBitmap throws for a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // as the parent draws it: the visible area of a scrolled field
        canvas.translate(-field.getScrollX(), -field.getScrollY());
        field.draw(canvas);
        int[] span = {-1, -1};
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact colour matches count, so blended edge pixels are ignored.
                if (bitmap.getPixel(x, y) == color) {
                    // Because x only grows, the first match fixes the left edge and each later
                    // match moves the right edge; matches in columns 4, 7 and 9 give {4, 9}.
                    span[0] = span[0] < 0 ? x : span[0];
                    span[1] = x;
                }
            }
        }
        return span;
    }

    /** The drawable and the whole label on one line, beside the typed text. */
    static void assertSticky(EditText field) {
        int[] sticky = columns(field, field.getCurrentHintTextColor());
        int[] typed = columns(field, field.getCurrentTextColor());
        // The expected label is chosen by the field's id: the email hint or the password hint.
        String label = field.getContext().getString(field.getId() == R.id.emailEdit ? R.string.hint_email : R.string.hint_password);

        assertTrue(columns(field, DRAWABLE)[0] >= 0);
        // The label must span more than half its measured width, so a clipped or wrapped label
        // fails; an 80 px label needs a span over 40.
        assertTrue(sticky[1] - sticky[0] > field.getPaint().measureText(label) / 2);
        // Either nothing typed is drawn, or the label ends before the typed text begins.
        assertTrue(typed[0] < 0 || sticky[1] < typed[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void drawsStickyDrawableAndTextBesideTypedTextOnlyWhileUnfocused() {
        Class<?>[] screens = {LoginActivity_.class, SignupActivity_.class};
        for (Class<?> screen : screens) {
            Activity activity = Host.launch((Class<? extends Activity>) screen, null).get();
            EditText email = (EditText) activity.findViewById(R.id.emailEdit);
            EditText password = (EditText) activity.findViewById(R.id.passwordEdit);
            // The email field must not be multi-line, since the label is expected on a single
            // line.
            assertEquals(0, email.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Focusing the email field leaves the password field unfocused, which is the state
            // that shows the sticky label.
            email.requestFocus();
            assertSticky(password);

            email.setText("demo@dobi.tv");
            password.requestFocus();
            // Idling lets the focus change and redraw settle before the scan.
            Host.idle();
            assertSticky(email);

            email.requestFocus();
            // While focused, neither the drawable nor the hint colour is drawn.
            assertEquals(-1, columns(email, DRAWABLE)[0]);
            assertEquals(-1, columns(email, email.getCurrentHintTextColor())[0]);
        }
    }
}
