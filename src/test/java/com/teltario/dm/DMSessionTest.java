/*
 * Runs whole DM sessions under Robolectric against the local server in mServer. Each test queues
 * server commands, starts a session through the DMClient buttons or the service binder, and waits
 * for the end through the status text or a Host.Watcher. It then checks what the server received
 * or sent and the saved tree.
 */
package com.teltario.dm;

import static com.teltario.stubs.DMServerStandIn.add;
import static com.teltario.stubs.DMServerStandIn.alert;
import static com.teltario.stubs.DMServerStandIn.get;
import static com.teltario.stubs.DMServerStandIn.replace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemProperties;
import android.widget.TextView;

import com.teltario.dm.mmi.dialog.ConfirmDLDialog;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionState;
import com.teltario.stubs.DMServerStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DMSessionTest {
	private DMServerStandIn mServer;
	private DMService mService;

	@Before
	public void setUp() throws Exception {
		// The server starts first so its URL can be given to the device, and the account is made
		// known before the service starts.
		mServer = Host.server();
		Host.device(mServer.url());
		Host.knowAccount(mServer);
		mService = Host.startService();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private DMClient openClient() throws Exception {
		DMClient client = Robolectric.buildActivity(DMClient.class).setup().get();
		// The start button is enabled only once the client has bound to the service.
		Host.idleUntil("bound", () -> client.findViewById(R.id.dmButton).isEnabled());
		return client;
	}

	private void waitForEnd(DMClient pClient, String pEnd) throws Exception {
		try {
			// The status text alone is not enough; the button must also be enabled again. On a
			// timeout the current status is added to the error.
			Host.idleUntil(pEnd, () -> Host.status(pClient).contains(pEnd) && pClient.findViewById(R.id.dmButton).isEnabled());
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " in " + Host.status(pClient));
		}
	}

	@Test
	public void startDMSessionFromClient() throws Exception {
		// The queued commands cover a Get, a Replace, a Get of a node that does not exist, an Add
		// over an existing node, a new Add and a Delete. The asserts below expect 200, 404, 418,
		// 200 and 200.
		mServer.queue(get("./DevInfo/Mod"), replace("./FwUpdate/Flash/PkgName", "newpkg"), get("./DevInfo/Nope"),
				add("./DevInfo/Mod", "chr", "x"), add("./FwUpdate/Flash/Ext", "chr", "added"),
				DMServerStandIn.delete("./FwUpdate/Flash/PkgVersion"));
		DMClient client = openClient();
		client.findViewById(R.id.dmButton).performClick();
		waitForEnd(client, "Completed");
		assertTrue(Host.status(client).contains("DM Session Started"));
		assertTrue(Host.status(client).contains("Connect to " + mServer.url()));
		assertEquals(SystemProperties.get("ro.product.model", "Unknow"), mServer.resultFor("./DevInfo/Mod"));
		assertEquals("200", mServer.statusFor("Replace", "./FwUpdate/Flash/PkgName"));
		assertEquals("404", mServer.statusFor("Get", "./DevInfo/Nope"));
		assertEquals("418", mServer.statusFor("Add", "./DevInfo/Mod"));
		assertEquals("200", mServer.statusFor("Add", "./FwUpdate/Flash/Ext"));
		assertTrue(Host.tree().contains(">newpkg<"));
		assertTrue(Host.tree().contains(">added<"));
		assertEquals("200", mServer.statusFor("Delete", "./FwUpdate/Flash/PkgVersion"));
		assertFalse(Host.tree().contains("\"PkgVersion\""));
	}

	@Test
	public void challengeIsAnsweredWithTheNewNonceAndItIsKept() throws Exception {
		// random nonces hold control bytes most of the time
		mServer.challenge(new byte[] { 'n', 5, (byte) 0xF3, 0 });
		Host.Watcher watcher = Host.watch(mService);
		Host.binder(mService).doDMSession();
		watcher.awaitEnds(1);
		// The first session takes two messages: the one the server challenged, and the retry that
		// carries the 1201 alert.
		assertEquals("1201", mServer.received.get(1).text("SyncBody/Alert/Data"));
		Host.binder(mService).doDMSession();
		watcher.awaitEnds(2);
		// the second session's first credential holds
		assertEquals(3, mServer.received.size());
		assertEquals(SessionState.COMPLETE.ordinal(), watcher.lastState);
	}

	@Test
	public void failingCommandGetsCommandFailedAndTheSessionGoesOn() throws Exception {
		// MAXDT=ten cannot be parsed, so the alert gets Status 500 while the Get after it is still
		// answered.
		mServer.queue(alert("1101", "MAXDT=ten", "Go on?"), get("./DevInfo/Mod"));
		Host.Watcher watcher = Host.watch(mService);
		Host.binder(mService).doDMSession();
		watcher.awaitEnds(1);
		assertEquals("500", mServer.sent("Status").stream().filter(s -> "Alert".equals(s.text("Cmd"))).findFirst()
				.get().text("Data"));
		assertNotNull(mServer.resultFor("./DevInfo/Mod"));
		assertEquals(SessionState.COMPLETE.ordinal(), watcher.lastState);
	}

	@Test
	public void cancelDMSession() throws Exception {
		mServer.queue(alert("1101", "", "Go on?"));
		DMClient client = openClient();
		client.findViewById(R.id.dmButton).performClick();
		// Waits until a session is under way, with the cancel button enabled and a message at the
		// server, so the cancel hits the waiting confirm alert.
		Host.idleUntil("waiting alert " + Host.status(client), () -> client.findViewById(R.id.dmCancel).isEnabled() && !mServer.received.isEmpty());
		client.findViewById(R.id.dmCancel).performClick();
		// the cancel is reported to the server in a session of its own (generic alert 401)
		waitForEnd(client, "Completed");
		String alerts = "";
		for (DMServerStandIn.Node alert : mServer.sent("Alert")) {
			alerts += alert.text("Data") + alert.text("Item/Data") + " ";
		}
		// The alerts' codes and item data are concatenated, so "1226401" is a generic alert whose
		// data is 401.
		assertTrue(alerts, alerts.contains("1223") && alerts.contains("1226401"));
		// The second Status sent carries 214, the answer a confirm alert gets when no confirmation
		// came.
		assertEquals("214", mServer.sent("Status").get(1).text("Data"));
		assertFalse(client.findViewById(R.id.dmCancel).isEnabled());
	}

	@Test
	public void unreachableServerIsLoggedAndCopiedToSdcard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DMClient client = openClient();
		client.findViewById(R.id.btn_copy_sdcard).performClick();
		// Before any failed connection there is no error file to copy, and a toast says so.
		assertEquals("Not find Error connection file!!", ShadowToast.getTextOfLatestToast());
		mServer.stop();
		client.findViewById(R.id.dmButton).performClick();
		waitForEnd(client, "Aborted");
		String log = new String(Files.readAllBytes(Host.app().getFileStreamPath("conn_error.xml").toPath()));
		assertTrue(log.contains(mServer.url()));
		File sdcard = new File("/sdcard");
		// Remembers whether the test created the directory, so the cleanup removes only what the
		// test made.
		boolean made = sdcard.mkdirs();
		File copy = new File(sdcard, "conn_error_record.txt");
		try {
			client.findViewById(R.id.btn_copy_sdcard).performClick();
			assertEquals(log, new String(Files.readAllBytes(copy.toPath())));
		} finally {
			copy.delete();
			if (made)
				sdcard.delete();
		}
	}

	@Test
	public void abortedSessionRetriesByAlarm() throws Exception {
		DMClient client = openClient();
		mServer.refuse = true;
		client.findViewById(R.id.dmButton).performClick();
		waitForEnd(client, "Aborted");
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// The retry is the intent saved in the PendingIntent of the next scheduled alarm, and it
		// is sent again by hand.
		Intent retry = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		mServer.refuse = false;
		Host.app().sendBroadcast(retry);
		waitForEnd(client, "Completed");
		// Only the retried session's message is in received, so the refused attempt recorded
		// nothing there.
		assertEquals(1, mServer.received.size());
	}

	@Test
	public void setDMEngineDebugable() throws Exception {
		IDMService service = Host.binder(mService);
		Host.Watcher watcher = Host.watch(mService);
		service.setDMEngineDebugable(true);
		assertTrue(DMCRegistryManager.getInstance(mService).isDMDebugable());
		service.doDMSession();
		watcher.awaitEnds(1);
		// the engine logs every message at debug level
		assertFalse(ShadowLog.getLogsForTag("DMSession").isEmpty());
		ShadowLog.clear();
		service.setDMEngineDebugable(false);
		assertFalse(DMCRegistryManager.getInstance(mService).isDMDebugable());
		service.doDMSession();
		watcher.awaitEnds(2);
		assertTrue(ShadowLog.getLogsForTag("DMSession").isEmpty());
	}

	@Test
	public void modifyUIOpensConfirmDownloadDialog() throws Exception {
		DMCRegistryManager reg = DMCRegistryManager.getInstance(mService);
		reg.setDLName("update-1.zip");
		reg.setDLTotalSize(2048);
		DMClient client = openClient();
		client.findViewById(R.id.modify_ui_dialog).performClick();
		// The dialog is started by a service, so the services must be delivered before the next
		// activity can be read.
		Host.deliverServices();
		Host.idleUntil("dialog", () -> true);
		ConfirmDLDialog dialog = (ConfirmDLDialog) Host.nextActivity();
		String text = ((TextView) dialog.findViewById(R.id.confirm_download_text_2)).getText().toString();
		// The dialog's text must contain the download name that was stored in the registry above.
		assertTrue(text, text.contains("update-1.zip"));
	}
}
