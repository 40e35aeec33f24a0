/*
 * Runs a coin payment against a per-user consume endpoint. A constructor builds the request body,
 * create POSTs it and keeps the parsed reply in mResponseData, and commit POSTs a commit for that
 * stored consume_id. request chains these steps behind a progress dialog and then opens a
 * PaymentDialog, while the package-private getters expose the stored reply. getStatus and verify
 * are static lookups that GET one consume record and map its status to listener calls. commit must
 * follow a successful create; until then it reports ERROR_CODE_NOT_READY.
 */
package net.talveren.asdk.api.wallet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.wallet.Deposit;
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpStatus;

public final class Payment {
    private static final String TAG = Payment.class.getSimpleName();
    /**
     * Shared by every instance and changed only through setDebug; when false, debug() logs
     * nothing.
     */
    private static boolean debug = false;
    public static final int DONE = 8;
    public static final int ABORTED = 9;
    /**
     * Error codes passed as the int argument of the onFailure callbacks: GENERAL for transport or
     * JSON failures, NOT_READY for commit before create, INSUFFICIENT_COIN when the total exceeds
     * the balance, INVALID_STATUS for an unexpected entry status.
     */
    public static final int ERROR_CODE_GENERAL = 0;
    public static final int ERROR_CODE_NOT_READY = 1;
    public static final int ERROR_CODE_INSUFFICIENT_COIN = 2;
    public static final int ERROR_CODE_INVALID_STATUS = 3;
    public static final int OPENED = 7;
    public static final int CANCELLED = 10;
    /**
     * Values of ResponseEntry.status: these two are the only ones treated as completed or
     * cancelled, and any other value counts as an invalid status.
     */
    private static final int STATUS_SUCCESS = 2;
    private static final int STATUS_CANCEL = 3;
    /**
     * Set once by a constructor and serialized by Gson as the body of create; the subclass chosen
     * decides whether it carries payment_items or shop_items.
     */
    private ConsumeRequest mRequestData;
    /**
     * Null until create parses a reply; commit and the getters all read from it.
     */
    Response mResponseData;
    IPerformanceManager mManager = Injector
    .getInstance(IPerformanceManager.class);
    private Handler mHandler;
    /**
     * Read only when a CommitRequest is built, so setCallbackUrl must run before the commit to
     * appear in its body.
     */
    private String mCallbackUrl;
    /**
     * Kept so dismiss can close whichever dialog is open; both are reset to null there.
     */
    PaymentDialog mPaymentDialog;
    private AlertDialog mAlertDialog;

    @Deprecated
    public static interface PaymentListener {
        void onSuccess(int statusCode, HeaderIterator headers, String response);
        void onFailure(int statusCode, HeaderIterator headers, String response,
                String error);
        void onCancel(int statusCode, HeaderIterator headers, String response);
    }

    public static interface StatusListener {
        void onSuccess(String consumeId,PaymentItem[] paymentItems);

        void onFailure(String consumeId,PaymentItem[] paymentItems,int error);
    }
    public static interface CreateListener {
        void onSuccess(String consumeId,PaymentItem[] paymentItems,long balance, String settlementUrl);

        void onFailure(String consumeId,PaymentItem[] paymentItems,int error);
    }

    public static interface CommitListener {
        void onSuccess(String consumeId,PaymentItem[] paymentItems);

        void onFailure(String consumeId,PaymentItem[] paymentItems,int error);

        void onCancel(String consumeId,PaymentItem[] paymentItems);
    }

    public static interface RequestListener {
        void onSuccess(String consumeId,PaymentItem[] paymentItems);

        void onFailure(String consumeId,PaymentItem[] paymentItems,int error);

        void onCancel(String consumeId,PaymentItem[] paymentItems);
    }

    public static interface VerifyListener {
        void onSuccess(int statusCode, HeaderIterator headers, String response);

        void onFailure(int statusCode, HeaderIterator headers, String response,
                String error);

        void onCancel(int statusCode, HeaderIterator headers, String response);
    }

    class ResponseEntry {
        public String consume_id;

        public PaymentItem[] payment_items;

        public User user;

        public String settlement_url;

        public String orderd_time;

        public int status;

        /**
         * Requires user to be non-null. The total is cast to long, dropping any fraction: items
         * 100.0×2 and 50.5×1 give 250.5, cast to 250, so a balance of 250 counts as enough.
         */
        public boolean isEnoughCoins() {
            return (long) Payment.getTotalAmmount(payment_items) <= user.balance;
        }
    }

    /**
     * Gson maps the top-level JSON object's "entry" key onto this field; field names must match
     * the server's keys exactly.
     */
    class Response {
        ResponseEntry entry;
    }

    class User {

        public int user_status;

        public String iab_app_id;
        /**
         * Values of user_status; only UNDER_AGE and NO_BIRTHDAY make createAlertDialog show a
         * warning before commit.
         */
        public static final int STATUS_VALID = 0;
        public static final int STATUS_UNDER_AGE = 1;
        public static final int STATUS_NO_BIRTHDAY = 2;
        public long balance;
        public String payment_status;
    }

    private class ConsumeRequest {
        /**
         * メンバ変数は Gson でリクエストを作成するのに使用します
         */
        private String platform = "android";

        /**
         * Gson writes platform and consume_type with these fixed values into every create body,
         * next to the subclass's item field.
         */
        private String consume_type = "1st";
    }

    private class PaymentItemRequest extends ConsumeRequest {
        /**
         * The caller's list is stored by reference and serialized as payment_items when create
         * runs.
         */
        private List<PaymentItem> payment_items;

        public PaymentItemRequest(List<PaymentItem> items) {
            payment_items = items;
        }
    }

    private class ShopItemRequest extends ConsumeRequest {
        private String [] shop_items;
        public ShopItemRequest(String[] shopIds) {
            shop_items=shopIds;
        }
    }

    private class CommitRequest {
        /**
         * メンバ変数は Gson でリクエストを作成するのに使用します
         */
        public String platform = "android";
        /**
         * Initialized from the outer Payment at construction time, so each commit picks up the
         * current callback URL.
         */
        public String callback_url = mCallbackUrl;
    }

    static void debug(String message) {
        if (debug) {
            GLog.d(TAG, message);
        }
    }

    /**
     * @param listener
     *            取得成功、失敗イベントを受信するListener
     */
    public static void getStatus(final String shopItemId,
            final StatusListener listener) {
        get(shopItemId, new GetListener() {

            @Override
            public void onSuccess(ResponseEntry entry) {
                if(listener != null)  {
                    // Only STATUS_SUCCESS reports success here; a cancelled record also becomes
                    // ERROR_CODE_INVALID_STATUS.
                    if(entry.status==STATUS_SUCCESS){
                        listener.onSuccess(entry.consume_id,entry.payment_items);
                    }else{
                        listener.onFailure(entry.consume_id,entry.payment_items,ERROR_CODE_INVALID_STATUS);
                    }
                }
            }

            @Override
            public void onFailure(String consumeId, int errorCode) {
                if(listener != null) {
                    // Items are null because no entry was parsed on this path.
                    listener.onFailure(consumeId,null,errorCode);
                }
            }

        });
    }

    /**
     * 決済が成功したか確認します
     *
     * @param paymentId
     *            create の戻り値
     * @param listener
     *            取得成功、失敗イベントを受信するListener
     */

    public static void verify(final String paymentId,
            final VerifyListener listener) {
        get(paymentId, new GetListener() {

            @Override
            public void onSuccess(ResponseEntry entry) {
                if(listener != null)  {
                    if(entry!=null){
                        if(entry.status==STATUS_SUCCESS){
                            // The status code mimics HTTP: 200 whenever a reply was parsed, and
                            // the response argument carries the consume_id rather than a body.
                            listener.onSuccess(200,null,entry.consume_id);
                            return;
                        }else if(entry.status==STATUS_CANCEL){
                            listener.onCancel(200,null, entry.consume_id);
                            return;
                        }
                    }
                    // Reached for a null entry or any status other than success or cancel, still
                    // with code 200.
                    listener.onFailure(200,null, entry != null ? entry.consume_id : null, "the transaction is invalid status");
                }
            }

            @Override
            public void onFailure(String consumeId, int errorCode) {
                if(listener != null) {
                    // A failed request or unparsable reply reports 400 with a fixed message.
                    listener.onFailure(400,null,consumeId,"verify request failed");
                }
            }

        });
    }

    private static String getConsumeUrl(String userId, String itemId) {
        // For user "me" and item "abc" this yields the endpoint followed by
        // payment/user/me/app/consume/abc?platform=android; a null or empty itemId gives
        // .../consume/:create instead.
        StringBuilder url = new StringBuilder(
                Url.getGreeSecureApiEndpointWithAction("payment/user/"))
                .append(userId).append("/app/consume/");
        if (!TextUtils.isEmpty(itemId)) {
            url.append(itemId).append("?platform=android");
        } else {
            url.append(":create");
        }
        return url.toString();
    }

    interface GetListener {
        void onSuccess(ResponseEntry entry);

        void onFailure(String consumeId, int errorCode);
    }

    private static void get(final String consumeId, final GetListener listener) {
        // The path uses the authorized user's OAuth id, whereas create and commit use "me".
        IAuthorizer auth = Injector.getInstance(IAuthorizer.class);
        String url = getConsumeUrl(auth.getOAuthUserId(),
                consumeId);
        debug(url);
        final IPerformanceManager manager = Injector
                .getInstance(IPerformanceManager.class);
        final PerformanceData data = manager
                .createData(PerformanceIndexMap.PerformanceFlowIndex.OS, 66);

        // Start, end and error marks bracket the request; the data is flushed on either outcome.
        manager.recordData(data, "url_load_start");
        new JsonClient().oauth2(url, "GET", null, false,
                new OnResponseCallback<String>() {

            @Override
            public void onSuccess(int statusCode,
                    HeaderIterator headers, String response) {
                debug("Received : " + response);
                manager.recordData(data, "url_load_end");
                // Flushed before parsing, so the timing covers only the network load.
                manager.flushData(data);
                try {
                    Gson gson = Injector.getInstance(Gson.class);
                    // entry is null if the JSON has no "entry" key; it is passed to the listener
                    // unchanged.
                    ResponseEntry res = gson
                    .fromJson(
                            response,
                            Response.class).entry;
                    if(listener!=null){
                        // This call sits inside the try, so an exception thrown by
                        // listener.onSuccess is caught below and turns into an onFailure call.
                        listener.onSuccess(res);
                    }
                    } catch (Exception e) {
                        if(listener != null) {
                            listener.onFailure(consumeId,ERROR_CODE_GENERAL);
                        }
                    }
                }

    @Override
    public void onFailure(int responseCode,
            HeaderIterator responseHeaders, String response) {
        debug("ResponseCode:" + responseCode + " Response:"
                + response);
        // Error path records its own mark and flushes, so each request flushes its data once.
        manager.recordData(data, "url_laod_error");
        manager.flushData(data);
        if(listener != null)  {
            listener.onFailure(consumeId,ERROR_CODE_GENERAL);
        }
    }
                });
    }

    /**
     * 決済の作成します(サーバーにリクエストを発行します)
     *
     * @param context
     *            this variable
     *
     * @param listener
     *            リクエストの返信が帰って来た時に呼び出される Listener
     */

    public void create(final Context context, final CreateListener listener) {
        // create's timing uses its own flow index, separate from get's.
        final PerformanceData data = mManager
        .createData(PerformanceIndexMap.PerformanceFlowIndex.OS,72);
        mManager.recordData(data, "url_load_start");
        Gson gson = Injector.getInstance(Gson.class);
        // The body is the serialized mRequestData, so a constructor must have set it.
        String paymentBody = gson.toJson(mRequestData);
        // "me" with a null item selects the :create URL.
        String url = getConsumeUrl("me", null);
        debug(url);
        new JsonClient().oauth(url, "POST", null, paymentBody, false,
                new OnResponseCallback<String>() {

            @Override
            public void onSuccess(int statusCode,
                    HeaderIterator headers, String response) {
                debug("Received : " + response);
                mManager.recordData(data, "url_load_end");
                mManager.flushData(data);
                try {
                    Gson gson = Injector.getInstance(Gson.class);
                    // Stored before the coin check, so the getters reflect this reply even when
                    // the balance is too low.
                    mResponseData = gson
                    .fromJson(
                            response,
                            Response.class);
                    ResponseEntry res = mResponseData.entry;
                    // A missing user or entry throws here and ends in the catch as
                    // ERROR_CODE_GENERAL.
                    if (res.isEnoughCoins()) {
                        if (listener != null) {
                            listener.onSuccess(res.consume_id,
                                    res.payment_items, res.user.balance,
                                    res.settlement_url);
                        }
                    } else {
                        // The deposit popup receives the full order total as a long, not the
                        // shortfall: a 360-coin order with a 100-coin balance passes 360.
                        Deposit.launchDepositPopup(context,res.user.iab_app_id,(long) getTotalAmmount(res.payment_items));
                        if(listener != null ) {
                            listener.onFailure(res.consume_id,res.payment_items,ERROR_CODE_INSUFFICIENT_COIN);
                        }
                    }
                } catch (Exception e) {
                    if(listener != null) {
                        // Id and items are null because parsing may have failed before they were
                        // known.
                        listener.onFailure(null,null,ERROR_CODE_GENERAL);
                    }
                }
            }

            @Override
            public void onFailure(int responseCode,
                    HeaderIterator responseHeaders, String response) {
                debug("ResponseCode:" + responseCode + " Response:"
                        + response);
                mManager.recordData(data, "url_laod_error");
                mManager.flushData(data);
                if(listener != null) {
                    listener.onFailure(null,null,ERROR_CODE_GENERAL);
                }
            }
        });
    }

    void sendMessage(int event) {
        // Without a handler this does nothing; the message carries only the event code.
        if (mHandler != null) {
            Message msg = Message.obtain(mHandler, event, null);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * DeliverPointの表示 はCreateした時点で生成されているので，表示されまたユーザーが購入をおしたタイミングで呼び出す
     *
     * @param listener
     *            リクエストの返信が帰って来た時に呼び出される Listner
     */

    public void commit(Context context, CommitListener listener) {
        // Guards against commit before a successful create, including a reply that had no entry.
        if (mResponseData == null || mResponseData.entry == null) {
            if(listener != null) {
                listener.onFailure(null,null,ERROR_CODE_NOT_READY);
            }
            return;
        }

        ResponseEntry res = mResponseData.entry;
        // A dialog exists only for users flagged under-age or without a birthday; everyone else
        // commits at once.
        mAlertDialog = createAlertDialog(context, res, listener);
        if (mAlertDialog != null) {
            mAlertDialog.show();
        } else {
            commit(res, listener);
        }
    }

    private void commit(final ResponseEntry res, final CommitListener listener) {
        StringBuilder url = new StringBuilder(
                Url.getGreeSecureApiEndpointWithAction("payment/user/me/app/consume/"));
        // The commit URL is .../consume/<consume_id>/:commit for the id stored by create.
        url.append(res.consume_id).append("/:commit");

        Gson gson = Injector.getInstance(Gson.class);
        // A fresh CommitRequest is built here, reading mCallbackUrl as it is now.
        String paymentBody = gson.toJson(new CommitRequest());
        new JsonClient().oauth(url.toString(), "POST", null,
                paymentBody, false, new OnResponseCallback<String>() {

            @Override
            public void onSuccess(int statusCode,
                    HeaderIterator headers, String response) {
                debug("Received : " + response);
                try {
                    Gson gson = Injector.getInstance(Gson.class);
                    Response resp = gson
                    .fromJson(
                            response,
                            Response.class);
                    if(listener != null) {
                        // The status comes from the commit reply, but the listener always gets the
                        // consume_id and items from the create reply held in res.
                        int status = resp.entry.status;
                        if (status == STATUS_SUCCESS) {
                            listener.onSuccess(res.consume_id,
                                    res.payment_items);
                        } else if (status == STATUS_CANCEL) {
                            listener.onCancel(res.consume_id, res.payment_items);
                        } else {
                            // Any status besides success or cancel, such as a still-pending one,
                            // becomes ERROR_CODE_INVALID_STATUS.
                            listener.onFailure(res.consume_id, res.payment_items,ERROR_CODE_INVALID_STATUS);
                        }
                    }
                } catch (Exception e) {
                    if(listener != null) {
                        // Reached when the reply cannot be parsed or has no entry.
                        listener.onFailure(res.consume_id,res.payment_items,ERROR_CODE_GENERAL);
                    }
                }
            }

            @Override
            public void onFailure(int responseCode,
                    HeaderIterator responseHeaders, String response) {
                debug("ResponseCode:" + responseCode + " Response:"
                        + response);
                if(listener != null) {
                    listener.onFailure(res.consume_id,res.payment_items,ERROR_CODE_GENERAL);
                }
            }
        });
    }

    private AlertDialog createAlertDialog(final Context context,
            final ResponseEntry res, final CommitListener listener) {
        AlertDialog dialog = null;
        // No user, or a status other than the two flagged ones, leaves dialog null, which tells
        // commit to proceed directly.
        if (res.user != null) {
            String title = null;
            switch (res.user.user_status) {
                case User.STATUS_UNDER_AGE:
                    title = context
                    .getString(RR
                            .string("gree_payment_alert_title_under_age"));
                    break;
                case User.STATUS_NO_BIRTHDAY:
                    title = context
                    .getString(RR
                            .string("gree_payment_alert_title_no_birthday"));
                    break;
                default:
                    return dialog;
            }

            // The positive button runs the real commit; the negative one reports onCancel without
            // contacting the server.
            dialog = new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(title)
            .setView(createTextView(context, res.user.user_status))
            .setPositiveButton(RR.string("gree_button_purchase"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            commit(res, listener);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            if(listener != null) {
                                listener.onCancel(res.consume_id,res.payment_items);
                            }
                        }
                    })
                    .setCancelable(false).create();
        }
        return dialog;
    }

    private TextView createTextView(Context context, int userStatus) {
        TextView textView = new TextView(context);
        // LinkMovementMethod makes links in the HTML message clickable, such as the minors
        // information URL.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(createHtml(context, userStatus));
        return textView;
    }

    private Spanned createHtml(Context context, int userStatus) {
        StringBuilder sb = new StringBuilder("<html><body>");
        if (userStatus == User.STATUS_UNDER_AGE) {
            // The under-age message is a format string whose placeholder receives the minors
            // information URL.
            sb.append(String
                    .format(context
                            .getString(RR
                                    .string("gree_payment_alert_message_under_age")),
                                    Url.getInformationForMinorsUrl()));
        } else if (userStatus == User.STATUS_NO_BIRTHDAY) {
            sb.append(context
                    .getString(RR
                            .string("gree_payment_alert_message_no_birthday")));
        }
        sb.append("</body></html>");

        // Html.fromHtml turns the markup into styled text with clickable spans for the TextView.
        return Html.fromHtml(sb.toString());
    }

    public static void setDebug(boolean mode){
        // Static, so it switches logging for every Payment at once.
        debug=mode;
    }
    @Deprecated
    public Payment(String shopId, List<PaymentItem> items) {
        // shopId is ignored; behaviour matches the list constructor.
        this(items);
    }

    public Payment(String[] shopItemIds){
        mRequestData = new ShopItemRequest(shopItemIds);
    }
    /**
     *
     * @param items 購入アイテム
     */
    public Payment(List<PaymentItem> items) {
        // A non-null list must have at least one item, since only the first is checked. Null, or a
        // first item without a shop item id, sends the items as payment_items; otherwise every
        // item's shop id goes into shop_items, e.g. ids "a" and "b" give ["a","b"].
        if(items==null||items.get(0).getShopItemId()==null){
            mRequestData = new PaymentItemRequest(items);
        }else{
            final int length=items.size();
            String [] shopIds=new String[length];
            for(int i=0;i<length;i++){
                shopIds[i] = items.get(i).getShopItemId();
            }
            mRequestData = new ShopItemRequest(shopIds);
        }
    }

    public static double getTotalAmmount(PaymentItem[] paymentItems){
        // Sums unitPrice × quantity in double: items 120.0×3 and 15.5×2 give 391.0; a null array
        // gives 0.
        double amount=0;
        if(paymentItems!=null){
            for(PaymentItem item:paymentItems){
                double unitPrice=item.getUnitPrice();
                int quantity = item.getQuantity();
                amount+=unitPrice*quantity;
            }
        }
        return amount;
    }

    /**
     * Returns this so setters can be chained after construction.
     */
    public Payment setHandler(Handler handler) {
        mHandler = handler;
        return this;
    }

    public Payment setCallbackUrl(String url) {
        mCallbackUrl = url;
        return this;
    }

    /**
     * GREEでPaymentを動作させるメソッドです <br>
     * コインが足りる場合は正規の決済フローを担い，コインが足りない場合はShopを表示し購入を求めます <br>
     * @deprecated PaymentListener -> RequestListenerへ
     *@param context
     *            this variable
     * @param listener
     *            リクエストの返信が帰って来た時に呼び出される Listener
     */
    @Deprecated
    public void request(Context context, final PaymentListener listener) {
        // Adapts the RequestListener callbacks to the older PaymentListener signature with
        // HTTP-style codes.
        request(context, new RequestListener() {

            @Override
            public void onSuccess(String consumeId, PaymentItem[] paymentItems) {
                if (listener != null) {
                    listener.onSuccess(HttpStatus.SC_OK, null, consumeId);
                }
            }

            @Override
            public void onFailure(String consumeId, PaymentItem[] paymentItems,
                    int error) {
                if (listener != null) {
                    String message = "The payment request failed";
                    int statusCode = HttpStatus.SC_OK;
                    // Insufficient coins and invalid status keep code 200 with their own messages;
                    // any other error, including NOT_READY, reports 400 with the general message.
                    switch (error) {
                    case ERROR_CODE_INSUFFICIENT_COIN:
                        message = "This user does not have enough coins.";
                        break;
                    case ERROR_CODE_INVALID_STATUS:
                        message = "The transaction status is illegal";
                        break;
                    default:
                        message = "The payment request failed";
                        statusCode = HttpStatus.SC_BAD_REQUEST;
                        break;
                    }
                    listener.onFailure(statusCode, null, consumeId, message);
                }
            }

            @Override
            public void onCancel(String consumeId, PaymentItem[] paymentItems) {
                if (listener != null) {
                    // A cancel reports status code 0.
                    listener.onCancel(0, null, consumeId);
                }
            }
        });
    }

    /**
     *
     * @param context
     *            this variable
     * @param listener
     *            リクエストの返信が帰って来た時に呼び出される Listener
     */
    public void request(final Context context, final RequestListener listener) {
        // The progress dialog is shown before create and dismissed in both of create's callbacks.
        final ProgressDialog loading = new ProgressDialog(context);
        loading.init(null, null, true);
        loading.show();
        create(context, new CreateListener() {

            @Override
            public void onSuccess(String consumeId, PaymentItem[] paymentItems,
                    long coins, String settlementUrl) {
                loading.dismiss();
                // Kept in mPaymentDialog so dismiss can close it later; this Payment and the
                // listener are handed to the dialog.
                mPaymentDialog = new PaymentDialog(context,
                        Payment.this,listener);
                mPaymentDialog.show();
            }

            @Override
            public void onFailure(String consumeId, PaymentItem[] paymentItems,
                    int error) {
                loading.dismiss();
                if (listener != null) {
                    listener.onFailure(consumeId, paymentItems, error);
                }
            }
        });
    }

    /**
     * These getters return 0 or null until create has stored a reply with an entry.
     */
    long getBalance() {
        return mResponseData != null && mResponseData.entry != null
        && mResponseData.entry.user != null ? mResponseData.entry.user.balance
                : 0L;
    }

    PaymentItem[] getPaymentItems() {
        return mResponseData != null && mResponseData.entry != null ? mResponseData.entry.payment_items
                : null;
    }

    String getPaymentId() {
        return mResponseData != null && mResponseData.entry != null ? mResponseData.entry.consume_id
                : null;
    }

    String getSettlementUrl() {
        return mResponseData != null && mResponseData.entry != null ? mResponseData.entry.settlement_url
                : null;
    }

    /**
     * Each reference is nulled after dismissal, so repeated calls do nothing.
     */
    void dismiss() {
        if (mPaymentDialog != null) {
            mPaymentDialog.dismiss();
            mPaymentDialog = null;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }
}
