/*
 * Shows a non-cancelable confirmation dialog that summarises a payment: its items, total, balance
 * and an optional settlement link. The user's choice becomes either a commit or a cancellation.
 * Pressing purchase shows a progress spinner and calls commit on the payment. Each commit outcome
 * dismisses the spinner, forwards to the listener if one was given, then reports through
 * notifyEvent. Every state change (open, cancel, abort, done) goes through notifyEvent, which
 * messages the payment and dispatches a task event carrying the dialog and a shared parameter map.
 */
package net.talveren.asdk.api.wallet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.ui.ProgressDialog;

final class PaymentDialog {
	private Dialog mDialog;
	Payment.RequestListener mListener;
	Payment mPayment;
	/**
	 * Reused across all events; only the "results" key is written, so each dispatch carries the
	 * latest message value.
	 */
	private Map<String, Object> mParams = new TreeMap<String, Object>();
	private TaskEventDispatcher mTaskEventDispatcher;
	
	public PaymentDialog(Context context, Payment payment,
			Payment.RequestListener listener) {
		mPayment = payment;
		mListener = listener;

		mTaskEventDispatcher = Injector
				.getInstance(TaskEventDispatcher.class);

		initDialog(context);
	}

	/**
	 * Builds the dialog body as HTML from the payment: a three-line block per item, then total,
	 * balance and, when present, a link; with no payment the body is an empty page.
	 */
	private Spanned createHtml(Context context) {
		StringBuilder html = new StringBuilder();
		html.append("<html><body>");
		html.append("<br>");

		if (mPayment != null) {
			String unit = context.getString(RR.string("gree_payment_unit"));
			PaymentItem[] items = mPayment.getPaymentItems();
			if (items != null) {
				String price = context.getString(RR.string("gree_payment_price"));
				String quantity = context
						.getString(RR.string("gree_payment_quantity"));
				for (PaymentItem item : items) {
					html.append(item.getItemName()).append("<br>");
					// The cast truncates the price, so a unit price of 99.9 is shown as 99.
					html.append(price).append((int) item.getUnitPrice())
							.append(unit).append("<br>");
					html.append(quantity).append(item.getQuantity()).append("<br>");
				}
			}
			html.append("<br>")
					.append(context.getString(RR.string("gree_payment_total")))
					.append((int) Payment.getTotalAmmount(items)).append(unit)
					.append("<br>").append(context.getString(RR.string("gree_payment_balance")))
					.append(mPayment.getBalance()).append(unit).append("<br>");
			String url = mPayment.getSettlementUrl();
			if (!TextUtils.isEmpty(url)) {
				html.append("<br>").append("<a href=\"").append(url).append("\">")
						.append(context.getString(RR.string("gree_payment_link"))).append("</a>");
			}
		}

		html.append("</body></html>");

		// Html.fromHtml turns the markup into styled text, so the anchor becomes a clickable span.
		return Html.fromHtml(html.toString());
	}

	private TextView createTextView(Context context) {
		TextView tv = new TextView(context);
		// Without LinkMovementMethod the settlement link would render but not respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(createHtml(context));

		return tv;
	}

	private void initDialog(final Context context) {
		// The dialog is not cancelable, so back presses and outside taps do not close it; the user
		// must press one of the two buttons, and each button reports an event.
		mDialog = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(RR.string("gree_dialog_title_payment"))
				.setView(createTextView(context))
				.setPositiveButton(RR.string("gree_button_purchase"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								final ProgressDialog progressDialog = new ProgressDialog(
										context);
								progressDialog.init(null, null, true);
								progressDialog.show();
								// Commit runs with the spinner already visible; whichever callback
								// fires closes the spinner first, so it does not outlive the
								// request.
								mPayment.commit(context,
										new Payment.CommitListener() {

											@Override
											public void onCancel(
													String paymentId,
													PaymentItem[] items) {
												progressDialog.dismiss();
												if (mListener != null) {
													mListener.onCancel(
															paymentId, items);
												}
												// Cancellation uses push type 3, the same as
												// pressing the negative button.
												notifyEvent(Payment.CANCELLED, 3);
											}

											@Override
											public void onFailure(
													String paymentId,
													PaymentItem[] items,
													int responseCode) {
												progressDialog.dismiss();
												if (mListener != null) {
													mListener.onFailure(
															paymentId, items,
															responseCode);
												}
												notifyEvent(Payment.ABORTED, 2);
											}

											@Override
											public void onSuccess(
													String paymentId,
													PaymentItem[] items) {
												progressDialog.dismiss();
												if (mListener != null) {
													mListener.onSuccess(
															paymentId, items);
												}
												notifyEvent(Payment.DONE, 2);
											}
										});
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Closing without committing is reported to the listener as a
								// cancel, carrying the payment's own id and items.
								if (mListener != null) {
									mListener.onCancel(
											mPayment.getPaymentId(),
											mPayment.getPaymentItems());
								}
								notifyEvent(Payment.CANCELLED, 3);
							}
						}).setCancelable(false).create();
	}
	/**
	 * The message goes to the payment first, and that step is skipped when no payment is set. The
	 * same value is then stored under "results" and dispatched with the dialog as the event
	 * source.
	 */
	final void notifyEvent(int message, int pushType) {
		if (mPayment != null) {
			mPayment.sendMessage(message);
		}
		mParams.put("results", message);
		mTaskEventDispatcher.dispatchEvent(
				105, pushType,
				mDialog, mParams);
	}
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		// Dismissing always reports an abort, even when the dialog is null or a commit already
		// reported its outcome.
		notifyEvent(Payment.ABORTED, 2);
	}

	public void show() {
		if (mDialog != null) {
			mDialog.show();
			// The open event is sent only when the dialog exists and was shown.
			notifyEvent(Payment.OPENED, 1);
		}
	}
}
