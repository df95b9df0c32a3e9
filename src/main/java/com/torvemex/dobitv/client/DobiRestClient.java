/*
 * Builds the app's Retrofit interface for the Dobi server and hands it out through getDobi. The
 * constructor sets up a Gson that reads Boolean fields through BooleanSerializer. It binds a
 * PersistentCookieStore to one HttpContext and wraps that context in PersistentCookieClient, so
 * every call shares the same stored cookies and those cookies persist. A request interceptor
 * passes each request to Helper.addLocaleIfNeeded before it goes out. mDobi is set only in the
 * constructor, so an instance must be built, normally through its singleton accessor, before
 * getDobi returns anything.
 */
package com.torvemex.dobitv.client;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torvemex.dobitv.BooleanSerializer;
import com.torvemex.dobitv.util.Helper;
import com.loopj.android.http.PersistentCookieStore;

import java.io.IOException;

import org.androidannotations.annotations.EBean;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.ApacheClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

@EBean(scope = EBean.Scope.Singleton)
public class DobiRestClient {
	public static final String API_URL = System.getProperty("dobitv.api_url", "http://dobi.tv");

	/**
	 * Static, so each construction replaces the interface that getDobi returns from any instance.
	 */
	private static Dobi mDobi;
	
	public DobiRestClient(final Context ctx) {
		final GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Boolean.class, new BooleanSerializer());
		Gson gson = builder.create();
		
		// This one context is reused for every request, so cookies set by login carry over to
		// later calls such as history or logout.
		HttpContext localContext = new BasicHttpContext();
		// Bind custom coookie store to the local context
		PersistentCookieStore cookieStore = new PersistentCookieStore(ctx);
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);		
		ApacheClient client = new PersistentCookieClient(ctx, localContext);
		RestAdapter restAdapter = new RestAdapter.Builder()
			.setServer(API_URL)
			.setClient(client) // Dobi required Cookie
			.setConverter(new GsonConverter(gson))
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade requestFacade) {
                    // Runs for every call on the Dobi interface; whether anything is added, and
                    // what, is decided by Helper.
                    Helper.addLocaleIfNeeded(ctx, requestFacade);
                }
            }).build();
		mDobi = restAdapter.create(Dobi.class);
	}
	
	/**
	 * Returns null until a constructor has run.
	 */
	public Dobi getDobi() {
		return mDobi;
	}
	
	/**
	 * Methods that take a Callback run asynchronously and report through it. The login overload
	 * without a callback blocks and returns the parsed body directly, so it belongs off the main
	 * thread.
	 */
	public interface Dobi {
		@GET("/home/")
		@Headers("Accept: application/json")
		void getHome(@Query("page") int page, Callback<Items> cb);
		
		@GET("/cf/")
		@Headers("Accept: application/json")
		void getCfList(@Query("page") int page, Callback<Items> cb);

		/**
		 * Same path as the one-argument overload, with q[has_event] added to the query string
		 * beside page.
		 */
		@GET("/cf/")
		@Headers("Accept: application/json")
		void getCfList(@Query("page") int page, @Query("q[has_event]") int hasEvent, Callback<Items> cb);
		
		@GET("/event/")
		@Headers("Accept: application/json")
		void getEventList(@Query("page") int page, Callback<Items> cb);
		
		@GET("/user/history/")
		@Headers("Accept: application/json")
		void getHistoryList(@Query("page") int page, Callback<Items> cb);

		@GET("/board/popup")
		void getPopupNotice(Callback<PopupNotice> cb);
		
		/**
		 * Typed as the raw Response, so the body skips Gson and callers read it themselves.
		 */
		@GET("/user/agreement")
		void getAgreement(Callback<Response> cb);

		@GET("/user/privacy_policy")
		void getPrivacyPolicy(Callback<Response> cb);

		@GET("/board/version")
		void getVersionInfo(Callback<VersionInfo> cb);

		/**
		 * The email and password fields are sent form-encoded in the body; the + is part of the
		 * path as written.
		 */
		@FormUrlEncoded
		@POST("/user/+signup")
		@Headers("Accept: application/json")
		void signup(@Field("email") String email, 
				@Field("password") String passwd, 
				Callback<SignupResponse> cb);
		
		@FormUrlEncoded
		@POST("/user/login")
		@Headers("Accept: application/json")
		void login(@Field("email") String email, 
				@Field("password") String passwd, 
				Callback<LoginResponse> cb);
		
		@FormUrlEncoded
		@POST("/user/login")
		@Headers("Accept: application/json")
		LoginResponse login(@Field("email") String email, 
				@Field("password") String passwd);
		
		@GET("/user/logout")
		@Headers("Accept: application/json")
		void logout(Callback<LoginResponse> cb);
		
	}
	
	/**
	 * Passes the shared HttpContext into each execute call, so the bound cookie store is read and
	 * updated on every request.
	 */
	private static class PersistentCookieClient extends ApacheClient {
		private HttpContext mHttpContext;
		public PersistentCookieClient(Context context, HttpContext httpContext) {
			  // The underlying AndroidHttpClient is created with a fixed user agent string and the
			  // given context.
			  super(AndroidHttpClient.newInstance("dobiTV 1.3.2-20150309-git5b2fdf8", context));
			  mHttpContext = httpContext;
		}
		
		@Override
		protected HttpResponse execute(HttpClient client, HttpUriRequest request)
				throws IOException {
			// Retrofit 1.5 lists Content-Length itself; HttpClient adds it from the body and refuses a second one.
			request.removeHeaders("Content-Length");
			return client.execute(request, mHttpContext);
		}
	}
}
