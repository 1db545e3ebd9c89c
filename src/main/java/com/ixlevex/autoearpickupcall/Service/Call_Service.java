/*
 * Keeps notifications in a static list shared across the package. Each post made while
 * PhoneStateBroadcastReceiver.callInProgress is true is appended, and any post outside a call
 * swaps in a new empty list.
 */
package com.ixlevex.autoearpickupcall.Service;

import android.annotation.SuppressLint;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.ixlevex.autoearpickupcall.receiver.PhoneStateBroadcastReceiver;

import java.util.ArrayList;

/**
 * Collects the notifications posted while a call is in progress; outside a call
 * the collected list is reset.
 */
@SuppressLint("NewApi")
public class Call_Service extends NotificationListenerService {
	static ArrayList<StatusBarNotification> notifications;

	@Override
	public void onNotificationPosted(StatusBarNotification mStatusBarNotification) {
		if (PhoneStateBroadcastReceiver.callInProgress) {
			// The list stays null until the first post, so it is created on demand before adding.
			if (notifications == null) {
				clearNotifications();
			}
			notifications.add(mStatusBarNotification);

		} else {
			clearNotifications();
		}

	}

	private static void clearNotifications() {
		if (notifications != null) {
			notifications = null;
		}
		notifications = new ArrayList<>();
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification mStatusBarNotification) {
	}

}
