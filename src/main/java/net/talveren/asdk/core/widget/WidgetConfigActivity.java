/*
 * Lets the user choose which stored sub-filters the widget shows. The list is filled from the
 * filter names in JSONStorage, each tap refreshes mSelect from the list's checked positions, and
 * the apply button broadcasts the checked names to WidgetProvider under WIDGET_SETTING_ACTION
 * before closing.
 */
package net.talveren.asdk.core.widget;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import net.talveren.asdk.R;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.JSONStorage;

public class WidgetConfigActivity extends Activity {

    private static final String TAG = "WidgetConfigActivity";

    private JSONStorage mWidgetData;

    private int mAppWidgetId;

    ListView mFilterList;
    /**
     * Filter names indexed by list position; the keys in mSelect point into this array.
     */
    String mFilter[];

    /**
     * Stays null until an item is tapped, and while it is null the apply button closes the screen
     * without broadcasting.
     */
    SparseBooleanArray mSelect;
    private ImageButton mGreeSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gree_widget_setting_layout);

        Intent intent = getIntent();
        if (intent.hasExtra(WidgetProvider.EXTRA_WIDGET_FILTER)) {
            mFilter = intent.getStringArrayExtra(WidgetProvider.EXTRA_WIDGET_FILTER);
        }

        ImageButton apply = (ImageButton) findViewById(R.id.gree_widget_setting);
        mGreeSetting = apply;
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent();

                if (mSelect != null) {
                    // Unchecked items stay in the array with a false value, so skip them
                    ArrayList<String> select = new ArrayList<String>();
                    // With filters [a, b, c], tapping a, then c, then a again leaves {0:false,
                    // 2:true}, so only c is sent.
                    for (int i = 0; i < mSelect.size(); i++) {
                        if (mSelect.valueAt(i)) {
                            GLog.i(TAG, "[FILTER_SELECT] " + mFilter[mSelect.keyAt(i)]);
                            select.add(mFilter[mSelect.keyAt(i)]);
                        }
                    }
                    settingIntent.setAction(WidgetProvider.WIDGET_SETTING_ACTION);
                    // Limits the broadcast to receivers in this app's own package.
                    settingIntent.setPackage(getPackageName());
                    settingIntent.putExtra(WidgetProvider.EXTRA_WIDGET_FILTER, select.toArray(new String[select.size()]));
                    sendBroadcast(settingIntent);
                }
                WidgetConfigActivity.this.finish();
            }
        });

        mWidgetData = Injector.getInstance(JSONStorage.class);
        mWidgetData.setSubFilterList("widget_data");
        // This replaces any filter passed in the launch intent, so the stored list is the one
        // shown and indexed by mSelect.
        mFilter = mWidgetData.getSubFilterList();

        // With no stored list the list view is left unset and mSelect stays null.
        if (mFilter != null) {
            mFilterList = (ListView) findViewById(R.id.gree_widget_filter_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_multiple_choice, mFilter);

            mFilterList.setAdapter(adapter);
            mFilterList.setItemsCanFocus(false);
            mFilterList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            mFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position,
                        long id) {
                    // Takes the list's own checked-position array again on every tap, so it
                    // reflects the latest checks.
                    mSelect = mFilterList.getCheckedItemPositions();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
