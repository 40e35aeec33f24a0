/*
 * Draws the widget as a single-item view with previous and next buttons; WidgetProvider starts it
 * when SDK_INT is not above Honeycomb. Each start reopens the widget_data cursor, inflates the
 * layout named in mMainLayout with the custom header, and wires the three buttons to start this
 * service again with their own action. A button start then moves mPosition and shows that row.
 * mPosition and mMainLayout are static, so they carry over between service instances.
 */
package net.talveren.asdk.core.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.RemoteViews;

import net.talveren.asdk.R;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.storage.JSONStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetService extends Service {
	private static String TAG = "GreeWidgetService";
	private static String ACTION_WIDGET_TOUCH1 = "net.talveren.asdk.intent.ACTION_WIDGET_TOUCH1";
	private static String ACTION_WIDGET_TOUCH2 = "net.talveren.asdk.intent.ACTION_WIDGET_TOUCH2";
	private static String ACTION_WIDGET_TOUCH3 = "net.talveren.asdk.intent.ACTION_WIDGET_TOUCH3";
	private static String VIEW_SELECTOR = "params";

	private static int mPosition = 0;
	private static String mMainLayout = "";

	private Cursor mCursor;
	private JSONStorage mWidgetData;

	private void onClick(RemoteViews views, String select) {
		// With no rows the views keep the layout's defaults.
		if (mCursor.getCount() > 0) {
			// The saved position outlives the service, so it is kept within the rows stored now.
			mPosition = Math.min(mPosition, mCursor.getCount() - 1);
			// With 3 rows and mPosition 5 the clamp gives 2; prev at 0 and next at 2 leave it
			// unchanged, and image_button matches neither, so the current row is drawn again.
			if (select.equals("prev_button")) {
				if (mPosition != 0) {
					mPosition--;
				}
			} else if (select.equals("next_button")) {
				if (mPosition != mCursor.getCount() - 1) {
					mPosition++;
				}
			}

			mCursor.moveToPosition(mPosition);

			String data = mCursor.getString(4);
			try {
				// On invalid JSON, data keeps the raw column value.
				data = new JSONObject(data).get("text").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			views.setTextViewText(R.id.gree_widget_text_view, data);

			Bitmap bitmap = BitmapFactory.decodeByteArray(mCursor.getBlob(3), 0, mCursor
					.getBlob(3).length);
			views.setImageViewBitmap(R.id.gree_widget_image_view, bitmap);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();

		mWidgetData = Injector.getInstance(JSONStorage.class);
		mCursor = mWidgetData.getDataFilterCursor("_filter = ?", new String[] { "widget_data" });
	}

	public void onDestroy() {
		super.onDestroy();
		mCursor.close();
		GLog.i(TAG, "onDestroy");
	}

	public void onStart(Intent intent, int startId) {
		// A restart after the process was killed brings no intent; the widget keeps its views.
		if (intent == null) {
			return;
		}
		// Reopens the cursor so rows stored since the last start are included.
		if (startId > 0) {
			mCursor.close();
			mCursor = mWidgetData.getDataFilterCursor("_filter = ?", new String[] { "widget_data" });
		}

		// Button starts carry no layout extra, so the name kept from the provider's start is
		// reused.
		if (intent.getCharSequenceExtra("layout") != null) {
			mMainLayout = (String) intent.getCharSequenceExtra("layout");
		}
		RemoteViews views = new RemoteViews(getPackageName(), RR.layout(mMainLayout));
		RemoteViews headerViews = new RemoteViews(getPackageName(), R.layout.gree_widget_custom_header);
		views.addView(R.id.gree_widget_header, headerViews);

		Intent touchIntent1 = new Intent();
		touchIntent1.setAction(ACTION_WIDGET_TOUCH1);
		touchIntent1.setPackage(getPackageName());
		touchIntent1.putExtra(VIEW_SELECTOR, "image_button");
		// All three buttons use request code 0; their different actions are what keep them as
		// separate PendingIntents.
		PendingIntent startIntent1 = PendingIntent.getService(this, 0, touchIntent1, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.gree_widget_image_view, startIntent1);

		Intent touchIntent2 = new Intent();
		touchIntent2.setAction(ACTION_WIDGET_TOUCH2);
		touchIntent2.setPackage(getPackageName());
		touchIntent2.putExtra(VIEW_SELECTOR, "prev_button");
		PendingIntent startIntent2 = PendingIntent.getService(this, 0, touchIntent2, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.gree_widget_prev_button, startIntent2);

		Intent touchIntent3 = new Intent();
		touchIntent3.setAction(ACTION_WIDGET_TOUCH3);
		touchIntent3.setPackage(getPackageName());
		touchIntent3.putExtra(VIEW_SELECTOR, "next_button");
		PendingIntent startIntent3 = PendingIntent.getService(this, 0, touchIntent3, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.gree_widget_next_button, startIntent3);

		// Only the button intents set an action; the provider's start has none, so it draws the
		// frame without showing a row.
		if (intent.getAction() != null) {
			onClick(views, intent.getStringExtra(VIEW_SELECTOR));
		}

		ComponentName thisWidget = new ComponentName(getPackageName(),
				WidgetProvider.class.getName());
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Updating by component name replaces the views of every instance of this widget.
		manager.updateAppWidget(thisWidget, views);
	}
}
