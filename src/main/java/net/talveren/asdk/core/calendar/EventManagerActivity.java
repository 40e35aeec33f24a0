/*
 * Lets the user pick a writable calendar and, when the launching intent carries serialized event
 * details, creates the event in that calendar, returning the new event id or the chosen calendar
 * id as the activity result. onCreate restores saved state, reads the app name and event details,
 * and falls back to a calendar id kept in LocalStorage. With both a calendar and details it
 * schedules at once; otherwise it loads calendars in the background and shows
 * SelectCalendarDialogFragment. Each background job runs through a loader wrapped by
 * LoadWaitRetainManager, and its result is handled either straight from load() or later through
 * the callbacks, which post it to a Handler. Failures record the exception in state and show an
 * error alert, and dismissing that alert finishes the activity with RESULT_ERROR.
 */
package net.talveren.asdk.core.calendar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.fragutil.DefaultProgressDialogFragmentFactory;
import net.talveren.asdk.core.fragutil.LoadWaitRetainManager;
import net.talveren.asdk.core.fragutil.SimpleAlertDialogFragment;
import net.talveren.asdk.core.fragutil.TypedDialogFragmentListener;
import net.talveren.asdk.core.loader.ExecutorServiceLoader;
import net.talveren.asdk.core.loader.ResultOrException;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.ObjectSerializerException;
import com.google.gson.Gson;

public class EventManagerActivity extends FragmentActivity implements
        SelectCalendarDialogFragment.SelectCalendarListener,
        TypedDialogFragmentListener {

    private static final String LOG_TAG = EventManagerActivity.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;

    private static final boolean USE_DUMMY_CALENDARS = false;

    /**
     * Custom result code, distinct from RESULT_OK and RESULT_CANCELED; it is set only when the
     * error-tagged dialog is dismissed.
     */
    public static final int RESULT_ERROR = RESULT_FIRST_USER;

    /**
     * Separate ids keep the two background jobs apart in the LoaderManager.
     */
    private static final int LOADER_ID_GET_CALENDARS =  1;
    private static final int LOADER_ID_SCHEDULE_EVENT = 2;

    /**
     * All error alerts share this tag, and onTypedDialogFragmentDismiss matches on it to finish
     * the activity.
     */
    private static final String TAG_ERROR_DIALOG = "error";

    private static final String TAG_CALENDAR_SELECT_DIALOG = "calendar_select";

    /**
     * The class-name prefix keeps these extras and saved-state keys from colliding with other keys
     * in the same Intent or Bundle.
     */
    private static final String NAMESPACE = EventManagerActivity.class.getName();

    public static final String EXTRA_APP_NAME = NAMESPACE + ".app_name";

    /**
     * Holds the byte array written by EventDetailsByteArraySerializer in makeIntent and read back
     * by readEventDetails.
     */
    public static final String EXTRA_EVENT_DETAILS = NAMESPACE + ".event_details";

    public static final String EXTRA_RESULT_EXCEPTION = NAMESPACE + ".exception";

    public static final String EXTRA_RESULT_EVENT_ID = NAMESPACE + ".event_id";

    public static final String EXTRA_RESULT_CALENDAR_ID = NAMESPACE + ".calendar_id";

    /**
     * Values that must survive activity recreation; onSaveInstanceState writes them and
     * restoreState reads them back, and null means nothing recorded.
     */
    private static class State {
        public static final String KEY_SELECTED_CALENDAR =
                NAMESPACE + ".selectedCalendar";
        public static final String KEY_LAST_EXCEPTION =
                NAMESPACE + ".lastException";

        public Exception lastException;

        /**
         * Boxed so that null can mean no calendar chosen yet; filled from saved state, from
         * LocalStorage, or by the picker.
         */
        public Long selectedCalendar;
    }

    private final State state = new State();

    private String appName;

    private EventDetails eventDetails;

    /**
     * Set only after a successful load, and holds only writable calendars; it is the list handed
     * to the picker.
     */
    private List<Calendar> calendars;

    /**
     * Creates the event off the main thread; a CalendarManipulatorException is wrapped into the
     * result instead of thrown, so the callbacks receive either an event id or that exception.
     */
    private static class ScheduleEventLoader extends ExecutorServiceLoader<Long> {
        private final EventDetails details;

        public ScheduleEventLoader(Context context, EventDetails details) {
            super(context);
            this.details = details;
        }

        @Override
        protected ResultOrException<Long, Exception> loadInBackground() {
            CalendarManipulator manipulator = new AndroidCalendarManipulator(
                    (Application) getContext().getApplicationContext());

            ResultOrException<Long, Exception> result;

            try {
                Long eventId = manipulator.scheduleEvent(details);
                result = new ResultOrException<Long, Exception>(eventId);
            } catch (CalendarManipulator.CalendarManipulatorException e) {
                result = new ResultOrException<Long, Exception>(e);
            }

            return result;
        }
    }

    /**
     * Inner (non-static) class so onCreateLoader can pass the enclosing activity as context and
     * onLoadFinished can reach its handler methods.
     */
    class ScheduleEventLoaderCallbacks implements LoaderManager.LoaderCallbacks<ResultOrException<Long, Exception>> {
        private final EventDetails details;

        public ScheduleEventLoaderCallbacks(EventDetails details) {
            this.details = details;
        }

        @Override
        public android.support.v4.content.Loader<ResultOrException<Long, Exception>>
        onCreateLoader(
                int id,
                Bundle args) {
            return new ScheduleEventLoader(EventManagerActivity.this, details);
        }

        @Override
        public void onLoadFinished(
                android.support.v4.content.Loader<ResultOrException<Long, Exception>>
                loader,
                final ResultOrException<Long, Exception> data) {
            // Handling is deferred to a later message because it may show dialog fragments or
            // finish the activity, and the support library refuses fragment transactions from
            // inside onLoadFinished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    handleScheduleEventLoaderResult(data);
                }
            });
        }

        /**
         * Nothing from the loader is kept, so there is nothing to release on reset.
         */
        @Override
        public void onLoaderReset(
                android.support.v4.content.Loader<ResultOrException<Long, Exception>>
                loader) {
        }
    }

    /**
     * Reads every calendar in the background, wrapping a CalendarManipulatorException into the
     * result the same way ScheduleEventLoader does.
     */
    private static class GetCalendarsLoader extends ExecutorServiceLoader<List<Calendar>> {
        public GetCalendarsLoader(Context context) {
            super(context);
        }

        private List<Calendar> loadDummyCalendars() {
            List<Calendar> calendars = new ArrayList<Calendar>();

            Calendar calendar1 = new Calendar();
            calendar1.setDisplayName("Calendar 1");
            calendar1.setAccountName("user1@gmail.com");
            calendars.add(calendar1);

            Calendar calendar2 = new Calendar();
            calendar2.setDisplayName("Calendar 2");
            calendar2.setAccountName("user2@gmail.com");
            calendars.add(calendar2);

            return calendars;
        }

        @Override
        protected ResultOrException<List<Calendar>, Exception> loadInBackground() {
            ResultOrException<List<Calendar>, Exception> result;

            CalendarManipulator manipulator = new AndroidCalendarManipulator((Application)
                    getContext().getApplicationContext());
            try {
                List<Calendar> calendars = manipulator.getAllCalendars();
                result = new ResultOrException<List<Calendar>, Exception>(calendars);
            } catch (CalendarManipulator.CalendarManipulatorException e) {
                result = new ResultOrException<List<Calendar>, Exception>(e);
            }

            return result;
        }
    }

    class GetCalendarsLoaderCallbacks implements LoaderManager.LoaderCallbacks<ResultOrException<List<Calendar>, Exception>> {
        private GetCalendarsLoaderCallbacks() {}

        @Override
        public android.support.v4.content.Loader<ResultOrException<List<Calendar>, Exception>>
        onCreateLoader(
                int id,
                Bundle args) {
            return new GetCalendarsLoader(EventManagerActivity.this);
        }

        @Override
        public void onLoadFinished(
                android.support.v4.content.Loader<ResultOrException<List<Calendar>, Exception>> loader,
                final ResultOrException<List<Calendar>, Exception> data) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    handleGetCalendarsLoaderResult(data);
                }
            });
        }

        @Override
        public void onLoaderReset(
                android.support.v4.content.Loader<ResultOrException<List<Calendar>, Exception>> loader) {
        }
    }

    /**
     * Stores the exception so that dismissing the alert can return it in EXTRA_RESULT_EXCEPTION.
     */
    private void handleGetCalendarsLoaderError(Exception e) {
        Log.e(LOG_TAG, "Error loading calendars", e);

        state.lastException = e;

        SimpleAlertDialogFragment.Settings settings = new SimpleAlertDialogFragment.Settings();
        settings.title = getString(RR.string("gree_get_calendars_error_dialog_title"));
        settings.message = getString(RR.string("gree_get_calendars_error_dialog_message"));
        settings.iconResource = android.R.drawable.ic_dialog_alert;

        SimpleAlertDialogFragment alertFragment = SimpleAlertDialogFragment.newInstance(settings);
        alertFragment.show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
    }

    /**
     * Single entry point for a calendar-load result, reached either directly from loadCalendars or
     * from the posted runnable.
     */
    final void handleGetCalendarsLoaderResult(ResultOrException<List<Calendar>, Exception> result) {
        if (result.hasResult()) {
            handleGetCalendarsLoaderSuccess(result.getResult());
        } else {
            handleGetCalendarsLoaderError(result.getException());
        }
    }

    /**
     * Keeps only writable calendars; for example, three calendars of which one is writable give a
     * picker with a single row. An empty list, whether from no calendars or none writable, shows
     * the no-calendars alert under the error tag instead.
     */
    private void handleGetCalendarsLoaderSuccess(List<Calendar> result) {
        List<Calendar> writableCalendars = new ArrayList<Calendar>(result.size());
        for (Calendar calendar : result) {
            if (calendar.isWritable()) {
                writableCalendars.add(calendar);
            }
        }

        if (!writableCalendars.isEmpty()) {
            this.calendars = writableCalendars;

            // Must come after the assignment above, because the picker is built from
            // this.calendars.
            selectCalendar();
        } else {
            // No exception is recorded on this path, so dismissing this alert returns RESULT_ERROR
            // without an exception extra unless one was restored earlier.
            SimpleAlertDialogFragment.Settings settings = new SimpleAlertDialogFragment.Settings();
            settings.title = getString(RR.string("gree_no_calendars_dialog_title"));
            settings.message = getString(RR.string("gree_no_calendars_dialog_message"));
            settings.iconResource = android.R.drawable.ic_dialog_alert;

            SimpleAlertDialogFragment alertFragment =
                    SimpleAlertDialogFragment.newInstance(settings);
            alertFragment.show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
        }
    }

    private void handleScheduleEventLoaderError(Exception e) {
        Log.e(LOG_TAG, "Error scheduling event", e);

        state.lastException = e;

        SimpleAlertDialogFragment.Settings settings = new SimpleAlertDialogFragment.Settings();
        settings.title = getString(RR.string("gree_schedule_event_error_dialog_title"));
        settings.message = getString(RR.string("gree_schedule_event_error_dialog_message"));
        settings.iconResource = android.R.drawable.ic_dialog_alert;

        SimpleAlertDialogFragment alertFragment = SimpleAlertDialogFragment.newInstance(settings);
        alertFragment.show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
    }

    /**
     * Single entry point for a scheduling result, reached either from scheduleEvent or from the
     * posted runnable.
     */
    final void handleScheduleEventLoaderResult(ResultOrException<Long, Exception> result) {
        if (result.hasResult()) {
            handleScheduleEventLoaderSuccess(result.getResult());
        } else {
            handleScheduleEventLoaderError(result.getException());
        }
    }

    /**
     * Returns the new event id under EXTRA_RESULT_EVENT_ID with RESULT_OK and closes the activity.
     */
    private void handleScheduleEventLoaderSuccess(Long eventId) {
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT_EVENT_ID, eventId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * A progress dialog is shown while the load runs. A non-null return from load() is handled
     * here at once; otherwise the result is left to GetCalendarsLoaderCallbacks.
     */
    private void loadCalendars() {
        LoadWaitRetainManager<ResultOrException<List<Calendar>, Exception>>
                loadManager = new LoadWaitRetainManager<ResultOrException<List<Calendar>, Exception>>
                (LOADER_ID_GET_CALENDARS, this, new DefaultProgressDialogFragmentFactory(),
                        new GetCalendarsLoaderCallbacks());

        ResultOrException<List<Calendar>, Exception> result = loadManager.load();
        if (result != null) {
            handleGetCalendarsLoaderResult(result);
        }
    }

    private void loadUserCalendarPreference() {
        LocalStorage localStorage = Injector.getInstance(LocalStorage.class);
        // Long.MIN_VALUE serves as the not-stored marker, so only other values become a selection.
        long calendarId = localStorage.getLong("userDefaultCalendarId",
                Long.MIN_VALUE);
        if (calendarId != Long.MIN_VALUE) {
            state.selectedCalendar = Long.valueOf(calendarId);
        }
    }

    /**
     * Without an app name or event details the activity only picks a calendar and returns its id.
     */
    public static Intent makeIntent(Context context) {
        return makeIntent(context, null, null);
    }

    /**
     * Null arguments are simply left out of the intent. If serialization fails the error is logged
     * and the intent carries no details, so the activity behaves as a pick-only flow.
     */
    public static Intent makeIntent(Context context, String appName, EventDetails eventDetails) {
        Intent intent = new Intent(context, EventManagerActivity.class);
        if (appName != null) {
            intent.putExtra(EXTRA_APP_NAME, appName);
        }
        if (eventDetails != null) {
            EventDetailsByteArraySerializer serializer = new EventDetailsByteArraySerializer(new
                    Gson());
            try {
                byte[] serializedEventDetails = serializer.serialize(eventDetails);
                intent.putExtra(EXTRA_EVENT_DETAILS, serializedEventDetails);
            } catch (ObjectSerializerException e) {
                Log.e(LOG_TAG, "Unexpected exception while serializing EventDetails", e);
            }
        }
        return intent;
    }

    /**
     * Returns null when there are no extras or no details key; otherwise it deserializes the bytes
     * that makeIntent stored.
     */
    private EventDetails readEventDetails(Intent intent) {
        EventDetails eventDetails = null;

        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(EXTRA_EVENT_DETAILS)) {
            EventDetailsByteArraySerializer serializer = new EventDetailsByteArraySerializer(new
                    Gson());

            byte[] serializedEventDetails = extras.getByteArray(EXTRA_EVENT_DETAILS);
            eventDetails = serializer.deserializeUnchecked(serializedEventDetails);
        }

        return eventDetails;
    }

    /**
     * Uses the same keys as onSaveInstanceState; a missing key leaves the matching field as it
     * was.
     */
    private void restoreState(Bundle savedState) {
        if (savedState.containsKey(State.KEY_LAST_EXCEPTION)) {
            state.lastException = (Exception) savedState.getSerializable(State.KEY_LAST_EXCEPTION);
        }

        if (savedState.containsKey(State.KEY_SELECTED_CALENDAR)) {
            state.selectedCalendar = savedState.getLong(State.KEY_SELECTED_CALENDAR);
        }
    }

    /**
     * Persists the current choice under the same key that loadUserCalendarPreference reads;
     * callers set selectedCalendar first, because it is unboxed here.
     */
    private void saveUserCalendarPreference() {
        LocalStorage localStorage = Injector.getInstance(LocalStorage.class);
        localStorage.putLong("userDefaultCalendarId", state.selectedCalendar);
    }

    /**
     * Works on a copy so the title prefix never changes the eventDetails field; for example, app
     * name "Notes" and title "Meeting" give "[Notes] Meeting". The caller must already have set
     * the calendar id on eventDetails.
     */
    private void scheduleEvent() {
        EventDetails eventDetailsWithAppNameTitle = new EventDetails(eventDetails);
        eventDetailsWithAppNameTitle.setTitle("[" + appName + "] " + eventDetails.getTitle());

        LoadWaitRetainManager<ResultOrException<Long, Exception>> loadManager =
                new LoadWaitRetainManager<ResultOrException<Long, Exception>>(
                        LOADER_ID_SCHEDULE_EVENT, this, new DefaultProgressDialogFragmentFactory(),
                        new ScheduleEventLoaderCallbacks(eventDetailsWithAppNameTitle));

        // Same load pattern as loadCalendars: an immediate result is handled here, otherwise
        // ScheduleEventLoaderCallbacks delivers it.
        ResultOrException<Long, Exception> result = loadManager.load();
        if (result != null) {
            handleScheduleEventLoaderResult(result);
        }
    }

    /**
     * Shows the picker; the user's answer comes back through onCalendarSelected or
     * onCalendarSelectCanceled.
     */
    private void selectCalendar() {
        SelectCalendarDialogFragment selectCalendarDialogFragment =
                SelectCalendarDialogFragment.newInstance(calendars);

        selectCalendarDialogFragment.show(getSupportFragmentManager(), TAG_CALENDAR_SELECT_DIALOG);
    }

    @Override
    public void onCalendarSelectCanceled() {
        // Cancelling the picker ends the activity with no result data.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCalendarSelected(Calendar calendar) {
        // The choice is recorded both in instance state and in LocalStorage, so a later launch
        // with event details can schedule without showing the picker.
        state.selectedCalendar = calendar.getId();
        saveUserCalendarPreference();

        if (eventDetails != null) {
            eventDetails.setCalendarId(calendar.getId());
            scheduleEvent();
        } else {
            // Pick-only flow: returns the chosen calendar id under EXTRA_RESULT_CALENDAR_ID.
            Intent result = new Intent();
            result.putExtra(EXTRA_RESULT_CALENDAR_ID, state.selectedCalendar);
            setResult(Activity.RESULT_OK, result);

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is restored first, so a selection saved before recreation takes precedence
        // over the stored preference.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        appName = getIntent().getStringExtra(EXTRA_APP_NAME);

        eventDetails = readEventDetails(getIntent());

        if (state.selectedCalendar == null) {
            loadUserCalendarPreference();
        }

        // Both a calendar and details are needed to skip the picker; for example, stored id 7 with
        // details schedules into calendar 7 right away, while stored id 7 without details still
        // loads calendars and shows the picker.
        if (state.selectedCalendar != null && eventDetails != null) {
            eventDetails.setCalendarId(state.selectedCalendar);
            scheduleEvent();
        } else {
            loadCalendars();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null values are written, matching the containsKey checks in restoreState.
        if (state.lastException != null) {
            outState.putSerializable(State.KEY_LAST_EXCEPTION, state.lastException);
        }

        if (state.selectedCalendar != null) {
            outState.putLong(State.KEY_SELECTED_CALENDAR, state.selectedCalendar);
        }
    }

    /**
     * Cancelling needs no handling here; closing the activity is driven by the dismiss callback.
     */
    @Override
    public void onTypedDialogFragmentCancel(DialogFragment dialog) {
    }

    @Override
    public void onTypedDialogFragmentDismiss(DialogFragment dialog) {
        String tag = dialog.getTag();
        // Only the error-tagged dialogs end the activity here; dialogs with any other tag are
        // ignored.
        if (TAG_ERROR_DIALOG.equals(tag)) {
            // Stays null when no exception was recorded, so the result then carries RESULT_ERROR
            // with no data.
            Intent result = null;

            if (state.lastException != null) {
                result = new Intent();
                result.putExtra(EXTRA_RESULT_EXCEPTION, state.lastException);
            }

            setResult(RESULT_ERROR, result);
            finish();
        }
    }
}
