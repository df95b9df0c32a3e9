/*
 * Hosts a web page and decides, for each link the page tries to open, whether to load it in place,
 * open a native activity, or hand it to the dialer, SMS, maps, the store dialog, the share dialog
 * or another app. onCreate builds the drawer, the top button and the web view, attaches the nested
 * WebViewClient and WebChromeClient, and loads a URL taken from the intent's custom-scheme data,
 * the EXTRA_URL extra, or getDefaultUrl. Two static matchers are filled once and shared by every
 * instance: sUriMatcher picks the route, while sItemUriMatcher and Item decide whether two item
 * links point at the same page. onResume reloads the page when the login state has changed, and
 * onScrollChanged fades the top button in and out. invoke links can close the activity, add a
 * calendar event or launch another app.
 */
package com.torvemex.dobitv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriMatcher;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvemex.afplib.Result;
import com.torvemex.dobitv.client.DobiRestClient;
import com.torvemex.dobitv.client.DobiRestClient_;
import com.torvemex.dobitv.client.LoginResponse;
import com.torvemex.dobitv.util.Helper;
import com.torvemex.dobitv.web.DobiWebView;
import com.torvemex.dobitv.web.JavascriptImpl;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit.RetrofitError;
import retrofit.client.Response;

// 각 Activity의 최상위 형태. shouldOverrideUrlLoading 방식으로 child로의 분기
public class BaseWebActivity extends DobiBaseActivity
	implements DrawerMenuFragment.Drawer, DrawerToggle.DelegateProvider, DobiWebView.OnScrollChangedListener {
	public static final String TAG = BaseWebActivity.class.getSimpleName();

	/**
	 * Intent extra key holding the URL a newly started activity should load; startActivityIfNeeded
	 * sets it and onCreate reads it.
	 */
	public static final String EXTRA_URL = "BaseWebActivity.Extra.Url";

	/**
	 * Compared with Uri.getScheme in shouldOverrideUrlLoading to choose the handling branch.
	 */
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS= "https";
	public static final String SCHEME_DOBI = "dobitv";
	public static final String SCHEME_TEL = "tel";
	public static final String SCHEME_SMS = "sms";

	/**
	 * The MATCH_ITEM_* codes come from sItemUriMatcher and the other MATCH_* codes from
	 * sUriMatcher, so equal numbers never collide. MATCH_ITEM and MATCH_ITEM_CF are both 0, so
	 * every cf item path in sUriMatcher takes the item branch.
	 */
	public static final int MATCH_ITEM = 0;
	public static final int MATCH_ITEM_CF = 0;
	public static final int MATCH_ITEM_PROGRAM = 1;
	public static final int MATCH_ITEM_EPISODE_LIST = 2;
	public static final int MATCH_ITEM_EPISODE = 3;
	public static final int MATCH_ITEM_ITEM = 4;
	public static final int MATCH_ITEM_EVENT = 5;
	public static final int MATCH_CFLIST = 1;
	public static final int MATCH_EVENTLIST = 2;
	public static final int MATCH_HISTORYLIST = 3;
	public static final int MATCH_NOTICELIST = 4;
	public static final int MATCH_NOTICEITEM = 5;
	public static final int MATCH_FAQLIST = 6;
	public static final int MATCH_FAQITEM = 7;
	public static final int MATCH_QNA = 8;
	public static final int MATCH_SIGNUP = 9;
	public static final int MATCH_MYPAGE = 10;
	public static final int MATCH_LOGOUT = 11;
	public static final int MATCH_LOGIN = 12;
	public static final int MATCH_FORGOTPASS = 13;
	public static final int MATCH_INVOKE = 14;
	public static final int MATCH_PLAYSTORE = 15;
	public static final int MATCH_GOOGLEMAPS = 16;
	/**
	 * Maps host plus path to a route code; a URL that matches nothing yields UriMatcher.NO_MATCH
	 * and falls to the default branch.
	 */
	protected static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Gives item-like pages finer types than sUriMatcher, used only through Item to compare the
	 * current page with a new link.
	 */
	protected static final UriMatcher sItemUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Default URI match pattern
		String authority = "dobi.tv";
		String googleStore = "play.google.com";

		// Global
		sUriMatcher.addURI(authority, "cf/", MATCH_CFLIST);
		sUriMatcher.addURI(authority, "cf/*", MATCH_ITEM_CF);			// {cfCode}
		sUriMatcher.addURI(authority, "cf/*/*", MATCH_ITEM_CF);
		sUriMatcher.addURI(authority, "cf/*/*/*", MATCH_ITEM_CF);
		sUriMatcher.addURI(authority, "cf/*/*/*/*", MATCH_ITEM_CF);

		// Program pages of one to four segments after "program" all take the item route.
		sUriMatcher.addURI(authority, "program/*", MATCH_ITEM);			// {programCode}
		sUriMatcher.addURI(authority, "program/*/*", MATCH_ITEM);		// {programCode} / {character} or {collection}
		sUriMatcher.addURI(authority, "program/*/*/*", MATCH_ITEM);		// {programCode} / episode / {episodeCode}
		sUriMatcher.addURI(authority, "program/*/*/*/*", MATCH_ITEM);

		sUriMatcher.addURI(authority, "episode/*", MATCH_ITEM); // LEGACY: 에피소드. 그냥 독립적임.

		// Item pages, optionally followed by a product or vendor segment pair.
		sUriMatcher.addURI(authority, "item/*", MATCH_ITEM);	// {uuid}
		sUriMatcher.addURI(authority, "item/*/product/*", MATCH_ITEM);
		sUriMatcher.addURI(authority, "item/*/vendor/*", MATCH_ITEM);	// {uuid} / vendor / {vendorCode}

		// The event list gets its own route, while a single event goes to the item route.
		sUriMatcher.addURI(authority, "event/", MATCH_EVENTLIST);
		sUriMatcher.addURI(authority, "event/*", MATCH_ITEM);

		/*
			cf/{cfCode}/event/{eventId}
			LEGACY. 현재의 이벤트 구조에서는 event는 program에 속한것이 아니기 때문에
			cf에 갖혀있으면 안된다. 통과처리.
		 */
		sUriMatcher.addURI(authority, "cf/*/event/*", MATCH_ITEM_CF);
		sUriMatcher.addURI(authority, "cf/*/event", MATCH_ITEM_CF);

		// List, board and question pages each get their own code, so moving between two pages with
		// the same code stays in the current web view.
		sUriMatcher.addURI(authority, "user/history/", MATCH_HISTORYLIST);
		sUriMatcher.addURI(authority, "board/appnotice/", MATCH_NOTICELIST);
		sUriMatcher.addURI(authority, "board/appnotice/*", MATCH_NOTICEITEM);
		sUriMatcher.addURI(authority, "board/faq/", MATCH_FAQLIST);
		sUriMatcher.addURI(authority, "board/faq/*", MATCH_FAQITEM);
		sUriMatcher.addURI(authority, "user/question/", MATCH_QNA);
		sUriMatcher.addURI(authority, "user/question/*", MATCH_QNA);

		// dobitv://user/join1
		sUriMatcher.addURI(authority, "user/join1", MATCH_SIGNUP);
		sUriMatcher.addURI(authority, "user/join1/*", MATCH_SIGNUP);

		// Three profile-area paths share MATCH_MYPAGE, so moving among them inside MypageActivity
		// loads in place.
		sUriMatcher.addURI(authority, "user/profile", MATCH_MYPAGE);
		sUriMatcher.addURI(authority, "user/bookmark/", MATCH_MYPAGE);
		sUriMatcher.addURI(authority, "user/event/", MATCH_MYPAGE);

		// 로그아웃 처리를 native에 맡김.
		// dobitv://logout
		sUriMatcher.addURI(authority, "logout", MATCH_LOGOUT);

		// dobitv://login
		sUriMatcher.addURI(authority, "login", MATCH_LOGIN);

		// dobitv://user/+forgotpassword
		sUriMatcher.addURI(authority, "user/+forgotpassword", MATCH_FORGOTPASS);
		// Forgot-password and reset-password links all lead to ForgotpassActivity.
		sUriMatcher.addURI(authority, "user/resetpassword", MATCH_FORGOTPASS);
		sUriMatcher.addURI(authority, "user/resetpassword/*", MATCH_FORGOTPASS);

		// invoke
		sUriMatcher.addURI(authority, "invoke", MATCH_INVOKE);

		// 스토어 페이지들은 별도의 custom scheme이 없음. 풀URL 그대로.
		sUriMatcher.addURI(googleStore, "store/apps/details", MATCH_PLAYSTORE);
		sUriMatcher.addURI(googleStore, "store/search", MATCH_PLAYSTORE);

		// Only the "q" query parameter of a maps link is used, in showGoogleMaps.
		sUriMatcher.addURI("maps.google.com", "maps/", MATCH_GOOGLEMAPS);
	}

	// 현재 URI와 새 URI가 같은 아이템을 가리키는지 비교하기 위한 것.
	static class Item {
		/**
		 * sItemUriMatcher code, or UriMatcher.NO_MATCH when the path has no item pattern.
		 */
		int type;
		/**
		 * Second path segment; for program/P1/episode/E9, mainCode is "P1" and subCode is "E9".
		 */
		String mainCode;
		String subCode;

		/**
		 * Reads codes by position rather than by name; for example, item/U1/vendor/V2 gives type
		 * MATCH_ITEM_ITEM, mainCode "U1" and subCode "V2", while a two-segment path leaves subCode
		 * empty.
		 */
		public Item (Uri uri) {
			type = sItemUriMatcher.match(uri);
			List<String> pathSegments = uri.getPathSegments();
			if (pathSegments != null) {
				mainCode = pathSegments.get(1);
				subCode = "";
				if (pathSegments.size() >= 4) {
					subCode = pathSegments.get(3);
				}
			} else {
				mainCode = "";
				subCode = "";
			}
		}

		/**
		 * Two Items are equal when type and mainCode match; episode and item types must also match
		 * on subCode.
		 */
		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			// Exact class check, so subclasses of Item are never equal to it.
			if (o.getClass() == Item.class) {
				Item other = (Item)o;
				// type과 mainCode가 같으면서, 에피소드와 아이템은 mainCode 하위의 코드도 같아야함.
				if (type == other.type && mainCode.equals(other.mainCode)) {
					// For example, program/P1/character and program/P1/collection are both
					// MATCH_ITEM_PROGRAM with mainCode "P1" and are equal, whereas
					// program/P1/episode/E1 and program/P1/episode/E2 differ in subCode and are
					// not.
					switch (type) {
					case MATCH_ITEM_EPISODE:
					case MATCH_ITEM_ITEM:
						ret = subCode.equals(other.subCode);
						break;
					default:
						ret = true;
					}
				}
			}
			return ret;
		}

	}
	static {
		// (프로그램 캐릭터), (프로그램 다시보기), (에피소드), (아이템), (캐스팅된 다른 곳에 아이템), (이벤트)
		sItemUriMatcher.addURI("dobi.tv", "cf/*", MATCH_ITEM_CF);
		// Every cf page shape resolves to the same type, so links within one cf code compare
		// equal.
		sItemUriMatcher.addURI("dobi.tv", "cf/*/item", MATCH_ITEM_CF);				// 캐스팅된다른곳에아이템
		sItemUriMatcher.addURI("dobi.tv", "cf/*/event/*", MATCH_ITEM_CF);
		sItemUriMatcher.addURI("dobi.tv", "cf/*/event", MATCH_ITEM_CF);
		sItemUriMatcher.addURI("dobi.tv", "cf/*/character", MATCH_ITEM_CF);
		sItemUriMatcher.addURI("dobi.tv", "cf/*/collection", MATCH_ITEM_CF);

		sItemUriMatcher.addURI("dobi.tv", "program/*", MATCH_ITEM_PROGRAM);
		sItemUriMatcher.addURI("dobi.tv", "program/*/character", MATCH_ITEM_PROGRAM);
		sItemUriMatcher.addURI("dobi.tv", "program/*/collection", MATCH_ITEM_PROGRAM);

		// The episode list has a type apart from the program, so going from program/P1 to
		// program/P1/episode counts as a different page.
		sItemUriMatcher.addURI("dobi.tv", "program/*/episode", MATCH_ITEM_EPISODE_LIST);		// 프로그램다시보기(아이템지도)
		sItemUriMatcher.addURI("dobi.tv", "program/*/episode/*", MATCH_ITEM_EPISODE);			// 에피소드
		sItemUriMatcher.addURI("dobi.tv", "program/*/episode/*/*", MATCH_ITEM_EPISODE);		// 에피소드 {episode} 뒤에 segment 하나 더 붙음

		// For this form, mainCode is the episode code itself and subCode stays empty.
		sItemUriMatcher.addURI("dobi.tv", "episode/*", MATCH_ITEM_EPISODE);

		sItemUriMatcher.addURI("dobi.tv", "item/*", MATCH_ITEM_ITEM);						// 아이템
		sItemUriMatcher.addURI("dobi.tv", "item/*/product/*", MATCH_ITEM_ITEM);
		sItemUriMatcher.addURI("dobi.tv", "item/*/vendor/*", MATCH_ITEM_ITEM);

		// When the current page has this type, shouldOverrideUrlLoading skips the comparison and
		// loads the link in place.
		sItemUriMatcher.addURI("dobi.tv", "event/*", MATCH_ITEM_EVENT);				// 이벤트 아이템
	}

	/**
	 * Query string of the launching intent's data URI, captured in onCreate; it stays null when
	 * the intent carries no data.
	 */
	protected String mExtraQuery = null;

	/**
	 * Shows page script alerts and confirms as native dialogs; every button and cancel path
	 * settles the JsResult, so the waiting script resumes.
	 */
	class DobiWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Returning true tells the WebView the alert is handled here; OK confirms it, and back
			// or an outside tap cancels it.
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseWebActivity.this)
				.setTitle(R.string.commonDialogTitle)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});

			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		};

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// OK reports true to the script; Cancel, back or an outside tap report false.
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseWebActivity.this)
				.setTitle(R.string.commonDialogTitle)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
				.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					})
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});

			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Logs each console message with its level, source and line; returning false keeps the
			// default console handling.
			Log.d(TAG, "WEB " + consoleMessage.messageLevel().name() + " " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ":" + consoleMessage.message());
			return false;
		}
	};

	/**
	 * Static, holding the activity only weakly, so the client kept by the WebView does not hold
	 * the activity in memory; each callback checks the reference for null.
	 */
	static class DobiWebViewClient extends WebViewClient {
		private WeakReference<BaseWebActivity> mSelf;
		/**
		 * Last scale seen by onScaleChanged, read by onScrollChanged; its start value comes from
		 * webView, so webView must be assigned before this client is built.
		 */
		private float mWebViewScale;

		public DobiWebViewClient(BaseWebActivity self) {
			mSelf = new WeakReference<>(self);
			mWebViewScale = self.webView.getScale();
		}
		/**
		 * Returns true when the app handled the link itself and false to let the WebView load it:
		 * it rewrites custom-scheme links, matches the route, compares it with the current page,
		 * then dispatches by code or by scheme.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean ret = true;
			BaseWebActivity self = mSelf.get();
			if (self == null) {
				// The activity is gone, so the WebView loads the URL normally.
				ret = false;
			} else {
				Log.d(TAG, "Original URI: " + url);
				Uri uri = Uri.parse(url);

				// share, profile을 제외한 dobitv:// URI는 http://dobi.tv/ 로 바꿔서 처리.
				if (uri.getAuthority() != null
					&& !uri.getAuthority().equals("share")
					&& !uri.getAuthority().equals("profile")
					&& url.startsWith("dobitv://")) {
					url = url.replaceFirst("^dobitv://", "http://dobi.tv/");
					uri = Uri.parse(url);
				}

				if (SCHEME_HTTP.equals(uri.getScheme()) || SCHEME_HTTPS.equals(uri.getScheme())) {
					int code = sUriMatcher.match(uri);
					Uri currUri = null;
					// 현재 URL과는 uriMatcher의 code를 이용해서 비교한다.
					String currUriString = view.getUrl();
					if (currUriString != null) {
						currUri = Uri.parse(currUriString);
						int currCode = sUriMatcher.match(currUri);
						// A link with the same route as the current page loads in place:
						// board/faq/2 while on board/faq/1 is MATCH_FAQITEM both times. Two
						// unmatched URLs also count as the same route. Items are excluded because
						// MATCH_ITEM covers many distinct pages.
						if (code == currCode && code != MATCH_ITEM) {
							return false;
						}
					}

					switch (code) {
					case MATCH_CFLIST:
						self.startActivityIfNeeded(CfListActivity_.class, null);
						ret = true;
						break;
					case MATCH_EVENTLIST:
						self.startActivityIfNeeded(EventListActivity_.class, null);
						ret = true;
						break;
					case MATCH_HISTORYLIST:
						self.startActivityIfNeeded(HistoryListActivity_.class, null);
						ret = true;
						break;
					case MATCH_NOTICELIST:
						// From a notice item, the list link finishes the item activity instead of
						// starting another list.
						if (self instanceof NoticeItemActivity) {
							self.finish();
						} else {
							self.startActivityIfNeeded(NoticeListActivity.class, null);
						}
						ret = true;
						break;
					case MATCH_FAQLIST:
						self.startActivityIfNeeded(FaqListActivity.class, null);
						ret = true;
						break;

					case MATCH_NOTICEITEM:
						self.startActivityIfNeeded(NoticeItemActivity.class, url);
						ret = true;
						break;
					case MATCH_FAQITEM:
						self.startActivityIfNeeded(FaqItemActivity.class, url);
						ret = true;
						break;

					// Maps and store links keep ret at its initial true, so the WebView never
					// loads them.
					case MATCH_GOOGLEMAPS:
						self.showGoogleMaps(uri);
						break;

					case MATCH_MYPAGE:
						if (self instanceof MypageActivity) {
							ret = false;
						} else {
							self.startActivityIfNeeded(MypageActivity.class, url);
							ret = true;
						}
						break;
					// Logout completes asynchronously; the page is not loaded either way.
					case MATCH_LOGOUT:
						ret = true;
						self.logout();
						break;
					case MATCH_LOGIN:
						self.startActivityIfNeeded(LoginActivity_.class, url);
						ret = true;
						break;

					// Outside ItemActivity, an item link always opens a new one. Inside it, the
					// link loads in place when there is no current URL, when the current page is
					// an event, or when both Items are equal. For example, program/P1/character to
					// program/P1/collection stays in place, while a jump to item/U1 opens a new
					// ItemActivity.
					case MATCH_ITEM: // 아이템 페이지
						if (self instanceof ItemActivity) {
							if (currUri != null && sItemUriMatcher.match(currUri) != MATCH_ITEM_EVENT) {
								Item currItem = new Item(currUri);
								Item newItem = new Item(uri);
								if (currItem.equals(newItem)) {
									ret = false;
								} else {
									self.startActivityIfNeeded(ItemActivity.class, url);
									ret = true;
								}
							} else {
								ret = false;
							}
						} else {
							self.startActivityIfNeeded(ItemActivity.class, url);
							ret = true;
						}
						break;

					case MATCH_QNA:
						if (self instanceof QnaActivity) {
							ret = false;
						} else {
							self.startActivityIfNeeded(QnaActivity.class, url);
							ret = true;
						}
						break;

					case MATCH_SIGNUP:
						self.startActivityIfNeeded(SignupActivity_.class, url);
						ret = true;
						break;

					case MATCH_FORGOTPASS:
						if (self instanceof ForgotpassActivity) {
							ret = false;
						} else {
							self.startActivityIfNeeded(ForgotpassActivity.class, url);
							ret = true;
						}
						break;

					case MATCH_INVOKE:
						// invoke always returns true, so the WebView never loads invoke URLs.
						ret = invoke(uri);
						break;

					case MATCH_PLAYSTORE:
						self.showStoreConfirmDialog(uri);
						break;

					default:
						// Any other http or https link, matched or not, opens in
						// WebBrowserActivity_.
						self.startActivityIfNeeded(WebBrowserActivity_.class, url);
						ret = true;
						break;
					}
				} else if (SCHEME_DOBI.equals(uri.getScheme())) {

					if (uri.getAuthority().equals("share")) {
						String dest = uri.getLastPathSegment();
						String shareUrl = uri.getQueryParameter("url");
						String title = uri.getQueryParameter("title").replace("+", " ");
						ShareUrlDialogFragment dialogFragment = ShareUrlDialogFragment.newInstance(dest, shareUrl, title);
						dialogFragment.show(self.getSupportFragmentManager(), "FRAGMENT_DIALOG_SHARE");
					}

					else {
						// Other custom-scheme authorities, such as profile, are resent as a VIEW
						// intent.
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						self.startActivity(intent);
					}
				} else if (SCHEME_TEL.equals(uri.getScheme())) {
					// ACTION_DIAL only fills in the number in the dialer; it does not place the
					// call.
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(self, intent);
				} else if (SCHEME_SMS.equals(uri.getScheme())) {

					// #은 %23으로 인코딩하고 smsto scheme으로 변경해서 보낸다.
					uri = Uri.parse(uri.toString().replace("#", "%23").replaceFirst("^sms:", "smsto:"));

					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(self, intent);
				} else {
					// Any other scheme goes to whichever app handles it, and the helper below
					// catches the case where none does.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(self, intent);
				}
			}
			return ret;
		}

		// A link that no installed app takes is told with a toast.
		private static void startActivity(BaseWebActivity self, Intent intent) {
			try {
				self.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(self, self.getString(R.string.text_cant_find_proper_app), Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * The "cmd" query parameter selects the action, compared case-insensitively; a missing or
		 * unknown cmd does nothing but is still reported as handled.
		 */
		private boolean invoke(Uri uri) {
			boolean ret = false;
			BaseWebActivity self = mSelf.get();
			if (self != null) {
				String cmd = uri.getQueryParameter("cmd");
				if ("closeView".equalsIgnoreCase(cmd)) {
					// 기능. 현재 액티비티 닫기.
					self.finish();
				} else if ("calendar".equalsIgnoreCase(cmd)) {
					// 달력 추가 .dobitv://invoke?cmd=calendar&title=이벤트명&start=2012-12-21&end=2012-12-22&all_day=True
					self.addEvent(uri);
				} else if ("launch".equalsIgnoreCase(cmd)) {

					// link로 앱 실행을 시도하고, 안되면 store로 안내.
					String link = uri.getQueryParameter("link");
					String store = uri.getQueryParameter("store");
					if (link != null) {
						// When the helper reports that no app took the link, the store URL is
						// offered if one was given, and a toast is shown otherwise.
						if (!Helper.startActivityWithUri(self, link)) {
							if (store == null) {
								Toast.makeText(self, self.getString(R.string.text_cant_find_proper_app), Toast.LENGTH_SHORT).show();
							} else {
								self.showStoreConfirmDialog(Uri.parse(store));
							}
						}
					} else {
						self.showStoreConfirmDialog(Uri.parse(store));
					}

				}
			}

			ret = true; // invoke는 항상 여기서 처리하고 웹뷰에서 로딩하지 않는다.
			return ret;
		}

		/**
		 * The page lifecycle callbacks below only log and otherwise keep the default behaviour.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d(TAG, "onPageStarted: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d(TAG, "onPageFinished: " + url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Log.d(TAG, "onLoadResource: " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.d(TAG, "onReceivedError [" + errorCode + "] on " + failingUrl + " : " + description);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// super keeps the default handling of the SSL error; this override only adds a log
			// line.
			super.onReceivedSslError(view, handler, error);
			Log.d(TAG, "onReceivedSslError: " + error.toString());
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			// Kept current so the content height in onScrollChanged is converted with the zoom
			// actually in use.
			mWebViewScale = newScale;
		}

		public float getScale() {
			return mWebViewScale;
		}
	};

	// 액티비티 생성, 초기 설정
	DrawerLayout menuLayer;
	/**
	 * Listens to the drawer and supplies the up indicator through getDrawerToggleDelegate2;
	 * onPostCreate syncs its state.
	 */
	private DrawerToggle mDrawerToggle;
	ImageButton drawerToggleButton;
	ImageButton upButton;

	/**
	 * Platform short animation time, used for the top button fades.
	 */
	private int mAnimeDuration;

	ImageButton topButton;
	/**
	 * True while the top button is shown; it keeps each scroll event from restarting the same
	 * fade.
	 */
	private boolean mHalfScrolled = false;

	ImageButton closeButton;
	ImageView customTitleImage;
	TextView customTitleText;

	DobiRestClient mDobi;

	DobiWebView webView;
	/**
	 * Kept so onScrollChanged can read the current scale; cleared in onDestroy.
	 */
	private DobiWebViewClient mWebViewClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDobi = DobiRestClient_.getInstance_(BaseWebActivity.this);
		setContentView(R.layout.activity_base_web);

		// Setup menu drawer
		menuLayer = (DrawerLayout)findViewById(R.id.menuLayer);

		mDrawerToggle = new DrawerToggle(this, menuLayer);
		// Closes a drawer left open when the layout is restored.
		menuLayer.closeDrawers(); // 열려있을경우 닫아줌
		menuLayer.setDrawerListener(mDrawerToggle);

		drawerToggleButton = (ImageButton)findViewById(R.id.drawerToggleButton);
		// Hidden at start; its click handler still toggles the right-hand drawer when it is shown.
		drawerToggleButton.setVisibility(View.GONE);
		drawerToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuLayer.isDrawerOpen(Gravity.RIGHT)) {
					menuLayer.closeDrawer(Gravity.RIGHT);
				} else {
					menuLayer.openDrawer(Gravity.RIGHT);
				}
			}
		});

		// Animation time
		mAnimeDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// topButton
		topButton = (ImageButton)findViewById(R.id.topButton);
		topButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Move to top
				webView.pageUp(true);
			}
		});

		// Setup webView
		webView = (DobiWebView)findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		String origUa = webSettings.getUserAgentString();
		// Appends an app token to the platform user agent, so the server can tell requests from
		// this app apart.
		webSettings.setUserAgentString(origUa + "; DobiTV/1.3");

		// Exposes JavascriptImpl to page script under the name "DobiHandler".
		webView.addJavascriptInterface(new JavascriptImpl(this, webView), "DobiHandler");

		mWebViewClient = new DobiWebViewClient(this);
		webView.setWebViewClient(mWebViewClient);
		webView.setWebChromeClient(new DobiWebChromeClient());
		webView.setOnScrollChangedListener(this);
		webView.requestFocus();

		// Load initial content
		Locale current = getResources().getConfiguration().locale;

		Map<String, String> extraHeader = new HashMap<String, String>();
		// Sends the device language code, such as "ko", with the loads started here; links
		// followed later go through the WebView without this header.
		extraHeader.put("Force-Language", current.getLanguage());

		String urlString;
		Intent intent = getIntent();
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				// Saved for any intent with data, whatever its scheme.
				mExtraQuery = uri.getQuery();
			}

			// A custom-scheme URI is rewritten to http and loaded only when its route is known;
			// otherwise control falls through to the default URL. Data with any other scheme takes
			// the EXTRA_URL branch instead.
			if (uri != null && SCHEME_DOBI.equals(uri.getScheme())) {
				// Custom scheme
				urlString = uri.toString().replaceFirst("^dobitv://", "http://dobi.tv/");
				if (sUriMatcher.match(Uri.parse(urlString)) != UriMatcher.NO_MATCH) {
					webView.loadUrl(urlString, extraHeader);
					return;
				}
			} else {
				// HTTP
				urlString = intent.getStringExtra(EXTRA_URL);
				if (urlString != null) {
					Uri url = Uri.parse(urlString);
					webView.loadUrl(url.toString(), extraHeader);
					return;
				}
			}
		}

		// Reached when the intent gives no usable URL.
		webView.loadUrl(getDefaultUrl(), extraHeader);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle after the drawer's saved state has been restored.
		mDrawerToggle.syncState();
	}


	private boolean mLoggedIn;
	// 로그인 상태가 바뀌었으면 페이지를 다시 로딩한다.
	@Override
	protected void onResume() {
		super.onResume();

		DobiApplication app = (DobiApplication)getApplication();
		boolean loggedIn = !app.getUserToken().equals(app.getAnonymousId());
		if (loggedIn != mLoggedIn) {
			webView.reload();
		}
		mLoggedIn = loggedIn;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the scroll listener so the web view stops calling back into this activity.
		webView.setOnScrollChangedListener(null);
		mWebViewClient = null;
	}

	// Up button 처리
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean ret = false;
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			if (menuLayer.isDrawerOpen(Gravity.RIGHT)) {
				menuLayer.closeDrawer(Gravity.RIGHT);
			} else {
				menuLayer.openDrawer(Gravity.RIGHT);
			}
			ret = true;
			break;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
		return ret;
	}

	@Override
	protected void onDetected(Result result) {
	}

	protected void superOnDetected(Result myRes) {
		super.onDetected(myRes);
	}

	/**
	 * Loaded by onCreate when the intent supplies no usable URL.
	 */
	String getDefaultUrl() {
		return "about:blank";
	}

	/**
	 * Starts dst every time it is called; with a null url no extra is added, so the target loads
	 * its own default page.
	 */
	private void startActivityIfNeeded(Class<?> dst, String url) {
		Intent intent = new Intent(this, dst);
		if (url != null) {
			intent.putExtra(EXTRA_URL, url);
		}
		startActivity(intent);
	}

	/**
	 * Does nothing when this activity is already a dst. Otherwise it navigates up within the task
	 * when a parent is declared and the task need not be recreated, and builds a new back stack in
	 * the other cases.
	 */
	private void gotoTopLevelActivity(Class<?> dst) {

		if (!dst.isInstance(this)) {
			Intent upIntent = new Intent(this, dst);
			String parent = NavUtils.getParentActivityName(this);
			if (parent != null && !NavUtils.shouldUpRecreateTask(this, upIntent)) {
				NavUtils.navigateUpTo(this, upIntent);
			} else {
				TaskStackBuilder.create(this)
					.addNextIntentWithParentStack(upIntent)
					.startActivities();
			}
		}
	}

	@Override
	public void closeDrawer() { // Drawer닫는 목적으로 호출
		menuLayer.closeDrawer(Gravity.RIGHT);
	}

	@Override
	public int getCurrentMenuId() {
		// 0 is returned as the current menu id.
		return 0;
	}

	@Override
	public DrawerToggle.Delegate getDrawerToggleDelegate2() {
		// The indicator drawable goes on the custom toggle button instead of an action bar.
		return new DrawerToggle.Delegate() {
			@Override
			public void setActionBarUpIndicator(Drawable upDrawable) {
				drawerToggleButton.setImageDrawable(upDrawable);
			}
		};
	}

	private void showStoreConfirmDialog(Uri uri) {
		// Passes the full store URL to the confirmation dialog.
		StoreConfirmDialogFragment dialogFragment = StoreConfirmDialogFragment.newInstance(uri.toString());
		dialogFragment.show(getSupportFragmentManager(), "FRAGMENT_DIALOG_STORE_CONFIRM");
	}

	// 스크롤상태변화
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {

		// 반 이상 스크롤 되면 버튼 보여주고, 그 이하면 안보여준다.
		int visibleHeight = (int)(webView.getContentHeight() * mWebViewClient.getScale());
		if (visibleHeight >= webView.getHeight() * 2) { // 콘텐츠가 두 화면 이상이면
			if (!mHalfScrolled && t >= visibleHeight / 2) {
				mHalfScrolled = true;
				ViewPropertyAnimator.animate(topButton)
					.setDuration(mAnimeDuration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							super.onAnimationStart(animation);
							// Made visible when the fade-in starts so the fade can be seen, and
							// set to GONE only after the fade-out ends.
							BaseWebActivity.this.topButton.setVisibility(View.VISIBLE);
						}
					})
					.alpha(1.f)
					.start();
			} else if (mHalfScrolled && t < visibleHeight / 2) {
				mHalfScrolled = false;
				ViewPropertyAnimator.animate(topButton)
					.setDuration(mAnimeDuration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							BaseWebActivity.this.topButton.setVisibility(View.GONE);
						}
					})
					.alpha(0.f)
					.start();
			}
		}
	}

	// Calendar
	private static Uri CAL_CONTENT_URI = Uri.parse("content://calendar/events");
	private static String EVENT_TITLE = "title";
	private static String EVENT_BEGINTIME= "beginTime";
	private static String EVENT_ENDTIME = "endTime";
	private static String EVENT_ALLDAY = "allDay";

	static {
		// 캘린더 provider에 접근하기위한 값들.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// ICS 이상이면 CalendarContract를 이용한다. 그 이하면 예전 값을 사용.
			CAL_CONTENT_URI = CalendarContract.Events.CONTENT_URI;
			EVENT_TITLE = CalendarContract.Events.TITLE;
			EVENT_BEGINTIME = CalendarContract.EXTRA_EVENT_BEGIN_TIME;
			EVENT_ENDTIME = CalendarContract.EXTRA_EVENT_END_TIME;
			EVENT_ALLDAY = CalendarContract.EXTRA_EVENT_ALL_DAY;
		}

	}

	/**
	 * All-day events (all_day exactly "True") are parsed as dates in UTC, so midnight does not
	 * shift with the device zone. Other events use "yyyy-MM-dd HH:mm:ss" in the device zone. A
	 * parse failure returns false and sends no intent.
	 */
	private boolean addEvent(Uri uri) {
		String title = uri.getQueryParameter("title");
		String start = uri.getQueryParameter("start");
		String end = uri.getQueryParameter("end");
		String allDayParam = uri.getQueryParameter("all_day");
		boolean allDay = false;
		if (allDayParam != null && allDayParam.equals("True")) {
			allDay = true;
		}

		TimeZone utc = TimeZone.getTimeZone("UTC");
		SimpleDateFormat sdf;
		if (allDay) {
			sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setTimeZone(utc);
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}

		Date dateStart;
		Date dateEnd;
		try {
			dateStart = sdf.parse(start);
			dateEnd = sdf.parse(end);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}

		Calendar begin;
		Calendar finish;
		if (allDay) {
			begin = Calendar.getInstance(utc); // 모든날엔 utc로 해야함
			finish = Calendar.getInstance(utc);
		} else {
			begin = Calendar.getInstance();
			finish = Calendar.getInstance();
		}
		begin.setTime(dateStart);
		finish.setTime(dateEnd);

		// ACTION_INSERT opens the calendar app's editor already filled in; the event is saved
		// there.
		Intent intent = new Intent(Intent.ACTION_INSERT)
				.setData(CAL_CONTENT_URI)
				.putExtra(EVENT_TITLE, title)
				.putExtra(EVENT_BEGINTIME, begin.getTimeInMillis())
				.putExtra(EVENT_ENDTIME, finish.getTimeInMillis());

		if (allDay) {
			// 종일 일정 표시
			intent.putExtra(EVENT_ALLDAY, true);
		}

		startActivity(intent);

		return true;
	}

	private void showGoogleMaps(Uri uri) {
		// Without a "q" parameter, the maps link does nothing.
		String keyword = uri.getQueryParameter("q");
		if (keyword != null) {
			Intent intent = new Intent(BaseWebActivity.this, MapsActivity_.class);
			intent.putExtra("keyword", keyword);
			startActivity(intent);
		}
	}

	// 로그아웃.
	private void logout() {
		// On success, the activity stops if it was destroyed; otherwise it stores cookies from the
		// response, resets the user token, clears the heartbeat service's user id when bound,
		// shows a toast and finishes.
		mDobi.getDobi().logout(new retrofit.Callback<LoginResponse>() {
			@Override
			public void success(LoginResponse response, Response response2) {
				DobiApplication application = (DobiApplication)getApplication();
				if (application != null) {
					if (supportIsDestroyed()) return;
					Helper.setCookieWithResponse(response2);
					application.resetUserToken();

					if (mBound) {
						HeartbeatService service = mBinder.getService();
						service.setUserId("");
						service.refreshUserId();
					}

					Toast.makeText(BaseWebActivity.this, R.string.dialog_text_logout, Toast.LENGTH_SHORT).show();

					finish();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// On failure the activity stays open, and the toast tells a network failure apart
				// from a service failure.
				Log.d("LOGOUT-FAILED", error.toString());
				Toast.makeText(BaseWebActivity.this, error.isNetworkError() ? R.string.text_network_is_unavailable
						: R.string.text_service_is_unavailable, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
