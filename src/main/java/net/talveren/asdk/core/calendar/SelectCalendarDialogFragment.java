/*
 * Shows a list of calendars in an alert dialog and reports the user's pick, or a cancel, to the
 * hosting activity, which must implement SelectCalendarListener. newInstance keeps the list in a
 * field rather than in fragment arguments and retains the instance, so the list stays set across
 * configuration changes. The adapter draws a display name and an account name on each row, and a
 * click maps the row position straight to the list index.
 */
package net.talveren.asdk.core.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.talveren.asdk.core.RR;

public class SelectCalendarDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private final static String MY_NAME = SelectCalendarDialogFragment.class.getSimpleName();

    public interface SelectCalendarListener {
        /**
         * The user has cancelled the dialog.
         */
        void onCalendarSelectCanceled();

        /**
         * The user has selected a calendar.
         * @param calendar the selected {@link Calendar} object.
         */
        void onCalendarSelected(Calendar calendar);
    }

    private List<Calendar> calendars;

    private SelectCalendarListener listener;

    public static SelectCalendarDialogFragment newInstance(List<Calendar> calendars) {
        SelectCalendarDialogFragment selectCalendarDialogFragment =
                new SelectCalendarDialogFragment();
        // Retaining the same object across configuration changes keeps calendars set, since
        // nothing here would rebuild it after recreation.
        selectCalendarDialogFragment.setRetainInstance(true);
        selectCalendarDialogFragment.calendars = calendars;
        return selectCalendarDialogFragment;
    }

    private class CalendarListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return calendars.size();
        }

        @Override
        public Object getItem(int i) {
            return calendars.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Calendar calendar = (Calendar) getItem(i);

            ViewGroup rowViewGroup;
            // A recycled row is reused as is; only its two text fields are rewritten below.
            if (view != null) {
                rowViewGroup = (ViewGroup) view;
            } else {
                rowViewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(RR.layout(
                        "gree_calendar_select_row"), null);
            }

            TextView calendarNameView = (TextView) rowViewGroup.findViewById(RR.id
                    ("tv_calendar_name"));
            calendarNameView.setText(calendar.getDisplayName());

            TextView accountNameView = (TextView) rowViewGroup.findViewById(RR.id(
                    "tv_account_name"));
            accountNameView.setText(calendar.getAccountName());

            return rowViewGroup;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is taken again on every attach, so after recreation it points at the new
        // activity; any other host fails at once with IllegalStateException.
        if (activity instanceof SelectCalendarListener) {
            this.listener = (SelectCalendarListener) activity;
        } else {
            String exceptionMessage = MY_NAME + " can only be attached to activities "
                    + "that implement " + SelectCalendarListener.class.getName();
            throw new IllegalStateException(exceptionMessage);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or an outside touch that cancels the dialog is reported as a cancel.
        listener.onCalendarSelectCanceled();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the adapter position, and it equals the index into calendars because getItem
        // uses the same list.
        Calendar selectedCalendar = calendars.get(which);
        listener.onCalendarSelected(selectedCalendar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(RR.string("gree_select_calendar_dialog_title")));
        builder.setAdapter(new CalendarListAdapter(), this);
        return builder.create();
    }
}
