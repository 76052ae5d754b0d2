/*
 * Connects a WebView page to Google Play Billing so that the page can load products, buy them,
 * restore them and consume or acknowledge them. The page calls the public methods. Answers go back
 * through callJSCallback with the caller's callback name, and through native events named
 * WebViewPayments.updateConnected and WebViewPayments.requestRestore. connect must run first,
 * because it creates the shared BillingClient. Products must then be loaded, because purchase,
 * isConsumable, isSubscription and the JSON converters all read the cached ProductDetails map. A
 * purchase result arrives later in onPurchasesUpdated, which finds the page's callback through the
 * pending purchase fields.
 */
package com.telsaro.android.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in connect, so onPurchasesUpdated receives
 * the results of launchBillingFlow.
 */
public class PurchasesPlugin extends AndroidWebViewPlugin implements PurchasesUpdatedListener {

	/**
	 * Log tag used for every message in this class.
	 */
	private static final String TAG = "PurchasesPlugin";

	/**
	 * Stays null until connect runs on the UI thread. loadSubscriptionsTokens, purchase and
	 * restore check for null or not ready before using it; the loading, consuming and
	 * acknowledging paths do not check.
	 */
	private BillingClient client = null;

	//Данные из последнего вызова purchase
	private String onPurchaseResultCallback = "";
	/**
	 * An empty value means no purchase is awaiting a result. restore refuses to run while it is
	 * set, onPurchasesUpdated matches purchases against it, and callPurchaseResultCallback clears
	 * it together with the callback name. The productDetailsMap, consumePurchaseProcessing and
	 * consumedPurchases maps below are all keyed by productId or orderId.
	 */
	private String purchaseProductId = "";

	//Список загруженых с помощью loadProducts продуктов/подписок
	private Map<String, ProductDetails> productDetailsMap = new ConcurrentHashMap<>();

	//Для отслеживания продуктов, которые нужно сейчас подтверждать
	private Map<String, Boolean> consumePurchaseProcessing = new ConcurrentHashMap<>();
	//продукты которые уже успешно потреблены
	private Map<String, Boolean> consumedPurchases = new ConcurrentHashMap<>();

	/**
	 * The WebView and activity go to the base plugin, which provides activity, onNativeEvent and
	 * callJSCallback.
	 */
	public PurchasesPlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);
	}

	/**
	 * Builds the client once with pending purchases enabled and then reports readiness through an
	 * event, not through a callback. It sends connected=true at once if the client is already
	 * ready. Otherwise it starts a connection and reports the setup result. Nothing here
	 * reconnects after a disconnect, so the page must call connect again.
	 */
	public void connect() throws JSONException {
		Log.d(TAG, "Connect method...");

		// Creating the client and starting its connection both happen on the UI thread, so two
		// calls cannot race to build two clients.
		activity.runOnUiThread(() -> {
			if (this.client == null) {
				this.client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
			}

			if (client.isReady()) {
				onNativeEvent("WebViewPayments.updateConnected",
					Utils.jsonOf("connected", true));
			} else {
				Log.d(TAG, "BillingClient: Start connection...");
				client.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						int responseCode = billingResult.getResponseCode();
						String debugMessage = billingResult.getDebugMessage();
						Log.d(TAG, "onBillingSetupFinished: code=" + responseCode + "; message=" + debugMessage);
						if (responseCode == BillingClient.BillingResponseCode.OK) {
							onNativeEvent("WebViewPayments.updateConnected",
								Utils.jsonOf("connected", true));
						} else {
							onNativeEvent("WebViewPayments.updateConnected",
								Utils.jsonOf("connected", false));
						}
					}

					@Override
					public void onBillingServiceDisconnected() {
						Log.d(TAG, "onBillingServiceDisconected");
						onNativeEvent("WebViewPayments.updateConnected",
							Utils.jsonOf("connected", false));
					}
				});
			}
		});
	}

	/**
	 * Any type other than "subscription" is queried as INAPP, so "consumable" only selects the
	 * one-time product type.
	 */
	public void loadProducts(JSONObject params, final String callbackName) {
		String type = "consumable";
		_loadProducts(type, params, callbackName);
	}

	public void loadSubscriptions(JSONObject params, final String callbackName) {
		String type = "subscription";
		_loadProducts(type, params, callbackName);
	}

	/**
	 * The result reaches the page only from the asynchronous listener. Any exception thrown while
	 * building or sending the query is recorded to Crashlytics by the catch below, and no callback
	 * is sent. This includes a missing productIds key or an unconnected client.
	 */
	private void _loadProducts(final String type, JSONObject params, final String callbackName) {
		Log.d(TAG, "_loadProducts - " + type);

		try {
			// Ids are a comma-separated string without trimming. For example, "a,b" gives
			// ["a","b"], while "a, b" gives ["a"," b"].
			List<String> productIds = new ArrayList<>(Arrays.asList(params.getString("productIds").split(",")));
			if (productIds.isEmpty()) {
				callJSCallback(callbackName, CODE_FAILED);
			} else {
				String productType = TextUtils.equals("subscription", type) ?
					BillingClient.ProductType.SUBS :
					BillingClient.ProductType.INAPP;

				List<QueryProductDetailsParams.Product> products = new ArrayList<>();
				for (String productId : productIds) {
					products.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(productId)
						.setProductType(productType)
						.build());
				}

				QueryProductDetailsParams queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
						.setProductList(products)
						.build();

				// On success each returned detail is cached by productId, replacing any earlier
				// entry. The JSON array is then built in the order the service returned the
				// details. Ids the service does not know are simply absent from both the cache and
				// the array.
				client.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
						Log.d(TAG, "queryProductDetailsAsync " + type + "response code = " + billingResult.getResponseCode() + "; message = " + billingResult.getDebugMessage());
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							String description = getDescriptionOfError(billingResult);
							String debugMessage = billingResult.getDebugMessage();
							Log.d(TAG, "loadProducts failure - " + description + " - " + debugMessage);
							callJSCallback(callbackName, CODE_FAILED);
						} else {
							for (ProductDetails details : productDetails) {
								productDetailsMap.put(details.getProductId(), details);
							}

							JSONArray productsJson = new JSONArray();

							for (ProductDetails details : productDetails) {
								productsJson.put(convertProductDetailsToJson(details));
								Log.d(TAG, "details = " + details);
							}

							Log.d(TAG, "loadProductsSuccess - " + billingResult.getResponseCode() + " - " + type);
							callJSCallback(callbackName, CODE_SUCCEED, Utils.jsonOf("products", productsJson));
						}
					}
				});

				// Issued right after the query, without waiting for its result. It acknowledges
				// any owned, unacknowledged subscriptions whenever the page loads subscriptions.
				if (TextUtils.equals("subscription", type)) {
					consumeSubscriptions();
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Lists owned subscriptions with their purchaseToken, productId and packageName. Purchases
	 * without a product id are left out. A JSONException is recorded to Crashlytics and no
	 * callback is sent.
	 */
	public void loadSubscriptionsTokens(final String callbackName) throws JSONException {
		Log.d(TAG, "loadSubscriptionsTokens start");

		if (client == null || !client.isReady()) {
			Log.e(TAG, "loadSubscriptionsTokens - client is null or not read");
			callJSCallback(callbackName, CODE_FAILED);
			return;
		}

		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
		client.queryPurchasesAsync(params, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
					Log.d(TAG, "onQueryPurchasesResponse error - " + getDescriptionOfError(billingResult));
					callJSCallback(callbackName, CODE_FAILED);
				} else {
					Log.d(TAG, "loadSubscriptionsTokens length " + list.size());
					try {
						JSONArray purchases = new JSONArray();
						for (Purchase purchase : list) {
							Log.d(TAG, "loadSubscriptionsTokens purchase " + purchase.getOriginalJson());
							String productId = getProductId(purchase);
							if (TextUtils.isEmpty(productId)) {
								continue;
							}

							JSONObject purchaseJson = new JSONObject();
							purchaseJson.put("purchaseToken", purchase.getPurchaseToken());
							purchaseJson.put("productId", productId);
							purchaseJson.put("packageName", purchase.getPackageName());
							purchases.put(purchaseJson);
						}
						callJSCallback(callbackName, CODE_SUCCEED, Utils.jsonOf("purchases", purchases));
					} catch (JSONException e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			}
		});
	}

	/**
	 * Returns the first product of the purchase, or null if the list is empty. Callers treat null
	 * and empty alike through TextUtils.isEmpty.
	 */
	private String getProductId(Purchase purchase) {
		List<String> products = purchase.getProducts();
		Log.d(TAG, "getProductId - " + products.toString());
		String productId = !products.isEmpty() ? products.get(0) : null;
		return productId;
	}

	/**
	 * Fires the stored purchase callback at most once, then clears both pending fields. Later
	 * updates for the same purchase therefore fall through to onPurchasesUpdated's restore branch.
	 * When no purchase is pending it does nothing.
	 */
	private void callPurchaseResultCallback(int code, Object value) {
		if (!TextUtils.isEmpty(onPurchaseResultCallback)) {
			callJSCallback(onPurchaseResultCallback, code, value);
			onPurchaseResultCallback = "";
			purchaseProductId = "";
		}
	}

	/**
	 * Fails at once if the client is not ready or the product was never loaded. Otherwise it
	 * stores the callback and launches the flow. The final outcome normally arrives in
	 * onPurchasesUpdated, not here.
	 */
	public void purchase(JSONObject params, final String callbackName) throws JSONException {
		if (client == null || !client.isReady()) {
			Log.e(TAG, "client is null or not ready");
			callJSCallback(callbackName, CODE_FAILED);
		} else {
			String productId = params.getString("productId");
			ProductDetails product = productDetailsMap.get(productId);
			if (product == null) {
				Log.e(TAG, "cant find product details:" + productId);
				callJSCallback(callbackName, CODE_FAILED);
			} else {
				//Сохраняем данные для выполнения callback-а
				//Он выполнится при вызове onPurchasesUpdated
				purchaseProductId = productId;
				// Set before the flow is launched, because onPurchasesUpdated can run as soon as
				// the flow ends. A second call before the first resolves replaces both values.
				onPurchaseResultCallback = callbackName;
				BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
					.setProductDetails(product);
				// Subscriptions need an offer token. The first offer is used, or an empty string
				// if the product has none.
				if (isSubscription(productId)) {
					builder.setOfferToken(getFirstOfferToken(product));
				}
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(new ArrayList<>(Arrays.asList(builder.build())))
					.build();

				// The returned code only says whether the flow could start. The user's choice is
				// delivered to onPurchasesUpdated.
				BillingResult result = client.launchBillingFlow(activity, billingFlowParams);
				Log.d(TAG, "launchBillingFlow result code:" + result.getResponseCode() + "; message=" + result.getDebugMessage());
				// For example, if a one-time product is already owned, the page first gets
				// requestRestore, then the check below sends CODE_FAILED to the purchase callback.
				// If a subscription is already owned, unacknowledged subscriptions are
				// acknowledged first.
				if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
					if (isSubscription(productId)) {
						consumeSubscriptions();
					} else {
						//Товар уже куплен - запрашиваем восстановление
						onNativeEvent("WebViewPayments.requestRestore");
					}
				}
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					Log.d(TAG, "purchase error - " + getDescriptionOfError(result));
					callPurchaseResultCallback(CODE_FAILED, null);
				}
			}
		}
	}

	/**
	 * Returns without any callback when the client is not ready, a purchase is pending or a
	 * consume is in flight. In those cases the page hears nothing.
	 */
	public synchronized void restore(final String callbackName) throws JSONException {
		Log.d(TAG, "restore start");

		if (client == null || !client.isReady()) {
			Log.d(TAG, "restore error - client is null or not ready");
			return;
		}

		//Не восстанавливаем покупки во время покупки и после ее во время потребления
		if (!TextUtils.isEmpty(purchaseProductId)) {
			Log.d(TAG, "restore error - purchasing now");
			return;
		}
		if (!consumePurchaseProcessing.isEmpty()) {
			Log.d(TAG, "restore error - consume now");
			return;
		}

		// Only INAPP purchases are queried. Subscriptions are never restored here.
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
		client.queryPurchasesAsync(params, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				// On a query error no callback is sent. The same is true when the loop finds no
				// matching purchase.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					Log.d(TAG, "restore error - get purchases list error " + getDescriptionOfError(billingResult));
				} else {
					Log.d(TAG, "restore purchases list length - " + list.size());
					//в callback передаем первую купленную, но еще не потребленную, потребляемую покупку
					for (Purchase purchase : list) {
						if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
							Log.d(TAG, "restore " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
							continue;
						}

						String productId = getProductId(purchase);
						if (TextUtils.isEmpty(productId)) {
							continue;
						}

						// Both maps are keyed by orderId. A purchase being consumed, or one this
						// session already consumed, is skipped so it is not handed out twice.
						boolean trackedByConsume = consumePurchaseProcessing.containsKey(purchase.getOrderId());
						boolean consumed = consumedPurchases.containsKey(purchase.getOrderId());
						// isConsumable reads the cache, so only products loaded earlier can be
						// restored. Exactly one purchase is returned, the first that qualifies in
						// the service's order.
						if (isConsumable(productId) && !trackedByConsume && !consumed && !TextUtils.isEmpty(purchase.getPurchaseToken())) {
							JSONObject purchaseJson = convertPurchaseToJson(purchase);
							Log.d(TAG, "restore result - '" + purchaseJson + "'");
							callJSCallback(callbackName, CODE_SUCCEED, Utils.jsonOf("purchase", purchaseJson));
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * False for ids that were never loaded, as well as for subscriptions.
	 */
	private boolean isConsumable(String productId) {
		ProductDetails product = productDetailsMap.get(productId);
		return product != null && BillingClient.ProductType.INAPP.equals(product.getProductType());
	}

	/**
	 * False for ids that were never loaded. purchase and consumePurchase then treat the product as
	 * one-time.
	 */
	private boolean isSubscription(String productId) {
		ProductDetails product = productDetailsMap.get(productId);
		return product != null && BillingClient.ProductType.SUBS.equals(product.getProductType());
	}

	/**
	 * Text for log messages only. OK maps to an empty string, and unknown codes map to "error code
	 * N".
	 */
	private String getDescriptionOfError(final BillingResult result) {
		switch (result.getResponseCode()) {
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				return "feature not support";
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				return "item already owned";
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				return "item not owned";
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				return "item unavailable";
			case BillingClient.BillingResponseCode.USER_CANCELED:
				return "user canceled";
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				return "billing unavailable";
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				return "service disconnected";
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				return "service timeout";
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				return "service unavailable";
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				return "developer error";
			case BillingClient.BillingResponseCode.OK:
				return "";
			default:
				return "error code " + result.getResponseCode();
		}
	}

	/**
	 * Checks are made in this order: user cancelled, then other errors, then a null list. After
	 * that it looks for a PURCHASED item of the pending product, then any other state of that
	 * product, reported as CODE_PENDING. If no purchase is pending, any paid one-time product that
	 * was loaded earlier triggers requestRestore.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		int responseCode = billingResult.getResponseCode();
		Log.d(TAG, "onPurchasesUpdated:" + responseCode + "; message=" + billingResult.getDebugMessage());
		// Logging only. The list may be null, for instance on some error codes, so it is checked
		// before iterating.
		if (list != null) {
			for (Purchase purchase : list) {
				Log.d(TAG, "onPurchasesUpdated purchase - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
			}
		}

		if (BillingClient.BillingResponseCode.USER_CANCELED == responseCode) {
			Log.d(TAG, "User canceled the purchase");
			callPurchaseResultCallback(CODE_CANCELLED, null);
		} else if (responseCode != BillingClient.BillingResponseCode.OK) {
			Log.d(TAG, "onPurchasesUpdated error - " + getDescriptionOfError(billingResult));
			callPurchaseResultCallback(CODE_FAILED, null);
		} else if (list == null) {
			Log.d(TAG, "onPurchasesUpdated null purchases");
			callPurchaseResultCallback(CODE_FAILED, null);
		} else {
			//В списке находим покупку пришедшую клиенту
			for (Purchase purchase : list) {
				Log.d(TAG, "onPurchasesUpdated - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
				if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() &&
					purchase.getProducts().contains(purchaseProductId)) {
					JSONObject json = convertPurchaseToJson(purchase);
					callPurchaseResultCallback(CODE_SUCCEED, Utils.jsonOf("product", json));
					Log.d(TAG, "onPurchasesUpdated Success " + json);
					return;
				}
			}
			for (Purchase purchase : list) {
				if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState() &&
					purchase.getProducts().contains(purchaseProductId)) {
					Log.d(TAG, "onPurchasesUpdated pending - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
					JSONObject json = convertPurchaseToJson(purchase);
					callPurchaseResultCallback(CODE_PENDING, Utils.jsonOf("product", json));
					return;
				}
			}

			//Покупка пришла не из текущего purchase: если есть оплаченная потребляемая, запрашиваем восстановление
			if (TextUtils.isEmpty(purchaseProductId)) {
				for (Purchase purchase : list) {
					if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() &&
						isConsumable(getProductId(purchase))) {
						Log.d(TAG, "found purchased - " + purchase.getOrderId() + ", start restore");
						onNativeEvent("WebViewPayments.requestRestore");
						break;
					}
				}
			}
		}
	}

	/**
	 * Starts from the product's JSON when it is cached, otherwise from an empty object. It then
	 * adds orderId, purchaseState and the parsed original receipt. If a put or the parse fails,
	 * the object built so far is still returned.
	 */
	private JSONObject convertPurchaseToJson(Purchase purchase) {
		String productId = getProductId(purchase);
		ProductDetails product = productDetailsMap.get(productId);
		JSONObject json = product != null ? convertProductDetailsToJson(product) : new JSONObject();
		try {
			json.put("orderId", purchase.getOrderId());
			json.put("purchaseState", purchase.getPurchaseState());
			json.put("receipt", new JSONObject(purchase.getOriginalJson()));
		} catch (JSONException e) {
			Log.e(TAG, "convertPurchaseToJson " + purchase.getOrderId() + " error", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return json;
	}

	/**
	 * Builds title, description, productId and price fields. One-time offer prices are written
	 * first. If a subscription pricing phase exists, its values overwrite the same three price
	 * keys. Micros are the price times one million, so 1.99 becomes 1990000.
	 */
	private JSONObject convertProductDetailsToJson(ProductDetails productDetails) {
		JSONObject json = new JSONObject();

		try {
			json.put("title", productDetails.getTitle());
			json.put("description", productDetails.getDescription());
			json.put("productId", productDetails.getProductId());

			ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseDetails = productDetails.getOneTimePurchaseOfferDetails();
			if (oneTimePurchaseDetails != null) {
				json.put("price", oneTimePurchaseDetails.getFormattedPrice());
				json.put("price_amount_micros", oneTimePurchaseDetails.getPriceAmountMicros());
				json.put("price_currency_code", oneTimePurchaseDetails.getPriceCurrencyCode());
			}

			ProductDetails.PricingPhase pricingPhase = getLastPricingPhase(productDetails);
			if (pricingPhase != null) {
				json.put("price", pricingPhase.getFormattedPrice());
				json.put("price_amount_micros", pricingPhase.getPriceAmountMicros());
				json.put("price_currency_code", pricingPhase.getPriceCurrencyCode());
			}
		} catch (JSONException e) {
			Log.e(TAG, "convertProductDetailsToJson " + productDetails.getName() + " error", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return json;
	}

	/**
	 * Takes the last phase of the last subscription offer. For example, offers [A,B] where B has
	 * phases [P1,P2] yield P2. It returns null for one-time products or empty lists.
	 */
	private ProductDetails.PricingPhase getLastPricingPhase(ProductDetails productDetails) {
		List<ProductDetails.SubscriptionOfferDetails> list = productDetails != null ? productDetails.getSubscriptionOfferDetails() : null;
		ProductDetails.SubscriptionOfferDetails details = list != null && !list.isEmpty() ? list.get(list.size() - 1) : null;
		List<ProductDetails.PricingPhase> phases = details != null ? details.getPricingPhases().getPricingPhaseList() : null;
		return phases != null && !phases.isEmpty() ? phases.get(phases.size() - 1) : null;
	}

	/**
	 * Pairs with purchase, which passes this token to the billing flow for subscriptions.
	 */
	private String getFirstOfferToken(ProductDetails productDetails) {
		List<ProductDetails.SubscriptionOfferDetails> list = productDetails != null ? productDetails.getSubscriptionOfferDetails() : null;
		String offerToken = list != null && !list.isEmpty() ? list.get(0).getOfferToken() : "";
		return offerToken;
	}

	/**
	 * The lock only covers issuing the query; the response runs later on the client's callback.
	 * Each PURCHASED and unacknowledged subscription is passed to consumePurchase(Purchase), whose
	 * own guards skip repeats already in flight.
	 */
	private synchronized void consumeSubscriptions() {
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
		client.queryPurchasesAsync(params, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
					Log.d(TAG, "consumeSubscriptions error - " + getDescriptionOfError(billingResult));
				} else {
					Log.d(TAG, "consumeSubscriptions " + list.size());
					for (Purchase purchase : list) {
						if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
							consumePurchase(purchase);
						}
					}
				}
			}
		});
	}

	/**
	 * Called by the page after it has handled a purchase, with no callback in reply. orderId is
	 * required, so getString throws if it is missing. productId may be absent and becomes an empty
	 * string. A loaded subscription id acknowledges all unacknowledged subscriptions instead of
	 * the given order.
	 */
	public void consumePurchase(final JSONObject params) throws JSONException {
		String orderId = params.getString("orderId");
		String productId = params.optString("productId");
		Log.d(TAG, "consumePurchase - " + orderId + " - " + productId);

		if (isSubscription(productId)) {
			consumeSubscriptions();
			return;
		}

		QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
		// Only INAPP purchases are searched. Each one whose orderId equals the requested id is
		// consumed or acknowledged.
		client.queryPurchasesAsync(queryParams, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					Log.d(TAG, "consumePurchase - get purchases list error " + getDescriptionOfError(billingResult));
				} else {
					Log.d(TAG, "consumePurchase purchases list length - " + list.size());
					for (Purchase purchase : list) {
						if (TextUtils.equals(purchase.getOrderId(), orderId)) {
							consumePurchase(purchase);
						}
					}
				}
			}
		});
	}

	/**
	 * Skips purchases with no product, no token, a non-purchased state or an order already in
	 * consumePurchaseProcessing. Loaded one-time products are consumed. Everything else, including
	 * products that were never loaded, is acknowledged if it is not already acknowledged.
	 */
	private synchronized void consumePurchase(Purchase purchase) {
		String productId = getProductId(purchase);
		String token = purchase.getPurchaseToken();
		String orderId = purchase.getOrderId();
		if (TextUtils.isEmpty(productId) ||
			TextUtils.isEmpty(token) ||
			consumePurchaseProcessing.containsKey(orderId) ||
			purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return;
		}

		if (isConsumable(productId)) {
			// Marked before the async call, so a second request for the same order is skipped and
			// restore stays idle until the response.
			consumePurchaseProcessing.put(orderId, true);

			Log.d(TAG, "consumePurchase to consume product " + orderId);
			ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
			this.client.consumeAsync(consumeParams, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
					// Removed on every result, so a failed consume can be tried again. Only
					// success is recorded in consumedPurchases, which restore checks.
					consumePurchaseProcessing.remove(orderId);
					Log.d(TAG, "consume product " + orderId + " response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						consumedPurchases.put(orderId, true);
					}
				}
			});
		} else {
			Log.d(TAG, "consumePurchase state - " + purchase.getPurchaseState() + " isAcknowledged - " + purchase.isAcknowledged());
			if (!purchase.isAcknowledged()) {
				// The order is tracked while acknowledging. The guard above keeps it from being
				// sent twice.
				consumePurchaseProcessing.put(orderId, true);

				Log.d(TAG, "to consume subscription " + orderId);
				AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();
				this.client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						// The entry is set to false rather than removed. The key therefore stays,
						// and the guard above never acknowledges this order again in this session.
						consumePurchaseProcessing.put(orderId, false);

						Log.d(TAG, "consume subscription response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
					}
				});
			}
		}
	}
}
