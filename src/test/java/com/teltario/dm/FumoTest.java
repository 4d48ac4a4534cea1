package com.teltario.dm;

import static com.teltario.stubs.DMServerStandIn.exec;
import static com.teltario.stubs.DMServerStandIn.replace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.teltario.dm.DMClient.DMClientState;
import com.teltario.dm.mmi.dialog.ConfirmDLDialog;
import com.teltario.dm.mmi.dialog.ConfirmUPDialog;
import com.teltario.dm.mmi.dialog.DMDialog;
import com.teltario.dmlib.tree.DMTree;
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
	private byte[] mPackage = new byte[200000];

	@Before
	public void setUp() throws Exception {
		mServer = Host.server();
		Host.device(mServer.url());
		ShadowStatFs.registerStats("/cache", 100000, 100000, 100000);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(Host.app(), DMClient.class);
		shadowOf(Host.app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
		mPackage[0] = 'P';
		mPackage[1] = 'K';
		mPackage[2] = 3;
		mPackage[3] = 4;
		mServer.serve("pkg.zip", mPackage);
		mServer.serve("pkg.dd", ("<media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\"><objectURI>"
				+ mServer.fileUrl("pkg.zip") + "</objectURI><size>" + mPackage.length
				+ "</size><type>application/zip</type><name>update-2.0.zip</name><description>Fixes the radio</description>"
				+ "<installNotifyURI>" + mServer.url().replace("/dm", "/notify") + "</installNotifyURI></media>").getBytes());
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
		mServer.queue(replace(ROOT + "/DownloadAndUpdate/PkgURL", mServer.fileUrl("pkg.dd")),
				exec(ROOT + "/DownloadAndUpdate", "corr-7"));
		Host.binder(mService).doDMSession();
		Host.idleUntil("download prompt", () -> mReg.getState() == DMClientState.CONFIRM_DOWNLOAD_DIALOG);
	}

	/** Taps the latest notification, as the user would, and delivers what it starts. */
	private void tapNotification() throws Exception {
		NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
		java.util.List<Notification> all = shadowOf(manager).getAllNotifications();
		all.get(all.size() - 1).contentIntent.send();
		Host.idleUntil("tap", () -> true);
		Host.deliverServices();
		Host.idleUntil("dialog", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
	}

	@Test
	public void downloadAndUpdateOnMobileData() throws Exception {
		execDownloadAndUpdate();
		assertEquals("202", mServer.statusFor("Exec", ROOT + "/DownloadAndUpdate"));
		tapNotification();
		ConfirmDLDialog download = (ConfirmDLDialog) Host.nextActivity();
		String text = ((TextView) download.findViewById(R.id.confirm_download_text_2)).getText().toString();
		assertTrue(text, text.contains("update-2.0.zip"));
		download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil("update prompt", () -> mReg.getState() == DMClientState.CONFIRM_UPDATE_DIALOG);
		tapNotification();
		ConfirmUPDialog update = (ConfirmUPDialog) Host.nextActivity();
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil("install", () -> !ShadowRecoverySystem.installed.isEmpty());
		assertEquals(mPackage.length, ShadowRecoverySystem.installed.get(0).length());
	}
}
