/*
 * Connects a web page to the Facebook SDK: login and token state, Graph API requests, and app
 * event logging. login stores the page's callback and starts the SDK login; the result returns
 * through onActivityResult into callbackManager, whose callbacks, like the token tracker when a
 * token becomes active, call onLogin. onLogin and init both go through initAuthDetails, which for
 * instant apps with an active token first fetches the instant player id by a Graph request and
 * only then runs the continuation that answers the page. loginCallback and instantUserId are
 * shared across these asynchronous steps.
 */
package com.telsaro.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.plugins.IFacebookPlugin;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin extends AndroidWebViewPlugin implements IFacebookPlugin {

	private static final String TAG = FacebookPlugin.class.getSimpleName();

	private boolean _userInfoRequested = false;
	private CallbackManager callbackManager;
	private AccessTokenTracker accessTokenTracker;
	private AppEventsLogger eventsLogger;
	private AccessToken accessToken;
	private boolean debug = true;
	private String facebookApplicationId = "";
	/**
	 * Stays true unless the facebook_canvas string resource is "true"; it decides whether login
	 * also needs instantUserId and which graphDomain is reported.
	 */
	private boolean instantApp = true;
	/**
	 * Empty until initInstantUserId gets the id; once set it is reused and not fetched again.
	 */
	private String instantUserId;

	/**
	 * Set by login and cleared after the first answer in onLogin, so a second login call before an
	 * answer replaces the first callback.
	 */
	private String loginCallback = null;

	public FacebookPlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);

		eventsLogger = AppEventsLogger.newLogger(activity);

		callbackManager = CallbackManager.Factory.create();
		// Every end of a login answers a pending login() call, also one that leaves an active token
		// active, as a request for more permissions does, or that the user cancels.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				onLogin();
			}

			@Override
			public void onCancel() {
				onLogin();
			}

			@Override
			public void onError(FacebookException error) {
				onLogin();
			}
		});

		// TextUtils.equals accepts null, so a missing resource keeps instantApp true.
		if (TextUtils.equals("true", activity.getStringResourceByName("facebook_canvas"))) {
			instantApp = false;
		}

		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

				Log.d(TAG, "onCurrentAccessTokenChanged: oldAccessToken - " + oldAccessToken + ", currentAccessToken - " + currentAccessToken);

				boolean oldActive = oldAccessToken != null && !oldAccessToken.isExpired();
				boolean currentActive = currentAccessToken != null && !currentAccessToken.isExpired();

				Log.d(TAG, "onCurrentAccessTokenChanged: oldActive - " + oldActive + ", currentActive - " + currentActive);

				// Only a change from no active token to an active one counts as a login;
				// refreshing an active token or clearing it returns here.
				if (oldActive || !currentActive) {
					return;
				}

				onLogin();
			}
		};
		accessToken = AccessToken.getCurrentAccessToken();

		// Compared against the token's application id in isCurrentAccessTokenActive.
		facebookApplicationId = activity.getMetaData("com.facebook.sdk.ApplicationId");

		Log.d(TAG, "accessToken " + (accessToken != null ? ("expires - " + accessToken.getExpires() + " " + accessToken.toString()) : "undefined"));
		Log.d(TAG, "facebookApplicationId " + facebookApplicationId);
	}

	public void init(String callback) {
		Log.d(TAG, "init");

		initAuthDetails(() -> {
			Map argsMap = getAccessTokenData();
			// only the keys are logged, the map holds the access token
			Log.d(TAG, "init - " + argsMap.keySet());
			// Always answers with success; whether the user is logged in shows only in which keys
			// the map holds.
			callJSCallback(callback, AndroidWebViewPlugin.CODE_SUCCEED, Utils.convertMapToJson(argsMap));
		});
	}

	private void onLogin() {
		Log.d(TAG, "onLogin");

		initAuthDetails(() -> {
			Map argsMap = getAccessTokenData();
			// For instant apps a valid token alone gives CODE_FAILED unless the player id was
			// fetched too.
			int code = isLoggedIn() ? CODE_SUCCEED : CODE_FAILED;
			Log.d(TAG, "onLogin - " + code + " - " + argsMap.keySet());

			// One login can reach onLogin both through the login callback and through the token
			// tracker; clearing loginCallback means only the first answers the page.
			if (loginCallback != null) {
				callJSCallback(loginCallback, code, Utils.convertMapToJson(argsMap));
				loginCallback = null;
			}
		});
	}

	private void initAuthDetails(final Runnable run) {
		Log.d(TAG, "initAuthDetails");

		// Canvas apps and users without an active token continue at once, without a Graph request.
		if (!isCurrentAccessTokenActive() || !instantApp) {
			run.run();
			return;
		}

		initInstantUserId(run);
	}

	private boolean isCurrentAccessTokenActive() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken == null || accessToken.isExpired()) {
			return false;
		}

		// Only acts when both ids are known and differ; expiring the token makes the tracker see
		// an inactive current token, so it does not call onLogin.
		if (!TextUtils.isEmpty(facebookApplicationId) && !TextUtils.isEmpty(accessToken.getApplicationId())
			&& !TextUtils.equals(facebookApplicationId, accessToken.getApplicationId())) {

			Log.d(TAG, "isAccessTokenActive expire invalid application token, facebookApplicationId - " + facebookApplicationId + ", token.getApplicationId - " + accessToken.getApplicationId());
			AccessToken.expireCurrentAccessToken();
			return false;
		}

		return true;
	}

	private Map<String, Object> getAccessTokenData() {
		Map<String, Object> argsMap = new HashMap<>();

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// The token was read before this check, which can expire it, but the map is filled only
		// when the check passes.
		if (isCurrentAccessTokenActive()) {
			argsMap.put("accessToken", accessToken.getToken());
			argsMap.put("userID", accessToken.getUserId());
			argsMap.put("graphDomain", instantApp ? "gaming": "facebook");
			Log.d(TAG, "accessToken getExpires" + accessToken.getExpires());
		}

		// Added even without an active token, as long as an id was fetched earlier.
		if (!TextUtils.isEmpty(instantUserId)) {
			argsMap.put("instantUserID", instantUserId);
		}

		return argsMap;
	}

	public void logPurchase(JSONObject data) throws JSONException {
		if (eventsLogger != null) {
			try {
				double price = data.getDouble("price");
				String currency = data.getString("currency");
				// Currency.getInstance throws on an unknown ISO code; that is caught below and
				// nothing is logged to Facebook.
				eventsLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));

				Log.d(TAG, "logPurchase success " + price + " " + currency);
			} catch (Exception e) {
				Log.e(TAG, "logPurchase error", e);
			}
		}
	}

	public void logEventsBatch(JSONObject data) throws JSONException {
		JSONArray events = data.getJSONArray("events");
		Log.d(TAG, "logEventsBatch " + events.length() + " length");

		for(int i = 0; i < events.length(); i++){
			JSONObject event = events.getJSONObject(i);
			String eventName = event.getString("name");
			Bundle params = new Bundle();
			// The optional "value" param becomes the sum and stays out of the bundle, and other
			// params are put as strings: {"value":2.5,"level":3} gives sum 2.5 and level "3";
			// without "value" the sum is 1.
			double valueToSum = 1;
			if(event.has("params")){
				JSONObject paramsJson = event.getJSONObject("params");
				if (paramsJson.has("value")) {
					valueToSum = paramsJson.getDouble("value");
				}
				Iterator<String> keys = paramsJson.keys();
				while(keys.hasNext()){
					String key = keys.next();
					if (!("value".equals(key))) {
						params.putString(key,paramsJson.getString(key));
					}
				}
			}

			Log.d(TAG, "logEvent - " + eventName + " value - " + valueToSum + " bundle - " + params);
			eventsLogger.logEvent(eventName,valueToSum,params);
		}
	}

	public void login(JSONObject data, String callback) throws JSONException {
		String permissions = data.getString("permissions");
		loginCallback = callback;
		// An empty permissions string starts no login, yet the stored callback stays pending until
		// some later login ends; "email,public_profile" splits into two permissions.
		if (permissions.length() > 0) {
			if (!isLoggedIn()) {
				Log.d(TAG, "Login with permissions: '" + permissions + "'");
			} else {
				Log.d(TAG, "Requesting permissions: '" + permissions + "'");
			}
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions.split(",")));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (FacebookSdk.isInitialized()) {
			// Hands the activity result to the SDK, which calls the login callbacks registered in
			// the constructor.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		accessTokenTracker.stopTracking();
	}

	public void api(JSONObject data, String callback) throws JSONException {
		if (!FacebookSdk.isInitialized()) {
			Log.e(TAG, "api: call FacebookSdk.sdkInitialize(); first");
			callJSCallback(callback, CODE_FAILED);
			return;
		}

		String apiMethod = data.getString("apiMethod");
		String httpMethod = data.getString("httpMethod");

		Map<String, String> params = Utils.convertJsonToMap(data.getJSONObject("params"));

		Bundle parameters = new Bundle();

		for (Map.Entry<String, String> entry : params.entrySet()) {
			parameters.putString(entry.getKey(), entry.getValue());
		}

		// Any method other than POST or DELETE is sent as GET.
		HttpMethod httpMethodValue = HttpMethod.GET;
		if (httpMethod.equals("POST")) {
			httpMethodValue = HttpMethod.POST;
		} else if (httpMethod.equals("DELETE")) {
			httpMethodValue = HttpMethod.DELETE;
		}

		GraphRequest.Callback requestCallback = (GraphResponse response) ->
		{
			int errorCode = 0;
			String errorMessage = "";
			if (response.getError() != null) {
				errorCode = response.getError().getErrorCode();
				// The socket-timeout prefix is removed from the message, which is only logged.
				errorMessage = response.getError().getErrorMessage() != null ? response.getError().getErrorMessage().replace("java.net.SocketTimeoutException: ", "") : "";
			}
			String rawResponse = response.getJSONObject() != null ? response.getJSONObject().toString() : "";
			Log.d(TAG, "api response " + errorCode + " " + errorMessage + " " + rawResponse);
			// The page gets the response JSON only when no error was set; any error code answers
			// CODE_FAILED with no payload.
			if (errorCode == 0) {
				callJSCallback(callback, CODE_SUCCEED, response.getJSONObject());
			} else {
				callJSCallback(callback, CODE_FAILED);
			}
		};

		Log.d(TAG, "api " + apiMethod + " " + httpMethodValue);

		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), apiMethod, parameters, httpMethodValue, requestCallback);
		// executeAsync is called from the UI thread.
		activity.runOnUiThread(() -> request.executeAsync());
	}

	private void initInstantUserId(final Runnable run) {
		Log.d(TAG, "initInstantUserId");

		if (!TextUtils.isEmpty(instantUserId)) {
			Log.d(TAG, "initInstantUserId already - " + instantUserId);
			run.run();
			return;
		}

		// Without an initialized SDK the continuation runs with no id, so isLoggedIn stays false
		// for instant apps.
		if (!FacebookSdk.isInitialized()) {
			Log.d(TAG, "initInstantUserId call FacebookSdk.sdkInitialize() first");
			run.run();
			return;
		}

		GraphRequest.Callback callback = (GraphResponse response) ->
		{
			Log.d(TAG, "initInstantUserId - " + response.getRawResponse());

			JSONObject responseJson = response.getJSONObject();
			try {
				// The id is stored only from an error-free response that holds the field; run is
				// called in every path so the waiting callback is still answered.
				if (response.getError() == null && responseJson.has("instant_game_player_id")) {
					instantUserId = responseJson.getString("instant_game_player_id");
				}
			} catch (JSONException e) {
				Log.d(TAG, "initInstantUserId error - " + e.getMessage(), e);
			}

			run.run();
		};

		Bundle parameters = new Bundle();
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me?fields=instant_game_player_id", parameters, HttpMethod.GET, callback);
		activity.runOnUiThread(() -> request.executeAsync());
	}

	/**
	 * True only for an active token of this app and, for instant apps, a fetched player id.
	 */
	public boolean isLoggedIn() {
		if (!isCurrentAccessTokenActive()) {
			return false;
		}
		if (instantApp && TextUtils.isEmpty(instantUserId)) {
			return false;
		}

		return true;
	}

	public String getAccessToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// An empty string rather than null when no token is active.
		return isCurrentAccessTokenActive() ? accessToken.getToken() : "";
	}

	public void logout() {
		// Logging out leaves no active token, so the tracker does not report a login.
		LoginManager.getInstance().logOut();
	}

	private void logEvent(String eventName) {
		if (eventsLogger != null) {
			eventsLogger.logEvent(eventName);
		}
	}

	private void logEvent(String eventName, float value) {
		if (eventsLogger != null) {
			eventsLogger.logEvent(eventName, value);
		}
	}
}
