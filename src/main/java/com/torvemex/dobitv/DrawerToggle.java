/*
 * Drawer listener that turns the drawer's slide position into the offset of a SlideDrawable, which
 * the host activity can show as its toggle icon through the Delegate it provides. syncState sets
 * the offset from the right drawer's open state and passes the drawable to that delegate. Slide,
 * open and close events then keep the offset moving.
 */
package com.torvemex.dobitv;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

public class DrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout mDrawerLayout;

    private final Delegate mActivityImpl;

    private SlideDrawable mSlider;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;

        Drawable drawerImage = activity.getResources().getDrawable(
                R.drawable.button_drawer);

        mSlider = new SlideDrawable(drawerImage);
        mSlider.setOffsetBy(0.1f);

        // Hosts that are not a DelegateProvider get no delegate; the offset is still tracked but
        // never shown.
        if (activity instanceof DelegateProvider) {
            mActivityImpl = ((DelegateProvider) activity).getDrawerToggleDelegate2();
        } else {
            mActivityImpl = null;
        }
    }

    public void syncState() {
        // Let the drawer determinate its state
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mSlider.setOffset(1);
        } else {
            mSlider.setOffset(0);
        }

        if (mActivityImpl != null) {
            mActivityImpl.setActionBarUpIndicator(mSlider);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        float glyphOffset = mSlider.getOffset();
        // The offset only rises in the second half of the slide and only falls in the first: from
        // closed (0), a slide to 0.3 gives min(0, 0.6) = 0; at 0.75, max(0, 0.5) = 0.5. From open
        // (1), a slide to 0.7 keeps max(1, 0.4) = 1.
        if (slideOffset > 0.5f) {
            glyphOffset = Math.max(glyphOffset, Math.max(0.f, slideOffset - 0.5f) * 2);
        } else {
            glyphOffset = Math.min(glyphOffset, slideOffset * 2);
        }
        mSlider.setOffset(glyphOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        mSlider.setOffset(1);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        mSlider.setOffset(0);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Delegates drawable changes to the action bar.
     */
    public interface Delegate {
        /**
         * Set the Drawable for the Up caret's icon.
         */
        public void setActionBarUpIndicator(Drawable upDrawable);
    }

    /**
     * Implementers of the Activity that own a DrawerToggle
     */
    public interface DelegateProvider {
        /**
         * Get a {@link Delegate} instance to set up the Drawer Toggle.
         */
        public Delegate getDrawerToggleDelegate2();
    }
}
