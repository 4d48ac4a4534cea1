/*
 * Never replies with an error extra, unlike the real service; each new id is the sender, a colon
 * and a random UUID.
 */
package com.teltario.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the C2DM push service (com.google.android.c2dm.intent.REGISTER / UNREGISTER):
 * answers a REGISTER with a REGISTRATION broadcast carrying a new registration id for the
 * registering app, and an UNREGISTER with "unregistered".
 */
public class C2dmStandIn {
	/** The last registration id handed out. */
	public static String lastId;

	/** Handles a started service intent meant for the push service; false for any other. */
	public static boolean handle(Context pContext, Intent pIntent) {
		String action = pIntent.getAction();
		if (!"com.google.android.c2dm.intent.REGISTER".equals(action)
				&& !"com.google.android.c2dm.intent.UNREGISTER".equals(action))
			return false;
		PendingIntent app = pIntent.getParcelableExtra("app");
		Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		reply.setPackage(app.getCreatorPackage());
		reply.addCategory(app.getCreatorPackage());
		if (action.endsWith("UNREGISTER")) {
			reply.putExtra("unregistered", app.getCreatorPackage());
		} else {
			lastId = pIntent.getStringExtra("sender") + ":" + UUID.randomUUID();
			reply.putExtra("registration_id", lastId);
		}
		pContext.sendBroadcast(reply);
		return true;
	}
}
