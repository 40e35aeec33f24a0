package net.talveren.asdk.core.notifications;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.api.alarm.ScheduledNotification;

/**
 * Static registry pairing notification ids with scheduled notifications so they can be cancelled
 * later; shared by all callers.
 */
public class LocalNotificationRegister {

	static class Info {
		Integer mNotifyId;
		ScheduledNotification mNotification;
	}

	/**
	 * CopyOnWriteArrayList lets the loops below remove entries while iterating, because iteration
	 * runs over a snapshot.
	 */
	private static CopyOnWriteArrayList<Info> mList = new CopyOnWriteArrayList<Info>();

	private LocalNotificationRegister() {
	}

	/**
	 * Cancel a notification
	 * 
	 * @param id
	 *            notification id
	 * @return true when canceled else false
	 */
	public static boolean cancel(Integer id) {
		boolean result = false;
		// Only the first matching entry is cancelled and removed.
		for (Info i : mList) {
			if (i.mNotifyId.equals(id)) {
				i.mNotification.cancel();
				mList.remove(i);
				result = true;
				break;
			}
		}
		return result;
	}

	public static void notified(Integer id) {
		// Unlike cancel, this removes every entry with the id and cancels nothing.
		for (Info i : mList) {
			if (i.mNotifyId.equals(id)) {
				mList.remove(i);
			}
		}
	}

	/**
	 * Set a information and (try to) register it as a local notification
	 * information
	 * 
	 * @param info
	 *            Map information
	 * @return true when it registered else false
	 */
	public static boolean regist(Map<String, Object> info) {
		boolean result = false;
		if (info.containsKey("notifyId")) {
			// Accepts any value whose string form parses as an int; other values throw
			// NumberFormatException.
			int notifyId = Integer.valueOf(info.get("notifyId").toString())
					.intValue();
			ScheduledNotification notification = new ScheduledNotification();
			// The entry is kept only when the notification accepts the map.
			if (notification.set(info)) {
				Info i = new Info();
				i.mNotification = notification;
				i.mNotifyId = notifyId;
				mList.add(i);
				result = true;
			}
		}

		return result;
	}

}
