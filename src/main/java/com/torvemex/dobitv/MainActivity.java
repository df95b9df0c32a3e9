/*
 * Shows the home timeline of cards and fetches more pages of them from a REST service. After the
 * views are bound, checkVersion asks the server for the minimum version. If that passes or fails,
 * completeUpdateCheck posts a message, and the handler then runs getInitialHome. getInitialHome
 * restores the last page and starts the cursor loader. When no rows are stored, it first shows the
 * popup notice and fetches the first page. HomeContentHandler writes fetched cards into the
 * timeline provider with bulkInsert, and the CursorLoader feeds them to DetectingAdapter. mPage,
 * mPullingContent and mHasMore are shared between the activity and the handler, and they gate
 * paging.
 */
package com.torvemex.dobitv;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvemex.afplib.Result;
import com.torvemex.dobitv.client.DobiRestClient;
import com.torvemex.dobitv.client.Items;
import com.torvemex.dobitv.client.PopupNotice;
import com.torvemex.dobitv.client.VersionInfo;
import com.torvemex.dobitv.db.PopupNoticeHelper;
import com.torvemex.dobitv.db.Timeline;
import com.torvemex.dobitv.util.Helper;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Listens to the list fragment for scroll-to-bottom and item clicks, hosts the drawer, receives
 * the loader callbacks for the timeline cursor and supplies the drawer toggle delegate.
 */
@EActivity(R.layout.main)
public class MainActivity extends DobiBaseActivity implements DetectingListFragment.DetectingListListener,
        DrawerMenuFragment.Drawer, LoaderManager.LoaderCallbacks<Cursor>, DrawerToggle.DelegateProvider {

    /**
     * Posted by completeUpdateCheck. The handler turns it into getInitialHome, so initial loading
     * starts only after the version check passes or fails.
     */
    static final int MSG_COMPLETE_UPDATE_CHECK = 0;

    /**
     * Returned by getItemViewType. These must stay 0 and 1, because getViewTypeCount returns 2 and
     * a ListView needs each type to be below that count.
     */
    static final int VIEWTYPE_NORMAL = 0;
    static final int VIEWTYPE_SIMPLE = 1;

    /**
     * Columns the CursorLoader asks for. DetectingAdapter and onItemClick look them up by name, so
     * a column dropped here gives index -1 there.
     */
    static final String[] PROJECTION = new String[] {
        "_id",
        "title",
        "subtitle",
        "image",
        "url",
        "event",
        "type"
    };

    @Bean
    DobiRestClient mDobi;

    @StringRes(R.string.app_domain)
    String APP_DOMAIN;

    /**
     * Created in onCreate and set to null in onDestroy. completeUpdateCheck checks it, so a
     * version reply that arrives after destruction posts nothing.
     */
    private Handler mHandler = null;

    @ViewById
    DrawerLayout menuLayer;

    @FragmentById
    DetectingListFragment detectingListFragment;

    private DetectingAdapter mAdapter;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    // 카드타입 스트링들.
    @StringRes
    String card_type_cf;
    @StringRes
    String card_type_episode;
    @StringRes
    String card_type_epg;
    @StringRes
    String card_type_group_item;
    @StringRes
    String card_type_item;

    /**
     * Number of the last page loaded. 0 means no page has been fetched yet, and getHomeContent
     * then refuses to page.
     */
    private int mPage = 0;
    /**
     * True while a getHome request is in flight. HomeContentHandler clears it, so repeated
     * scroll-to-bottom events cannot start overlapping requests.
     */
    private boolean mPullingContent = false;
    /**
     * Taken from the server's hasMore flag. Once it is false, getHomeContent stops requesting
     * pages.
     */
    private boolean mHasMore = true;

    @ViewById
    TextView detectingBadgeText;

    @ViewById
    ImageView customTitleImage;

    @ViewById
    TextView customTitleText;

    @ViewById
    ImageButton drawerToggleButton;

    private DrawerToggle mDrawerToggle;

    /**
     * Time of the previous back press in milliseconds, used for the two-press exit.
     */
    private long mWhenBackPressed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is bound to the looper of the thread that runs onCreate, so getInitialHome
        // runs on the UI thread whenever completeUpdateCheck posts.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch(message.what) {
                    case MSG_COMPLETE_UPDATE_CHECK:
                        getInitialHome();
                        break;
                }
                return false;
            }
        });
    }

    @AfterViews
    void initializeViews() {
        // Cards show a stub image while loading and the default card when the URL is empty or the
        // load fails. Resetting the view first stops a recycled row from briefly showing the
        // previous card's image.
        mOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_card_stub)
                .showImageForEmptyUri(R.drawable.img_card_default)
                .showImageOnFail(R.drawable.img_card_default)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        mImageLoader = ImageLoader.getInstance();

        final ImageView indicatorImage = (ImageView) findViewById(R.id.indicatorImage);
        // The indicator's background is cast to AnimationDrawable and started. A null background
        // is skipped.
        final AnimationDrawable indicatorDrawable = (AnimationDrawable) indicatorImage.getBackground();
        if (indicatorDrawable != null) {
            indicatorDrawable.start();
        }

        mDrawerToggle = new DrawerToggle(this, menuLayer);
        menuLayer.closeDrawers();
        menuLayer.setDrawerListener(mDrawerToggle);

        // The binder runs for each row whose id differs from the one the holder last showed.
        // Simple cards leave the title alone. The type label is hidden when getTypeString returns
        // null, for example for epg or an unknown type.
        mAdapter = new DetectingAdapter(this, null, 0, new DetectingAdapter.ViewBinder() {
            @Override
            public void bindView(DetectingAdapter.ViewHolder viewHolder, String title, String subtitle, String imageUrl, boolean hasEvent, String type) {
                mImageLoader.displayImage(imageUrl, viewHolder.imageView, mOptions);

                if (getViewType(type) == VIEWTYPE_NORMAL) {
                    viewHolder.titleText.setText(title);
                }

                viewHolder.subtitleText.setText(subtitle);
                viewHolder.eventImage.setVisibility(hasEvent ? View.VISIBLE : View.GONE);

                String typeString = getTypeString(type);
                viewHolder.typeText.setText(typeString);
                viewHolder.typeText.setVisibility(typeString != null ? View.VISIBLE : View.GONE);
            }
        });

        detectingListFragment.setListAdapter(mAdapter);

        // Starts the startup chain: the version check first, then getInitialHome through the
        // handler.
        checkVersion();

        customTitleText.setVisibility(View.GONE);
        customTitleImage.setVisibility(View.VISIBLE);
        drawerToggleButton.setVisibility(View.VISIBLE);
    }

    /**
     * Uses loader id 0 only. initLoader reuses an existing loader with that id instead of creating
     * a new one.
     */
    private void initLoader() {
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle's indicator in line with the drawer's open state once the activity
        // state has been restored.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        // Pulses the badge from invisible to visible and back. With 5 repeats it runs 6 cycles of
        // 3333 ms, about 20 seconds, and it starts again on every resume.
        final ObjectAnimator anim = ObjectAnimator.ofFloat(detectingBadgeText, "alpha", 0.f, 1.f, 0.f);
        anim.setDuration(3333);
        anim.setInterpolator(interpolator);
        anim.setRepeatCount(5);
        anim.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 메모리 캐쉬를 날려버린다.
        mImageLoader.clearMemoryCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, completeUpdateCheck no longer posts, so a late version reply cannot trigger
        // initial loading.
        mHandler = null;
    }

    @Override
    public void onBackPressed() {
        long currTime = System.currentTimeMillis();
        // Two presses within 2000 ms exit. For example, presses at t=0 and t=1500 exit, while
        // presses at t=0 and t=2500 only show the toast again. The time is saved on every press,
        // so each press opens a new window.
        if (currTime - mWhenBackPressed < 2000) {
            super.onBackPressed();

            // After finishing, paging is reset and the stored timeline is cleared, so the next
            // launch starts again from page 1.
            fakeExit();
        } else {
            Toast.makeText(this, R.string.text_killed_backpressed, Toast.LENGTH_SHORT).show();
        }

        mWhenBackPressed = currTime;
    }

    public void fakeExit() {
        // Setting the page to 0 and saving it in the application makes getInitialHome restore 0
        // and request page 1.
        mPage = 0;

        DobiApplication app = (DobiApplication) getApplication();
        if (app != null) {
            app.setLastPage(mPage);
        }

        // Deleting every row makes the next getInitialHome find an empty table, show the notice
        // and fetch the first page again.
        getContentResolver().delete(TimelineProvider.CONTENT_URI, null, null);

        // mBinder is set only while bound to the heartbeat service. Without it, the service's
        // duplicate check is left as it is.
        if (mBinder != null) {
            HeartbeatService service = mBinder.getService();
            if (service != null) {
                service.resetDupCheck();
            }
        }
    }

    @Override
    protected void onDetected(Result result) {
        super.onDetected(result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // The home button opens or closes the right-hand drawer.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (menuLayer.isDrawerOpen(Gravity.RIGHT)) {
                    menuLayer.closeDrawer(Gravity.RIGHT);
                } else {
                    menuLayer.openDrawer(Gravity.RIGHT);
                }
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onHeaderVisibilityChanged(boolean visible) {
    }

    @Override
    public void onScrollToBottom() {
        // Asks for the page after the last one loaded. getHomeContent drops the call while a
        // request is pending, when there are no more pages, or before the first page has loaded.
        getHomeContent(mPage + 1);
    }

    @Override
    public void onItemClick(int position, long id) {
        // CursorAdapter.getItem moves the adapter's cursor to this position and returns it, so the
        // reads below come from the clicked row.
        final Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor == null) {
            return;
        }

        final int urlIdx = cursor.getColumnIndex("url");
        final int eventIdx = cursor.getColumnIndex("event");
        String origUrl = cursor.getString(urlIdx);
        if (origUrl == null) {
            return;
        }

        String url = origUrl.replace("dobitv://", "http://tvcard.example/");
        Uri uri = Uri.parse(url);

        String authority = uri.getAuthority();
        if ("tvcard.example".equals(authority)) {
            Intent intent = new Intent(this, ItemActivity.class);
            intent.putExtra(BaseWebActivity.EXTRA_URL, url);
            startActivity(intent);
        } else {
            String md = uri.getQueryParameter("md");
            String mid = uri.getQueryParameter("mid");

            Intent intent = new Intent(this, ItemActivity.class);

            String newUrl = "http://tvcard.example/" + md + "/" + mid;
            if (cursor.getInt(eventIdx) == 1) {
                newUrl = newUrl + "/event";
            }
            intent.putExtra(BaseWebActivity.EXTRA_URL, newUrl);

            startActivity(intent);
        }
    }

    @Override
    public void closeDrawer() {
        menuLayer.closeDrawer(Gravity.RIGHT);
    }

    @Override
    public int getCurrentMenuId() {
        // Marks home as the selected entry in the drawer menu.
        return R.id.menu_home;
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
    public DrawerToggle.Delegate getDrawerToggleDelegate2() {
        // Sends the toggle's indicator drawable to the custom toggle button instead of the action
        // bar.
        return new DrawerToggle.Delegate() {
            @Override
            public void setActionBarUpIndicator(Drawable d) {
                drawerToggleButton.setImageDrawable(d);
            }
        };
    }

    /**
     * detectingListFragment에서 사용될 LoaderManager.LoaderCallback
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every timeline row with no selection and no sort order, so rows come in the
        // provider's default order.
        final Uri baseUri = TimelineProvider.CONTENT_URI;

        return new CursorLoader(
                this,
                baseUri,
                PROJECTION,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open. The loader owns the cursors it delivers and
        // closes them itself.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * 마지막 페이지를 복원하고, 저장된 타임라인이 없으면 공지와 첫 홈 컨텐츠를 받아온다.
     */
    private void getInitialHome() {
        DobiApplication app = (DobiApplication) getApplication();
        if (app != null) {
            // Restores the saved page, so paging continues from it instead of from page 1.
            mPage = app.getLastPage();
        }

        final String[] proj = new String[] { "_id" };
        // Only counts the stored rows. A null cursor is treated like stored data, and the loader
        // starts without a fetch.
        Cursor cursor = getContentResolver().query(TimelineProvider.CONTENT_URI, proj, null, null, null);
        if (cursor == null) {
            initLoader();
        } else {
            int count = cursor.getCount();
            cursor.close();

            // Stored rows are shown as they are. Only an empty timeline triggers the notice and
            // the first-page fetch.
            if (count > 0) {
                initLoader();
            } else {
                showNoticeIfNeeded();

                getInitialHomeContent();
            }
        }
    }

    private void getInitialHomeContent() {
        // Set before the request, so a scroll-to-bottom while it is in flight starts no second
        // fetch.
        mPullingContent = true;

        // Requests mPage + 1, for example page 1 after a reset to 0. The base handler inserts the
        // rows first, and only then is the loader started, on success or on error. The list's
        // first query therefore sees the new rows.
        mDobi.getDobi().getHome(mPage + 1, new HomeContentHandler(this) {
            @Override
            public void success(Items items, Response response) {
                super.success(items, response);

                MainActivity self = mSelf.get();
                if (self != null) {
                    self.initLoader();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                super.failure(retrofitError);

                MainActivity self = mSelf.get();
                if (self != null) {
                    self.initLoader();
                }
            }
        });
    }

    private void showNoticeIfNeeded() {
        mDobi.getDobi().getPopupNotice(new retrofit.Callback<PopupNotice>() {
            @Override
            public void success(PopupNotice notice, Response response) {
                // A notice whose checksum has been marked as ignored is skipped. Otherwise the
                // checksum is passed along as the do-not-show-again extra.
                if (!PopupNoticeHelper.isIgnored(MainActivity.this, notice.checksum)) {
                    Intent intent = new Intent(MainActivity.this, PopupNoticeActivity_.class);
                    intent.putExtra(BaseWebActivity.EXTRA_URL, notice.url);
                    intent.putExtra("BaseWebActivity.Extra.DoNotShowAgain", notice.checksum);
                    startActivity(intent);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // String.valueOf turns a null error message into the text "null" rather than
                // throwing.
                Log.d("showNoticeIfNeeded", String.valueOf(retrofitError.getMessage()));
            }
        });
    }

    private void getHomeContent(int page) {
        if (!mPullingContent && mHasMore) {
            // Page 0 means the first page has not loaded yet, so paging waits for
            // getInitialHomeContent to set mPage.
            if (mPage == 0) {
                return;
            }

            mPullingContent = true;

            mDobi.getDobi().getHome(page, new HomeContentHandler(this));
        }
    }

    /**
     * Static, holding the activity only through a weak reference, so a pending request does not
     * keep the activity alive. Both callbacks do nothing once the activity has been collected.
     */
    static class HomeContentHandler implements retrofit.Callback<Items> {
        protected WeakReference<MainActivity> mSelf;

        public HomeContentHandler(MainActivity self) {
            mSelf = new WeakReference<MainActivity>(self);
        }

        @Override
        public void success(Items collection, Response response) {
            MainActivity self = mSelf.get();
            if (self == null) {
                return;
            }

            // Stores cookies from the response before the body is handled.
            Helper.setCookieWithResponse(response);

            // Only a reply whose success flag is true changes the paging state or inserts rows.
            // Otherwise only the pending flag is cleared.
            if (collection.success != null && collection.success == true) {
                // The server's page number becomes the current page and is saved in the
                // application, so a later getInitialHome resumes from it.
                self.mPage = collection.page;

                DobiApplication app = (DobiApplication) self.getApplication();
                if (app != null) {
                    app.setLastPage(collection.page);
                }

                self.mHasMore = collection.hasMore;

                Items.Item[] items = collection.collection;

                int totalCount = items.length;
                ContentValues[] valuesArray = new ContentValues[totalCount];
                // Rows are written in reverse of the server's order. For example, items A, B, C
                // are stored as C, B, A.
                for (int i = 0; i < totalCount; i++) {
                    Items.Item item = collection.collection[i];

                    ContentValues values = new ContentValues();
                    values.put("category", Timeline.CATEGORY_EVENT);

                    values.put("title", item.title);
                    values.put("subtitle", item.subtitle);

                    values.put("url", item.url);

                    String img = "";
                    if (item.image != null) {
                        // Drops any query string and asks for size 720. For example, a.jpg?w=100
                        // and a.jpg both become a.jpg?size=720. Items without an image store an
                        // empty string instead.
                        int index = item.image.url.indexOf("?");
                        index = index < 0 ? item.image.url.length() : index;
                        img = item.image.url.substring(0, index) + "?size=720";
                    }
                    values.put("image", img);

                    values.put("event", item.hasEvent);
                    values.put("type", item.type);

                    values.put("code", item.id);

                    // Records which page each row came from.
                    values.put("pageorder", collection.page);

                    // order의 순서를 뒤집어서 차곡차곡 잘 쌓이도록 한다.
                    valuesArray[totalCount - i - 1] = values;
                }
                // Inserts the whole page in a single call.
                self.getContentResolver().bulkInsert(TimelineProvider.CONTENT_URI, valuesArray);
            }

            // Cleared even when the success flag is false, so the next scroll can try again.
            self.mPullingContent = false;
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            MainActivity self = mSelf.get();
            // Once the activity is destroyed, nothing is changed. Otherwise the pending flag is
            // cleared, and only network errors show a toast.
            if (self != null && !self.supportIsDestroyed()) {
                self.mPullingContent = false;

                if (retrofitError.isNetworkError()) {
                    Toast.makeText(self, R.string.text_network_is_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Maps a card type to its label, ignoring case. For example, EP, pg and episode all share the
     * episode label. epg, null and unknown types give null, which hides the label.
     */
    private String getTypeString(String type) {
        String typeString = null;

        if ("cf".equalsIgnoreCase(type)) {
            typeString = card_type_cf;

        } else if ("ep".equalsIgnoreCase(type)
                || "pg".equalsIgnoreCase(type)
                || "episode".equalsIgnoreCase(type)) {
            typeString = card_type_episode;

        } else if ("epg".equalsIgnoreCase(type)) {
            // epg는 타입 문자열을 표시하지 않는다.

        } else if ("group_item".equalsIgnoreCase(type)) {
            typeString = card_type_group_item;

        } else if ("item".equalsIgnoreCase(type)) {
            typeString = card_type_item;

        }

        return typeString;
    }

    /**
     * Cards of type cf or _notice use the simple layout, which has no title set. Every other type,
     * null included, uses the normal layout.
     */
    private static int getViewType(String type) {
        int viewType = VIEWTYPE_NORMAL;

        if ("cf".equalsIgnoreCase(type)
                || "_notice".equalsIgnoreCase(type)) {
            viewType = VIEWTYPE_SIMPLE;
        }

        return viewType;
    }

    /**
     * Binds timeline rows from the loader's cursor through ViewBinder and picks one of two card
     * layouts by type.
     */
    static class DetectingAdapter extends CursorAdapter {
        public interface ViewBinder {
            public void bindView(ViewHolder viewHolder, String title, String subtitle, String imageUrl, boolean hasEvent, String type);
        }

        static class ViewHolder {
            /**
             * Id of the row this holder last showed. It is -1 after inflation, so the first bind
             * always runs.
             */
            int itemId;
            ImageView imageView;
            TextView titleText;
            TextView subtitleText;
            ImageView eventImage;
            TextView typeText;
        }

        private ViewBinder mViewBinder = null;

        private LayoutInflater mInflater;

        /**
         * Indexes are looked up once, from the first cursor seen, and kept for later cursors. This
         * relies on every cursor using the PROJECTION column order.
         */
        private int mIdIdx = -1;
        private int mTitleIdx = -1;
        private int mSubtitleIdx = -1;
        private int mImageIdx = -1;
        private int mEventIdx = -1;
        private int mTypeIdx = -1;

        public DetectingAdapter(Context context, Cursor c, int flags, ViewBinder viewBinder) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

            mViewBinder = viewBinder;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = VIEWTYPE_NORMAL;

            // getItem positions the cursor, so that row's type decides the layout.
            final Cursor cursor = (Cursor) getItem(position);
            if (cursor == null) {
                return VIEWTYPE_NORMAL;
            }

            initColumnIndex(cursor);

            String type = cursor.getString(mTypeIdx);
            viewType = MainActivity.getViewType(type);

            return viewType;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts, view_card and view_card_simple, matching VIEWTYPE_NORMAL and
            // VIEWTYPE_SIMPLE.
            return 2;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            initColumnIndex(cursor);

            ViewHolder viewHolder = new ViewHolder();
            View view = null;

            String type = cursor.getString(mTypeIdx);
            // This choice must match getItemViewType, so that recycled views come back with the
            // right layout.
            if (getViewType(type) == VIEWTYPE_SIMPLE) {
                view = mInflater.inflate(R.layout.view_card_simple, viewGroup, false);
            } else {
                view = mInflater.inflate(R.layout.view_card, viewGroup, false);
            }

            if (view == null) {
                return null;
            }

            viewHolder.itemId = -1;

            viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.eventImage = (ImageView) view.findViewById(R.id.eventButton);
            viewHolder.titleText = (TextView) view.findViewById(R.id.titleText);
            viewHolder.subtitleText = (TextView) view.findViewById(R.id.subtitleText);
            viewHolder.typeText = (TextView) view.findViewById(R.id.typeText);

            // The holder is kept in the view's tag, so bindView does not repeat the findViewById
            // lookups.
            view.setTag(viewHolder);

            return view;
        }

        private void initColumnIndex(final Cursor cursor) {
            if (mIdIdx == -1) {
                mIdIdx = cursor.getColumnIndex("_id");
                mTitleIdx = cursor.getColumnIndex("title");
                mSubtitleIdx = cursor.getColumnIndex("subtitle");
                mImageIdx = cursor.getColumnIndex("image");
                mEventIdx = cursor.getColumnIndex("event");
                mTypeIdx = cursor.getColumnIndex("type");
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            initColumnIndex(cursor);

            final int id = cursor.getInt(mIdIdx);
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Skips binding when the view already shows this row's id, which avoids reloading the
            // image when the same row is redrawn.
            if (viewHolder == null || viewHolder.itemId == id) {
                return;
            }

            viewHolder.itemId = id;

            String title = cursor.getString(mTitleIdx);
            String subtitle = cursor.getString(mSubtitleIdx);
            String imageUrl = cursor.getString(mImageIdx);
            // event is stored as an integer, and only 1 counts as true.
            boolean hasEvent = cursor.getInt(mEventIdx) == 1;
            String type = cursor.getString(mTypeIdx);

            mViewBinder.bindView(viewHolder, title, subtitle, imageUrl, hasEvent, type);
        }
    }

    /**
     * 새로운 버젼이 있는지 여부를 검사한다.
     * 현재 버젼이 서버의 minimum 버젼보다 낮으면 업데이트 다이얼로그를 띄운다.
     */
    private void checkVersion() {
        // A failed check, or a passing version, continues startup through completeUpdateCheck.
        // Otherwise the update dialog is shown and initial loading is not started here.
        mDobi.getDobi().getVersionInfo(new retrofit.Callback<VersionInfo>() {
            @Override
            public void success(VersionInfo info, Response response) {
                // A destroyed activity skips the dialog. The constant is compared with the
                // server's minimumVersion, so any minimum up to 103020000 passes.
                if (supportIsDestroyed() || 103020000L >= info.minimumVersion) {
                    completeUpdateCheck();
                } else {
                    final UpdateDialogFragment f = new UpdateDialogFragment();
                    f.show(getSupportFragmentManager(), "UPDATE_NOTICE_DIALOG");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                completeUpdateCheck();
            }
        });
    }

    /**
     * 다음 초기화 사항을 처리하도록 콜 한다.
     */
    public void completeUpdateCheck() {
        // Sending through the handler defers getInitialHome to the message loop. Once onDestroy
        // has cleared the handler, nothing is posted.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_COMPLETE_UPDATE_CHECK);
        }
    }
}
