/*
 * Drives the C2DM push path. push builds the RECEIVE intent a server would send, and receive
 * broadcasts it and delivers the services it starts. Tests check what reached DMServerStandIn,
 * which dialogs or notifications appeared, or which retries were scheduled. The registration tests
 * go through REGISTRATION broadcasts and DMClient's buttons and wait for status lines on the
 * watcher from setUp. JUnit makes a new instance per test, so mPushTime is taken afresh for each
 * test.
 */
package com.teltario.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.teltario.dm.c2dm.C2DMessaging;
import com.teltario.stubs.C2dmStandIn;
import com.teltario.stubs.DMServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private DMServerStandIn mServer;
	private DMService mService;
	private Host.Watcher mWatcher;
	private long mPushTime = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		mServer = Host.server();
		Host.device(mServer.url());
		mService = Host.startService();
		mWatcher = Host.watch(mService);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The C2DM push the server sends: pkg#0 as hex after "#D*M*C#" and its length. */
	private Intent push(int pUiMode, long pTime) {
		return push(pUiMode, pTime, "AsusDMServer");
	}

	private Intent push(int pUiMode, long pTime, String pServerId) {
		// pkg0 carries pUiMode, session id 0x1A2B and pServerId. Its length goes in decimal right
		// after the marker, then each byte as two upper-case hex digits. For example, a 3-byte
		// pkg0 of 01 AB 10 gives "#D*M*C#301AB10".
		byte[] pkg0 = DMServerStandIn.pkg0(pUiMode, 0x1A2B, pServerId);
		StringBuilder pack = new StringBuilder("#D*M*C#").append(pkg0.length);
		for (byte b : pkg0) {
			pack.append(String.format("%02X", b));
		}
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pack0", pack.toString())
				.putExtra("push_time", Long.toString(pTime));
	}

	private void receive(Intent pPush) {
		Host.app().sendBroadcast(pPush);
		// The receiver runs on the first idle and records a startService. deliverServices hands
		// that intent to DMService, and the second idle runs what it posts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Host.deliverServices();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private String sentAlerts() {
		// Data of every Alert the client sent, space-separated in send order.
		String alerts = "";
		for (DMServerStandIn.Node alert : mServer.sent("Alert")) {
			alerts += alert.text("Data") + " ";
		}
		return alerts;
	}

	@Test
	public void backgroundAndInformativePushesRunAtOnce() throws Exception {
		receive(push(1, mPushTime));
		mWatcher.awaitEnds(1);
		// The session id the client reports comes from pkg0's 0x1A2B.
		assertEquals("1A2B", mServer.received.get(0).text("SyncHdr/SessionID"));
		assertTrue(sentAlerts().startsWith("1200"));
		// Uses a later push_time, because a push whose time was already handled is dropped.
		receive(push(2, mPushTime + 1));
		mWatcher.awaitEnds(2);
		NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
		assertEquals("New DM Session", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
	}

	@Test
	public void userInteractionPushAsksFirst() throws Exception {
		receive(push(3, mPushTime));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mWatcher.awaitEnds(1);
		assertEquals(1, mServer.received.size());

		// Another new time, so that this push isn't dropped. Declining runs no session, so the
		// test waits for the engine to go idle rather than for an end.
		receive(push(3, mPushTime + 1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idleUntilEngineIdle(mService);
		assertEquals(1, mServer.received.size());
	}

	@Test
	public void expiredHandledOrUnknownPushIsDropped() throws Exception {
		// Thirty days in milliseconds is 30L * 24 * 3600 * 1000 = 2,592,000,000. This exceeds
		// Integer.MAX_VALUE, hence the long literal. A push this old starts no service at all.
		receive(push(1, mPushTime - 30L * 24 * 3600 * 1000));
		assertEquals(null, shadowOf(Host.app()).peekNextStartedService());
		// A push for another server id reaches the engine but sends nothing to this server.
		receive(push(1, mPushTime - 1, "OtherServer"));
		Host.idleUntilEngineIdle(mService);
		assertEquals(0, mServer.received.size());
		receive(push(1, mPushTime));
		mWatcher.awaitEnds(1);
		// Same push_time as the session just run, so it is dropped before any service starts.
		receive(push(1, mPushTime));
		assertEquals(null, shadowOf(Host.app()).peekNextStartedService());
	}

	@Test
	public void registerSendsIdAndUnregisterClearsIt() throws Exception {
		DMClient client = Robolectric.buildActivity(DMClient.class).setup().get();
		client.findViewById(R.id.btn_c2dm_reg).performClick();
		mWatcher.awaitLine("C2DMRegSession: COMPLETE");
		// Index 1 is the Alert after the session's first one. It carries the registration id and
		// its Meta Type.
		DMServerStandIn.Node generic = mServer.sent("Alert").get(1);
		assertEquals(C2dmStandIn.lastId, generic.text("Item/Data"));
		assertEquals("com.teltario.dm.c2dm.RegistrationId", generic.text("Item/Meta/Type"));
		assertTrue(C2DMessaging.getC2dmSendRegIdStatus(Host.app()));
		assertEquals(C2dmStandIn.lastId, C2DMessaging.getRegistrationId(Host.app()));

		client.findViewById(R.id.btn_c2dm_unreg).performClick();
		Host.deliverServices();
		// Unregistering is expected to leave the stored id as the empty string.
		Host.idleUntil("unregistered", () -> "".equals(C2DMessaging.getRegistrationId(Host.app())));
	}

	@Test
	public void failedIdSessionAndRegistrationErrorScheduleRetries() throws Exception {
		// The server refuses, so the session that sends id-1 aborts and a retry alarm is set.
		mServer.refuse = true;
		Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "id-1"));
		mWatcher.awaitLine("C2DMRegSession: ABORTED");
		AlarmManager alarms = Host.app().getSystemService(AlarmManager.class);
		Intent retry = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("com.teltario.dm.c2dm.intent.RETRY_SEND_REG_ID", retry.getAction());

		// Cleared so that the next alarm read here is the one the error sets.
		shadowOf(alarms).getScheduledAlarms().clear();
		Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		Host.idleUntil("error", () -> true);
		retry = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("android.accounts.LOGIN_ACCOUNTS_CHANGED", retry.getAction());

		// With an account of type com.google present, the LOGIN_ACCOUNTS_CHANGED intent retries
		// registration once and starts a REGISTER intent. getNextStartedService takes that intent
		// from the record without delivering it.
		shadowOf(AccountManager.get(Host.app())).addAccount(new Account("user@example.com", "com.google"));
		Host.app().sendBroadcast(retry);
		Host.idleUntil("register", () -> true);
		assertEquals(1, C2DMessaging.getRegisterRetryCount(Host.app()));
		Intent register = shadowOf(Host.app()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
	}

	@Test
	public void unlockCpuIdIsSent() throws Exception {
		// The CPU id arrives through its own REGISTRATION action and is sent the same way, under
		// its own Meta Type.
		Host.app().sendBroadcast(new Intent("com.teltario.unlock.intent.REGISTRATION").putExtra("registration_cpu_id", "CPU-42"));
		mWatcher.awaitLine("C2DMRegSession: COMPLETE");
		DMServerStandIn.Node generic = mServer.sent("Alert").get(1);
		assertEquals("CPU-42", generic.text("Item/Data"));
		assertEquals("com.teltario.dm.unlock.CpuId", generic.text("Item/Meta/Type"));
	}
}
