package jp.co.norvitra.millionliveapk;

import net.talveren.asdk.api.notifications.c2dm.GreeC2DMReceiver;

/**
 * This class doesn't do anything beyond what GreeC2DMReceiver does.
 */
public class C2DMReceiver extends GreeC2DMReceiver {
}
