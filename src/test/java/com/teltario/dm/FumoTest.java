/*
 * Runs firmware-update flows end to end against a local DM server. The server queues Replace and
 * Exec commands, and doDMSession runs them. The tests then drive the download and install prompts,
 * notifications, alarms and broadcasts that follow, checking the DMCRegistryManager state, the
 * statuses and generic alerts the server received, and what ShadowRecoverySystem installed. setUp
 * runs before every test: it points the device at the server, registers free cache space, a
 * DMClient top task and an 80% battery, serves the package and its descriptor, and starts the
 * service. The helpers stack in order: execDownloadAndUpdate, downloadPrompt, tapNotification,
 * installPrompt, then report.
 */
package com.teltario.dm;

import static com.teltario.stubs.DMServerStandIn.exec;
import static com.teltario.stubs.DMServerStandIn.replace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.teltario.dm.DMClient.DMClientState;
import com.teltario.dm.mmi.dialog.ConfirmDLDialog;
import com.teltario.dm.mmi.dialog.ConfirmUPDialog;
import com.teltario.dm.mmi.dialog.DMDialog;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionState;
import com.teltario.stubs.DMServerStandIn;
import com.teltario.stubs.ShadowRecoverySystem;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FumoTest {
	private static final String ROOT = "./FwUpdate/Flash";
	private DMServerStandIn mServer;
	private DMService mService;
	private Host.Watcher mWatcher;
	private DMCRegistryManager mReg;
	/**
	 * The package is 200000 bytes; half of it, 100000, is where the network-loss test cuts the
	 * transfer.
	 */
	private byte[] mPackage = new byte[200000];

	@Before
	public void setUp() throws Exception {
		mServer = Host.server();
		Host.device(mServer.url());
		// /cache is registered with enough free blocks for the download; the tests that need a
		// full cache register 10 blocks instead.
		ShadowStatFs.registerStats("/cache", 100000, 100000, 100000);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(Host.app(), DMClient.class);
		shadowOf(Host.app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		// The sticky battery level is 80 of 100; installPromptPostponeNoAndLowBattery later sends
		// 10 and then 60 to reach the low-battery dialog and come back.
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
		// Only the first four bytes are set and the rest stay zero; the corrupt-package test
		// changes the first byte so the install reports 402.
		mPackage[0] = 'P';
		mPackage[1] = 'K';
		mPackage[2] = 3;
		mPackage[3] = 4;
		mServer.serve("pkg.zip", mPackage);
		// The descriptor points at pkg.zip, gives the package's exact length as its size, and
		// names update-2.0.zip, which the download prompt must show.
		mServer.serve("pkg.dd", ("<media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\"><objectURI>"
				+ mServer.fileUrl("pkg.zip") + "</objectURI><size>" + mPackage.length
				+ "</size><type>application/zip</type><name>update-2.0.zip</name><description>Fixes the radio</description>"
				+ "</media>").getBytes());
		// The service starts only after everything is served; the watcher attaches to it so tests
		// can wait on session ends and the last session state.
		mService = Host.startService();
		mWatcher = Host.watch(mService);
		mReg = DMCRegistryManager.getInstance(mService);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The server's Exec of DownloadAndUpdate, run up to the download prompt. */
	private void execDownloadAndUpdate() throws Exception {
		// Queues a Replace of PkgURL with the descriptor's address, then an Exec with correlator
		// corr-7, which the declined-download report must echo back.
		mServer.queue(replace(ROOT + "/DownloadAndUpdate/PkgURL", mServer.fileUrl("pkg.dd")),
				exec(ROOT + "/DownloadAndUpdate", "corr-7"));
		Host.binder(mService).doDMSession();
		// Returns once the registry says the download prompt is pending; the prompt itself opens
		// only when its notification is tapped.
		Host.idleUntil("download prompt", () -> mReg.getState() == DMClientState.CONFIRM_DOWNLOAD_DIALOG);
	}

	/** The download prompt, opened from its notification after the server's Exec. */
	private DMDialog downloadPrompt() throws Exception {
		execDownloadAndUpdate();
		tapNotification(R.string.download_notification_title);
		return (DMDialog) Host.nextActivity();
	}

	/** Taps the notification with this title, as the user would, and delivers what it starts. */
	private void tapNotification(int pTitle) throws Exception {
		NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (Host.app().getString(pTitle).equals(shadowOf(notification).getContentTitle()))
				notification.contentIntent.send();
		}
		// After sending every matching notification, the test lets the looper run, delivers
		// started services and waits until an activity has been started.
		Host.idleUntil("tap", () -> true);
		Host.deliverServices();
		Host.idleUntil("dialog", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
	}

	@Test
	public void downloadAndUpdateOnMobileData() throws Exception {
		execDownloadAndUpdate();
		// The Exec is answered 202 before any prompt; the test then accepts both the download and
		// the install.
		assertEquals("202", mServer.statusFor("Exec", ROOT + "/DownloadAndUpdate"));
		tapNotification(R.string.download_notification_title);
		ConfirmDLDialog download = (ConfirmDLDialog) Host.nextActivity();
		String text = ((TextView) download.findViewById(R.id.confirm_download_text_2)).getText().toString();
		assertTrue(text, text.contains("update-2.0.zip"));
		download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil("update prompt", () -> mReg.getState() == DMClientState.CONFIRM_UPDATE_DIALOG);
		tapNotification(R.string.update_notification_title);
		ConfirmUPDialog update = (ConfirmUPDialog) Host.nextActivity();
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The installed file must have the served length of 200000 bytes.
		Host.idleUntil("install", () -> !ShadowRecoverySystem.installed.isEmpty());
		assertEquals(mPackage.length, ShadowRecoverySystem.installed.get(0).length());
	}

	@Test
	public void corruptPackageShowsTheFailureAndIsReported() throws Exception {
		// Changing the first byte makes the package corrupt, and accepting the install must then
		// report 402.
		mPackage[0] = 'X';
		ConfirmUPDialog update = installPrompt();
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("402", report().text("Item/Data"));
	}

	@Test
	public void badDescriptorEndsTheDownloadAndOnlyDownloadAndUpdateRuns() throws Exception {
		// The size here is not a number, which makes the descriptor bad; all three Execs are
		// queued in the same session.
		mServer.serve("bad.dd", ("<media><objectURI>" + mServer.fileUrl("pkg.zip") + "</objectURI><size>4 bytes</size></media>")
				.getBytes());
		mServer.queue(replace(ROOT + "/DownloadAndUpdate/PkgURL", mServer.fileUrl("bad.dd")),
				exec(ROOT + "/DownloadAndUpdate", "corr-b"), exec(ROOT + "/Download", "corr-d"), exec(ROOT + "/Update", "corr-u"));
		Host.binder(mService).doDMSession();
		// the service counts the bad descriptor when the download ends
		Host.idleUntil("bad descriptor counted", () -> mReg.getBadDDCount() == 1);
		// The session ends aborted, and the Download and Update Execs that follow are refused with
		// 405.
		assertEquals(SessionState.ABORTED.ordinal(), mWatcher.lastState);
		assertEquals("405", mServer.statusFor("Exec", ROOT + "/Download"));
		assertEquals("405", mServer.statusFor("Exec", ROOT + "/Update"));
	}

	/** The generic alert the client reported the FUMO result in. */
	private DMServerStandIn.Node report() throws Exception {
		// Waits until an Alert with Data 1226 has been sent, then returns the first such alert;
		// any later ones are ignored.
		Host.idleUntil("report", () -> mServer.sent("Alert").stream().anyMatch(a -> "1226".equals(a.text("Data"))));
		return mServer.sent("Alert").stream().filter(a -> "1226".equals(a.text("Data"))).findFirst().get();
	}

	@Test
	public void laterKeepsTheDownloadNotification() throws Exception {
		DMDialog download = downloadPrompt();
		// The neutral button is Later: the notification must stay, the state stays at the download
		// prompt, and no report is sent.
		download.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idleUntil("later", () -> true);
		NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
		assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(
				n -> Host.app().getString(R.string.download_notification_title).equals(shadowOf(n).getContentTitle())));
		assertEquals(DMClientState.CONFIRM_DOWNLOAD_DIALOG, mReg.getState());
		assertTrue(mServer.sent("Alert").stream().noneMatch(a -> "1226".equals(a.text("Data"))));
	}

	@Test
	public void declinedDownloadIsReported() throws Exception {
		DMDialog download = downloadPrompt();
		download.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining sends the report with the Exec's correlator, status 401, the node the Exec ran
		// on and the download-and-update alert type.
		DMServerStandIn.Node alert = report();
		assertEquals("corr-7", alert.text("Correlator"));
		assertEquals("401", alert.text("Item/Data"));
		assertEquals(ROOT + "/DownloadAndUpdate", alert.text("Item/Source/LocURI"));
		assertEquals("org.openmobilealliance.dm.firmwareupdate.downloadandupdate", alert.text("Item/Meta/Type"));
		// The State node is polled until it reads 10; reads that throw while the tree is
		// unavailable count as not yet.
		Host.idleUntil("idle state", () -> {
			try {
				return DMTree.getDMTree().getIntValue(ROOT + "/State") == 10;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void wifiAutoDownloadAndResumeAfterNetworkLoss() throws Exception {
		ConnectivityManager connectivity = Host.app().getSystemService(ConnectivityManager.class);
		onWifi();
		NetworkInfo wifi = connectivity.getActiveNetworkInfo();
		// With both flags set on Wi-Fi, no download prompt is expected: the next state the test
		// waits for is the update prompt.
		mReg.setWifiAutoDL(true);
		mReg.setAutoDLByUser(true);
		// the network goes while the package comes
		mServer.cutFilesAt = 100000;
		mServer.onCut = () -> shadowOf(connectivity).setActiveNetworkInfo(null);
		mServer.queue(replace(ROOT + "/DownloadAndUpdate/PkgURL", mServer.fileUrl("pkg.dd")),
				exec(ROOT + "/DownloadAndUpdate", "corr-8"));
		Host.binder(mService).doDMSession();
		// Waits for at least two session ends on the watcher; after them the client must be back
		// to IDLE.
		Host.idleUntil("cut download ends", () -> mWatcher.ends >= 2);
		assertEquals(DMClientState.IDLE, mReg.getState());
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		// Restoring Wi-Fi and broadcasting the connectivity change must resume the download;
		// started services are delivered on every poll so the resumed work can run.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idleUntil("resumed", () -> {
			Host.deliverServices();
			return mReg.getState() == DMClientState.CONFIRM_UPDATE_DIALOG;
		});
		// The last Range request must ask for bytes 100000 onward, so only the second half is
		// fetched again; the failure message lists every range seen.
		assertEquals(mServer.ranges.toString(), "bytes=100000-", mServer.ranges.get(mServer.ranges.size() - 1));
	}

	/** A downloaded update waiting for the install prompt, and the prompt opened from its notification. */
	private ConfirmUPDialog installPrompt() throws Exception {
		// android.R.id.button1 is the positive button, so this accepts the download.
		downloadPrompt().findViewById(android.R.id.button1).performClick();
		Host.idleUntil("update prompt", () -> mReg.getState() == DMClientState.CONFIRM_UPDATE_DIALOG);
		tapNotification(R.string.update_notification_title);
		return (ConfirmUPDialog) Host.nextActivity();
	}

	@Test
	public void installPromptPostponeNoAndLowBattery() throws Exception {
		ConfirmUPDialog prompt = installPrompt();
		((android.widget.Spinner) prompt.findViewById(R.id.spinner1)).setSelection(1);
		// Spinner entry 1, chosen just above, postpones by three hours: 3 * 3600 * 1000 is
		// 10800000 ms, which the registry must hold after the neutral button.
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idleUntil("postpone", () -> true);
		assertEquals(3 * 3600 * 1000, mReg.getPostponeTime());
		AlarmManager alarms = Host.app().getSystemService(AlarmManager.class);
		// The next alarm brings the install prompt back through its showConfirmUpdate action.
		assertEquals("com.teltario.dm.DMService.showConfirmUpdate",
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

		// At 10 of 100 the notification opens the low-battery dialog instead of the prompt.
		// Raising the level to 60 brings the prompt back without another tap, and declining it
		// then reports 401.
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
		tapNotification(R.string.update_notification_title);
		assertTrue(Host.nextActivity() instanceof com.teltario.dm.mmi.dialog.AlertBatteryDialog);
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60).putExtra("scale", 100));
		Host.idleUntil("prompt again", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		prompt = (ConfirmUPDialog) Host.nextActivity();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("401", report().text("Item/Data"));
	}

	@Test
	public void noSpaceOffersEnlarge() throws Exception {
		// Ten blocks leave no room for the 200000-byte package; with the OTA partition property
		// set to 1, the client is expected to reach the enlarge prompt.
		ShadowStatFs.registerStats("/cache", 10, 10, 10);
		org.robolectric.shadows.ShadowSystemProperties.override("sys.asus.ota.partition", "1");
		java.io.File cache = new java.io.File("/cache");
		// /cache is created only if it is missing, and deleted afterwards only if this test made
		// it.
		boolean made = cache.mkdirs();
		try {
			mServer.queue(replace(ROOT + "/DownloadAndUpdate/PkgURL", mServer.fileUrl("pkg.dd")),
					exec(ROOT + "/DownloadAndUpdate", "corr-9"));
			Host.binder(mService).doDMSession();
			Host.idleUntil("enlarge prompt", () -> mReg.getState() == DMClientState.CONFIRM_ENLARGE_DIALOG);
		} finally {
			if (made)
				cache.delete();
		}
		Host.deliverServices();
		tapNotification(R.string.download_notification_title);
		DMDialog enlarge = (DMDialog) Host.nextActivity();
		assertTrue(enlarge instanceof com.teltario.dm.mmi.dialog.ConfirmEnlargeDialog);
		// The neutral button on the enlarge prompt declines it, which is reported as 401.
		enlarge.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("401", report().text("Item/Data"));
	}

	private void onWifi() {
		NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so the name is set to WIFI by reflection.
		org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
	}

	@Test
	public void forcePackageInstallsByAlarmWhileScreenOffAndPromptsAtScreenOn() throws Exception {
		onWifi();
		mServer.serve("force.dd", ("<media><objectURI>" + mServer.fileUrl("pkg.zip") + "</objectURI><size>"
				+ mPackage.length + "</size><name>force.zip</name><installParam>priority=force</installParam></media>").getBytes());
		mServer.queue(replace(ROOT + "/DownloadAndUpdate/PkgURL", mServer.fileUrl("force.dd")),
				exec(ROOT + "/DownloadAndUpdate", "corr-f"));
		Host.binder(mService).doDMSession();
		Host.idleUntil("ready update", () -> mReg.getState() == DMClientState.CONFIRM_UPDATE_DIALOG);
		// A force package reaches the update state without starting any activity; the install
		// prompt appears once the screen turns on.
		assertTrue(shadowOf(Host.app()).peekNextStartedActivity() == null);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idleUntil("prompt at screen on", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		assertTrue(Host.nextActivity() instanceof ConfirmUPDialog);
		// Turning the screen off schedules the executeupdate alarm, and firing that alarm installs
		// the package with no prompt.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idleUntil("screen off", () -> true);
		AlarmManager alarms = Host.app().getSystemService(AlarmManager.class);
		android.app.PendingIntent execute = shadowOf(alarms).getNextScheduledAlarm().operation;
		assertEquals("com.teltario.dm.DMService.executeupdate", shadowOf(execute).getSavedIntent().getAction());
		execute.send();
		Host.deliverServices();
		Host.idleUntil("install", () -> !ShadowRecoverySystem.installed.isEmpty());
	}

	@Test
	public void tmoHandlerDownloadsWithoutAskingAndOnlyNotifies() throws Exception {
		// Both static config names are swapped before the service restarts, and they are put back
		// in finally so the other tests keep the default handler and notifier.
		org.robolectric.util.ReflectionHelpers.setStaticField(DMConfig.class, "mFumoHandlerName", "TmoFumoHandler");
		org.robolectric.util.ReflectionHelpers.setStaticField(DMConfig.class, "mProgressClassName", "TmoNotify");
		try {
			mService = Host.startService();
			mServer.queue(replace(ROOT + "/DownloadAndUpdate/PkgURL", mServer.fileUrl("pkg.dd")),
					exec(ROOT + "/DownloadAndUpdate", "corr-t"));
			Host.binder(mService).doDMSession();
			NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
			Host.idleUntil("update notification", () -> shadowOf(manager).getAllNotifications().stream().anyMatch(
					n -> Host.app().getString(R.string.update_notification_title).equals(shadowOf(n).getContentTitle())));
			// The whole package, 200000 bytes, must be in the FUMODELTA storage item, while no
			// activity has been started.
			assertEquals(mPackage.length, com.teltario.dmlib.vdm.FumoJobs.readAll(com.teltario.dmlib.vdm.VdmEngine.getStorage()
					.openInputStream(com.teltario.dmlib.vdm.PLStorage.ItemType.FUMODELTA)).length);
			assertTrue(shadowOf(Host.app()).peekNextStartedActivity() == null);
		} finally {
			org.robolectric.util.ReflectionHelpers.setStaticField(DMConfig.class, "mFumoHandlerName", "DefaultFumoHandler");
			org.robolectric.util.ReflectionHelpers.setStaticField(DMConfig.class, "mProgressClassName", "DefaultNotify");
		}
	}

	private android.app.PendingIntent enlargeAlarm() {
		AlarmManager alarms = Host.app().getSystemService(AlarmManager.class);
		// Returns the first scheduled alarm whose saved intent has the executeenlarge action, or
		// null while none is scheduled.
		return shadowOf(alarms).getScheduledAlarms().stream().map(alarm -> alarm.operation).filter(
				op -> "com.teltario.dm.DMService.executeenlarge".equals(shadowOf(op).getSavedIntent().getAction()))
				.findFirst().orElse(null);
	}

	@Test
	public void forcePackageWithoutSpaceEnlargesByAlarmWhileScreenOff() throws Exception {
		onWifi();
		ShadowStatFs.registerStats("/cache", 10, 10, 10);
		org.robolectric.shadows.ShadowSystemProperties.override("sys.asus.ota.partition", "1");
		mServer.serve("force.dd", ("<media><objectURI>" + mServer.fileUrl("pkg.zip") + "</objectURI><size>"
				+ mPackage.length + "</size><installParam>priority=force</installParam></media>").getBytes());
		java.io.File cache = new java.io.File("/cache");
		boolean made = cache.mkdirs();
		try {
			mServer.queue(replace(ROOT + "/DownloadAndUpdate/PkgURL", mServer.fileUrl("force.dd")),
					exec(ROOT + "/DownloadAndUpdate", "corr-e"));
			Host.binder(mService).doDMSession();
			Host.idleUntil("enlarge alarm", () -> enlargeAlarm() != null);
		} finally {
			if (made)
				cache.delete();
		}
		// Firing the alarm reboots into recovery; the recovery command file left in the download
		// cache directory is removed afterwards.
		enlargeAlarm().send();
		Host.deliverServices();
		android.os.PowerManager power = Host.app().getSystemService(android.os.PowerManager.class);
		assertEquals("recovery", shadowOf(power).getRebootReasons().get(0));
		new java.io.File(android.os.Environment.getDownloadCacheDirectory(), "recovery/command").delete();
	}

	@Test
	public void userRequestAsksServerForUpdateUnlessConfigForbids() throws Exception {
		// A user-started session sends the report with the user-request alert type. With
		// mAllowCIDMSession false the call must throw RemoteException, and the flag is restored in
		// finally.
		Host.binder(mService).doCIDMSession();
		DMServerStandIn.Node alert = report();
		assertEquals("org.openmobilealliance.dm.firmwareupdate.userrequest", alert.text("Item/Meta/Type"));
		org.robolectric.util.ReflectionHelpers.setStaticField(DMConfig.class, "mAllowCIDMSession", false);
		try {
			Host.binder(mService).doCIDMSession();
			org.junit.Assert.fail("allowed");
		} catch (android.os.RemoteException expected) {
		} finally {
			org.robolectric.util.ReflectionHelpers.setStaticField(DMConfig.class, "mAllowCIDMSession", true);
		}
	}

	@Test
	public void resultIsShownAndReportedAfterReboot() throws Exception {
		java.io.File recovery = new java.io.File("/cache/recovery");
		// Records whether /cache already existed, so that only directories made here are removed.
		boolean madeCache = !recovery.getParentFile().exists();
		recovery.mkdirs();
		try {
			// A status file holding 200, a registry result of -1 and State 60 in the tree make the
			// boot broadcast show the success dialog.
			java.nio.file.Files.write(new java.io.File(recovery, "fota_status").toPath(), "200\n".getBytes());
			mReg.setFotaResult(-1);
			DMTree.getDMTree().replaceIntValue(ROOT + "/State", 60);
			Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			Host.idleUntil("boot", () -> true);
			Host.deliverServices();
			Host.idleUntil("result dialog", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
			assertTrue(Host.nextActivity() instanceof com.teltario.dm.mmi.dialog.AlertFirmwareUpgradeSuccess);
		} finally {
			new java.io.File(recovery, "fota_status").delete();
			if (madeCache) {
				recovery.delete();
				recovery.getParentFile().delete();
			}
		}
		AlarmManager alarms = Host.app().getSystemService(AlarmManager.class);
		// The result report goes out by a retry alarm; each retry alarm's saved intent is
		// broadcast directly so the report is sent now.
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if ("com.teltario.dm.DMService.RetryBroadcastReceiver.retry".equals(intent.getAction()))
				Host.app().sendBroadcast(intent);
		}
		DMServerStandIn.Node alert = report();
		assertEquals("200", alert.text("Item/Data"));
	}

	@Test
	public void pollingAndCheckForUpdate() throws Exception {
		// a build of last month
		long buildTime = android.os.Build.TIME;
		// 30L keeps the product in long arithmetic: 30 * 24 * 3600 * 1000 is 2592000000 ms, which
		// is above Integer.MAX_VALUE and would overflow as an int.
		buildTime(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
		try {
			pollingAndCheck();
		} finally {
			buildTime(buildTime);
		}
	}

	/**
	 * Sets Build.TIME and clears the receiver's three static calendar fields, so the next boot
	 * broadcast works from the new build time; finally calls it again with the real value.
	 */
	private static void buildTime(long pTime) {
		org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "TIME", pTime);
		for (String cal : new String[] { "mCal", "mCal_after6M", "mCal_after18M" })
			org.robolectric.util.ReflectionHelpers.setStaticField(BootCompletedReceiver.class, cal, null);
	}

	private void pollingAndCheck() throws Exception {
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idleUntil("boot", () -> true);
		AlarmManager alarms = Host.app().getSystemService(AlarmManager.class);
		Intent polling = null;
		// Picks the doFotaPolling alarm that the boot broadcast scheduled; broadcasting its intent
		// runs one polling session.
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if ("com.teltario.dm.DMService.doFotaPolling".equals(intent.getAction()))
				polling = intent;
		}
		Host.app().sendBroadcast(polling);
		Host.idleUntil("polling session", () -> {
			Host.deliverServices();
			return mWatcher.ends >= 1;
		});
		// The polling session must be the server's first request.
		assertEquals(1, mServer.received.size());

		// With the last check time at 0, the button reads check_for_update; tapping it runs a
		// second session that stores a new check time.
		mReg.setLastUpdateCheckTime(0);
		SystemUpdateActivity activity = org.robolectric.Robolectric.buildActivity(SystemUpdateActivity.class).setup().get();
		assertEquals(Host.app().getString(R.string.check_for_update),
				((TextView) activity.findViewById(R.id.check_fw)).getText().toString());
		activity.findViewById(R.id.check_fw).performClick();
		Host.idleUntil("user session", () -> {
			Host.deliverServices();
			return mServer.received.size() == 2 && mReg.getLastUpdateCheckTime() > 0;
		});

		// polling stopped (over 18 months) while the build is judged younger: boot checks rerun,
		// in a new receiver as Android makes one for each broadcast
		mReg.setFotaPollingInterval(Long.MAX_VALUE);
		new BootCompletedReceiver().onReceive(Host.app(), polling);
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm ->
				"com.teltario.dm.DMService.delayBootCompleted".equals(shadowOf(alarm.operation).getSavedIntent().getAction())));
	}

	@Test
	public void notificationActivityOpensInstallPrompt() throws Exception {
		// The bind intent for IDMService is answered with the service's own binder, so the
		// notification activity talks to mService.
		Intent bind = new Intent(IDMService.class.getName()).setClass(Host.app(), DMService.class);
		shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(Host.app(), DMService.class), mService.onBind(bind));
		org.robolectric.Robolectric.buildActivity(ConfirmUpdateNotification.class,
				new Intent("cm.asus.dm.fumo.notification")).setup();
		Host.idleUntil("install prompt", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		assertTrue(Host.nextActivity() instanceof ConfirmUPDialog);
	}

	@Test
	public void fotaErrorReportShowsTextForItsExtra() throws Exception {
		// The extra's value selects which failure text the dialog shows.
		Intent intent = new Intent(Host.app(), com.teltario.dm.mmi.dialog.AlertFotaErrorReportDialog.class)
				.putExtra("com.teltario.dm.fotafaildialog", "com.teltario.dm.showfumofaildialog");
		android.app.Activity dialog = org.robolectric.Robolectric.buildActivity(
				com.teltario.dm.mmi.dialog.AlertFotaErrorReportDialog.class, intent).setup().get();
		assertEquals("The firmware update failed.",
				((TextView) dialog.findViewById(R.id.dm_dialog_info_text_id)).getText().toString());
	}
}
