/*
 * An image button whose every constructor installs the same click handler. A tap shows an
 * AsyncErrorDialog when AsyncErrorDialog.shouldShowErrorDialog reports one is due; otherwise it
 * opens the Dashboard.
 */
package net.talveren.asdk.api.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class DashboardButton extends ImageButton {

	public DashboardButton(Context context) {
		super(context);
		initDashboardButton();
	}

	public DashboardButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDashboardButton();
	}

	public DashboardButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDashboardButton();
	}
	
	/**
	 * Any later setOnClickListener call on this button replaces this handler and drops both
	 * behaviours.
	 */
	private void initDashboardButton() {
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AsyncErrorDialog.shouldShowErrorDialog(getContext())) {
					new AsyncErrorDialog(getContext()).show();
				} else {
					Dashboard.launch(getContext());
				}
			}
		});
	}
}
