/*
 * Drawer menu list: it marks the row whose id matches the host activity's current menu id and
 * refills its rows on every resume, with the guest set or the registered set depending on whether
 * the app's user token differs from the anonymous id. A row click closes the host's drawer and
 * starts the matching screen unless the host already is that class. Home instead starts its screen
 * through a rebuilt task stack. The host activity must implement Drawer, because getActivity is
 * cast to it.
 */
package com.torvemex.dobitv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collection;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_main_menu)
public class DrawerMenuFragment extends ListFragment {
    private MenuAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returning null lets the AndroidAnnotations-generated subclass inflate fragment_main_menu
        // instead.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays -1 when no activity is attached, so no row shows the selected marker.
        int menuId = -1;
        Drawer drawerActivity = (Drawer) getActivity();
        if (drawerActivity != null) {
            menuId = drawerActivity.getCurrentMenuId();
        }
        // The adapter starts empty; onResume fills it.
        mAdapter = new MenuAdapter(getActivity(), R.layout.view_menu_item, menuId);
        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final DrawerLayout menuLayer =
                (DrawerLayout) getActivity().findViewById(R.id.menuLayer);
        if (menuLayer != null) {
            // Alpha 127 of 255 gives a roughly half-transparent black scrim; 5 is the shadow
            // gravity, Gravity.RIGHT, matching the right-side drawer.
            menuLayer.setScrimColor(Color.argb(127, 0, 0, 0));
            menuLayer.setDrawerShadow(R.drawable.img_menu_shadow, 5);
            // Locked closed blocks swipe gestures only; the host can still open the drawer in
            // code, as EventListActivity's toggle does.
            menuLayer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final DobiApplication app = (DobiApplication) getActivity().getApplication();
        final MenuAdapter adapter = (MenuAdapter) getListAdapter();
        // Cleared and refilled on each resume so a login or logout done elsewhere shows when
        // returning. getUserToken must not return null, or equals throws.
        adapter.clear();
        if (!app.getUserToken().equals(app.getAnonymousId())) {
            adapter.addAllCompat(sRegisteredMenus);
        } else {
            adapter.addAllCompat(sGuestMenus);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The id comes from MenuAdapter.getItemId, which is the MenuItem id; ids without a case
        // are ignored.
        switch ((int) id) {
            case R.id.menu_home:
                onClick_home();
                break;
            case R.id.menu_event:
                onClick_event();
                break;
            case R.id.menu_login:
                onClick_login();
                break;
            case R.id.menu_mypage:
                onClick_mypage();
                break;
            case R.id.menu_notice:
                onClick_notice();
                break;
            case R.id.menu_history:
                onClick_history();
                break;
            case R.id.menu_help:
                onClick_qna();
                break;
        }
    }

    void onClick_home() {
        closeParentActivityDrawer();
        // Home rebuilds the task from MainActivity_ and its declared parents instead of stacking
        // another screen on top.
        gotoTopLevelActivity(MainActivity_.class);
    }

    void onClick_event() {
        closeParentActivityDrawer();
        startActivityIfNeeded(EventListActivity_.class);
    }

    void onClick_login() {
        closeParentActivityDrawer();
        startActivityIfNeeded(LoginActivity_.class);
    }

    void onClick_mypage() {
        closeParentActivityDrawer();
        startActivityIfNeeded(MypageActivity.class);
    }

    void onClick_history() {
        closeParentActivityDrawer();
        startActivityIfNeeded(HistoryListActivity_.class);
    }

    void onClick_notice() {
        closeParentActivityDrawer();
        startActivityIfNeeded(NoticeListActivity.class);
    }

    void onClick_qna() {
        closeParentActivityDrawer();
        startActivityIfNeeded(QnaActivity.class);
    }

    private void closeParentActivityDrawer() {
        Drawer drawerActivity = (Drawer) getActivity();
        if (drawerActivity != null) {
            drawerActivity.closeDrawer();
        }
    }

    /**
     * Compares exact runtime classes, so a subclass of cls counts as different and is started
     * anyway; the fragment must be attached, or getActivity is null.
     */
    private void startActivityIfNeeded(Class<?> cls) {
        Activity activity = getActivity();
        if (activity.getClass() != cls) {
            Intent intent = new Intent(activity, cls);
            startActivity(intent);
        }
    }

    private void gotoTopLevelActivity(Class<?> cls) {
        Activity activity = getActivity();
        if (activity.getClass() != cls) {
            Intent intent = new Intent(activity, cls);
            // TaskStackBuilder.startActivities starts the intents as a fresh task and clears the
            // current one.
            TaskStackBuilder.create(activity).addNextIntentWithParentStack(intent).startActivities();
        }
    }

    /**
     * The id is both the row id used by onListItemClick and the key compared against the selected
     * menu id.
     */
    private static class MenuItem {
        int id;
        int iconResId;
        int titleRes;

        public MenuItem(int id_, int iconResId_, int titleRes_) {
            id = id_;
            iconResId = iconResId_;
            titleRes = titleRes_;
        }
    }

    private static class MenuAdapter extends ArrayAdapter<MenuItem> {
        private LayoutInflater mInflater;
        private int mResource;
        private int mSelectedMenuId;

        public MenuAdapter(Context context, int resource, int selectedMenuId) {
            super(context, resource);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mResource = resource;
            mSelectedMenuId = selectedMenuId;
        }

        public void addAllCompat(Collection<? extends MenuItem> collection) {
            // Observers get a single change notification; notifyDataSetChanged also turns
            // notify-on-change back on.
            setNotifyOnChange(false);
            for (final MenuItem item: collection) {
                add(item);
            }
            this.notifyDataSetChanged();
        }

        /**
         * onResume passes the static arrays, which bind to this varargs overload.
         */
        public void addAllCompat(MenuItem... items) {
            setNotifyOnChange(false);
            for (final MenuItem item: items) {
                add(item);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            final MenuItem item = getItem(position);
            // A missing item yields id 0, which matches no case in onListItemClick.
            return (item != null) ? item.id : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                view = mInflater.inflate(mResource, parent, false);
            } else {
                view = convertView;
            }

            final MenuItem item = getItem(position);
            // The holder is cached in the view tag, so recycled rows skip the findViewById
            // lookups.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.titleText = (TextView) view.findViewById(R.id.titleText);
                holder.selectedImage = (ImageView) view.findViewById(R.id.selectedImage);
                view.setTag(holder);
            }

            holder.titleText.setText(item.titleRes);
            holder.titleText.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
            // The marker is shown only on rows whose id equals the host's current menu id.
            holder.selectedImage.setVisibility(item.id == mSelectedMenuId ? View.VISIBLE : View.GONE);

            return view;
        }

        static class ViewHolder {
            TextView titleText;
            ImageView selectedImage;
        }

    }

    /**
     * Guest rows: a login entry where registered users get mypage.
     */
    static final MenuItem[] sGuestMenus = new MenuItem[] {
            new MenuItem(R.id.menu_home, R.drawable.ic_menu_home, R.string.button_text_menu_home),
            new MenuItem(R.id.menu_event, R.drawable.ic_menu_event,
                    R.string.button_text_menu_event),
            new MenuItem(R.id.menu_login, R.drawable.ic_menu_private,
                    R.string.button_text_menu_login),
        new MenuItem(R.id.menu_login, R.drawable.ic_menu_history,
                R.string.button_text_menu_history),
            new MenuItem(R.id.menu_notice, R.drawable.ic_menu_notice,
                R.string.button_text_menu_notice),
            new MenuItem(R.id.menu_help, R.drawable.ic_menu_help, R.string.button_text_menu_help),
    };

    /**
     * Rows for users whose token differs from the anonymous id.
     */
    static final MenuItem[] sRegisteredMenus = new MenuItem[] {
        new MenuItem(R.id.menu_home, R.drawable.ic_menu_home, R.string.button_text_menu_home),
        new MenuItem(R.id.menu_event, R.drawable.ic_menu_event,
                     R.string.button_text_menu_event),
        new MenuItem(R.id.menu_mypage, R.drawable.ic_menu_private,
                     R.string.button_text_menu_mypage),
            new MenuItem(R.id.menu_history, R.drawable.ic_menu_history,
                R.string.button_text_menu_history),
        new MenuItem(R.id.menu_notice, R.drawable.ic_menu_notice,
                     R.string.button_text_menu_notice),
        new MenuItem(R.id.menu_help, R.drawable.ic_menu_help, R.string.button_text_menu_help),
    };

    /**
     * Contract the host activity fulfils: closing its drawer and naming which menu row to mark.
     */
    public interface Drawer {
        public void closeDrawer();

        public int getCurrentMenuId();
    }
}
