/*
 * Event list screen: on first creation it adds an event-type CommonListFragment; on recreation the
 * fragment manager restores it. It attaches a DrawerToggle to the right-side menu drawer, whose
 * delegate draws the toggle icon into drawerToggleButton, and both that button and the action bar
 * home item open or close the drawer. It implements Drawer for DrawerMenuFragment by reporting
 * menu_event, and a list item click only shows a centred toast.
 */
package com.torvemex.dobitv;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvemex.afplib.Result;
import com.torvemex.dobitv.client.Items;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_item_list)
public class EventListActivity extends DobiBaseActivity implements DrawerMenuFragment.Drawer,
        CommonListFragment.OnListItemClickListener, DrawerToggle.DelegateProvider {
    private static final String TAG = EventListActivity.class.getSimpleName();

    @ViewById
    ImageView customTitleImage;

    @ViewById
    TextView customTitleText;

    @ViewById
    ImageButton drawerToggleButton;

    @ViewById
    DrawerLayout menuLayer;

    private DrawerToggle mDrawerToggle;
    private CommonListFragment mItemListFragment;
    /**
     * Set in onCreate before the views are injected, so initializeViews can tell first creation
     * from recreation.
     */
    private boolean mRecreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecreate = (savedInstanceState != null);
    }

    @AfterViews
    void initializeViews() {
        // Create the list fragment and add it as our sole content.
        if (!mRecreate) {
            // When recreating, this field stays null and the restored fragment is used instead.
            mItemListFragment = newListFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.itemListFragment, mItemListFragment);
            ft.commit();
        }

        // Set onClickListener on Drawer
        mDrawerToggle = new DrawerToggle(this, menuLayer);
        menuLayer.closeDrawers();
        // setDrawerListener replaces any listener set before.
        menuLayer.setDrawerListener(mDrawerToggle);

        customTitleText.setVisibility(View.VISIBLE);
        customTitleImage.setVisibility(View.GONE);
        customTitleText.setText(getTitle());
        drawerToggleButton.setVisibility(View.VISIBLE);
    }

    /**
     * The list this screen shows: the events. CfListActivity and HistoryListActivity show theirs.
     */
    CommonListFragment newListFragment() {
        return CommonListFragment.newInstance(CommonListFragment.TYPE_EVENT,
                0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Same open/close toggle as the button handler below.
                if (menuLayer.isDrawerOpen(Gravity.RIGHT)) {
                    menuLayer.closeDrawer(Gravity.RIGHT);
                } else {
                    menuLayer.openDrawer(Gravity.RIGHT);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Click(R.id.drawerToggleButton)
    void onClick_drawerToggle() {
        if (menuLayer.isDrawerOpen(Gravity.RIGHT)) {
            menuLayer.closeDrawer(Gravity.RIGHT);
        } else {
            menuLayer.openDrawer(Gravity.RIGHT);
        }
    }

    @Override
    protected void onDetected(Result result) {
        // Only the base notification flash runs.
        super.onDetected(result);
    }

    // /////////////////////////////////////////////
    // Implements OnListItemClickListener
    // /////////////////////////////////////////////
    @Override
    public void onListItemClick(Items.Item item) {
        // Toast
        Toast toast = Toast.makeText(this, getString(R.string.text_you_can_apply_to_promotion_with_detecting),
                Toast.LENGTH_SHORT);
        // Centred on screen instead of the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // /////////////////////////////////////////////
    // Implements Drawer
    // /////////////////////////////////////////////
    @Override
    public void closeDrawer() {
        menuLayer.closeDrawer(Gravity.RIGHT);
    }

    @Override
    public int getCurrentMenuId() {
        // DrawerMenuFragment uses this to mark the Events row as selected.
        return R.id.menu_event;
    }

    // /////////////////////////////////////////////
    // Implements DelegateProvider
    // /////////////////////////////////////////////
    @Override
    public DrawerToggle.Delegate getDrawerToggleDelegate2() {
        // Routes the toggle icon into the custom drawerToggleButton rather than the action bar;
        // each call makes a new delegate.
        return new DrawerToggle.Delegate() {
            @Override
            public void setActionBarUpIndicator(Drawable upDrawable) {
                drawerToggleButton.setImageDrawable(upDrawable);
            }
        };
    }
}
