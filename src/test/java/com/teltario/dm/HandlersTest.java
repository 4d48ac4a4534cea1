/*
 * Runs DM sessions against DMServerStandIn and checks that node handlers reach the platform data
 * behind them: the preferred row of the telephony provider, system properties, the e-mail service
 * bound to EmailStandIn, the tree's accounts, and a reboot into recovery. setUp prepares the
 * provider, the e-mail binding and the default tree. Each test then creates its own DMService,
 * queues the server's commands and starts a session through the IDMService binder. It waits on a
 * Host.Watcher for the session's end before reading what the server received or what changed.
 */
package com.teltario.dm;

import static com.teltario.stubs.DMServerStandIn.add;
import static com.teltario.stubs.DMServerStandIn.get;
import static com.teltario.stubs.DMServerStandIn.replace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.teltario.dm.mmi.dialog.DMDialog;
import com.teltario.provisioning.IDmPersister;
import com.teltario.provisioning.oma.AppAuth;
import com.teltario.provisioning.oma.Application;
import com.teltario.stubs.DMServerStandIn;
import com.teltario.stubs.EmailStandIn;
import com.teltario.stubs.TelephonyProviderStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
	/**
	 * The table the APN handlers read and write. setUp registers TelephonyProviderStandIn under
	 * the telephony authority, so this URI resolves to it.
	 */
	private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
	private DMServerStandIn mServer;
	/**
	 * Registered as the binder for the IManageEMail action. Its recvHost field is what the e-mail
	 * nodes read and write.
	 */
	private EmailStandIn mEmail = new EmailStandIn();

	@Before
	public void setUp() throws Exception {
		mServer = Host.server();
		Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "telephony");
		// The single APN row, marked preferred. Every APN node in these tests reads or changes
		// this row; for example, a Get of the APN node returns "internet".
		ContentValues apn = new ContentValues();
		apn.put("name", "Carrier");
		apn.put("apn", "internet");
		apn.put("type", "mms");
		apn.put("preferred", 1);
		Host.app().getContentResolver().insert(CARRIERS, apn);
		shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.teltario.dm.IManageEMail"),
				new ComponentName("com.teltario.email", "ManageEMail"), mEmail);
		// Resets the app's singletons and writes the default tree with its account at this
		// server's URL, so each test starts without state left by an earlier one.
		Host.device(mServer.url());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Reads pColumn of the first row. The tests keep at most one row, so this is the preferred
	 * APN. It is only called while that row exists.
	 */
	private String apnColumn(String pColumn) {
		Cursor cursor = Host.app().getContentResolver().query(CARRIERS, new String[] { pColumn }, null, null, null);
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}

	@Test
	public void defaultTreeReachesApnAndVersions() throws Exception {
		// Tree kind 1 from treedev. The queued commands run in order in one session: read the APN,
		// replace it, then read the firmware version and the manufacturer.
		Host.useTree(1, R.raw.treedev, mServer.url());
		DMService service = Host.startService();
		mServer.queue(get("./Settings/APN-1/APN"), replace("./Settings/APN-1/APN", "new.apn"), get("./DevDetail/FwV"),
				get("./DevInfo/Man"));
		Host.Watcher watcher = Host.watch(service);
		Host.binder(service).doDMSession();
		watcher.awaitEnds(1);
		assertEquals("internet", mServer.resultFor("./Settings/APN-1/APN"));
		assertEquals("new.apn", apnColumn("apn"));
		// The manufacturer node is compared with the same property, falling back to "Unknow" when
		// it is unset.
		assertEquals(SystemProperties.get("ro.product.manufacturer", "Unknow"), mServer.resultFor("./DevInfo/Man"));
		assertTrue(mServer.resultFor("./DevDetail/FwV").contains(".."));
	}

	@Test
	public void tmoTreeReachesNapdefConEmailAndDM11Account() throws Exception {
		// Tree kind 5 from treetmo. The second server is created up front so that its URL can be
		// written into the TMO account during the first session.
		Host.useTree(5, R.raw.treetmo, mServer.url());
		DMService service = Host.startService();
		DMServerStandIn second = Host.server();
		try {
			mEmail.recvHost = "imap.example";
			// The Replace of the receive port with "abc" is expected to fail with 500 while the
			// session goes on. The NAP address under Con changes the same row the NAPDEF node
			// reads. The RecvHost commands go through EmailStandIn. The last Replace moves the TMO
			// account to the second server.
			mServer.queue(replace("./Applications/Email/RecvPort", "abc"), get("./Applications/NAPDEF/APN-1/Addr"), replace("./SyncML/DM/Con/Def_con/NAP/Addr", "con.apn"),
					get("./Applications/Email/RecvHost"), replace("./Applications/Email/RecvHost", "imap2.example"),
					get("./SyncML/DM/DMAcc/TMO/Addr"), replace("./SyncML/DM/DMAcc/TMO/Addr", second.url()));
			Host.Watcher watcher = Host.watch(service);
			Host.binder(service).doDMSession();
			watcher.awaitEnds(1);
			assertEquals("500", mServer.statusFor("Replace", "./Applications/Email/RecvPort"));
			assertEquals("internet", mServer.resultFor("./Applications/NAPDEF/APN-1/Addr"));
			assertEquals("con.apn", apnColumn("apn"));
			assertEquals("imap.example", mServer.resultFor("./Applications/Email/RecvHost"));
			assertEquals("imap2.example", mEmail.recvHost);
			// The Get ran before the Replace, so it still reports the first server's URL, which
			// pointTreeAt wrote.
			assertEquals(mServer.url(), mServer.resultFor("./SyncML/DM/DMAcc/TMO/Addr"));
			// the new server: a change through another copy of the APN, a DM 1.1 account changed and added
			second.queue(replace("./Applications/Email/To-NAP", "pref.new"), replace("./SyncML/DM/Con/Def_con/PX/Addr",
					"proxy.example"), replace("./SyncML/DM/DMAcc/TMO/UserName", "bob"), add("./SyncML/DM/DMAcc/Acc2",
					"node", null), add("./SyncML/DM/DMAcc/Acc2/Addr", "chr", "http://acc2.example/dm"),
					replace("./SyncML/DM/DMAcc/Acc2/Addr", "http://acc2.example/dm2"), get("./DMAcc/Acc2/AppAddr/APPSRV/Addr"));
			// This session goes to the second server because the TMO account now holds its URL.
			// The watcher counts from its creation, hence two ends.
			Host.binder(service).doDMSession();
			watcher.awaitEnds(2);
			assertEquals(2, second.received.size());
			assertEquals("pref.new", apnColumn("apn"));
			assertEquals("proxy.example", apnColumn("proxy"));
			// The UserName Replace lands in tree.xml as AAuthName, which is read back here as raw
			// XML.
			assertTrue(Host.tree().contains("name=\"AAuthName\" format=\"chr\" type=\"text/plain\">bob<"));
			// Acc2 was added under the ./SyncML/DM path and is read under the ./DMAcc path; the
			// value shown is the one from the later Replace.
			assertEquals("http://acc2.example/dm2", second.resultFor("./DMAcc/Acc2/AppAddr/APPSRV/Addr"));
		} finally {
			second.stop();
		}
	}

	@Test
	public void provisioningAppSetsAccount() throws Exception {
		DMService service = Host.startService();
		byte[] nonce = { 'p', (byte) 0x9f, 0, 'v' };
		// This server accepts only this account, with this nonce.
		DMServerStandIn provisioned = Host.server().account("prov", "provpw", "DIGEST", nonce);
		try {
			Application app = new Application();
			app.name = "Provisioned";
			app.provider_ID = "prov-server";
			app.address = provisioned.url();
			// The same nonce is passed Base64-encoded, so that the client's first digest
			// credential is built from the nonce the server holds.
			app.appauthList.add(new AppAuth("APPSRV", "DIGEST", "prov", "provpw",
					Base64.getEncoder().encodeToString(nonce)));
			// Provisioning goes through the IDmPersister binder, and setDMProvisioning starts a
			// session to app.address.
			IDmPersister persister = IDmPersister.Stub.asInterface(service.onBind(new Intent(IDmPersister.class.getName())));
			Host.Watcher watcher = Host.watch(service);
			persister.setDMProvisioning(app);
			watcher.awaitEnds(1);
			// the first credential, made with the provisioned nonce, holds
			assertEquals(1, provisioned.received.size());
		} finally {
			provisioned.stop();
		}
		Application noAddress = new Application();
		noAddress.name = "NoAddress";
		// An Application with only a name is written straight into the current tree. The write
		// must complete without an address and leave the name in tree.xml.
		new ProvisioningDM(service, com.teltario.dmlib.tree.DMTree.getDMTree(), null).writeToTree(noAddress);
		assertTrue(Host.tree().contains(">NoAddress<"));
	}

	@Test
	public void emailNodesFailWithoutServiceOrPreferredApn() throws Exception {
		Host.useTree(5, R.raw.treetmo, mServer.url());
		DMService service = Host.startService();
		// With the table empty there is no preferred APN, and the unbindable action leaves no
		// e-mail service, so both e-mail nodes are expected to answer 500.
		Host.app().getContentResolver().delete(CARRIERS, null, null);
		shadowOf(Host.app()).declareActionUnbindable("com.teltario.dm.IManageEMail");
		mServer.queue(replace("./Applications/Email/To-NAP", "pref.new"), get("./Applications/Email/RecvHost"));
		Host.Watcher watcher = Host.watch(service);
		Host.binder(service).doDMSession();
		watcher.awaitEnds(1);
		assertEquals("500", mServer.statusFor("Replace", "./Applications/Email/To-NAP"));
		assertEquals("500", mServer.statusFor("Get", "./Applications/Email/RecvHost"));
	}

	@Test
	public void enlargeYesRebootsIntoRecovery() throws Exception {
		DMService service = Host.startService();
		// Opens the enlarge confirmation directly, without a session. The dialog is started as an
		// activity.
		service.showDMDialog(DMService.DialogId.CONFIRM_ENLARGE.ordinal(), null, 0);
		DMDialog dialog = (DMDialog) Host.nextActivity();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil("reboot", () -> true);
		PowerManager power = Host.app().getSystemService(PowerManager.class);
		assertEquals("recovery", shadowOf(power).getRebootReasons().get(0));
		// The click leaves the recovery command file on disk. It is deleted at the end so that
		// later tests don't find it.
		File command = new File(Environment.getDownloadCacheDirectory(), "recovery/command");
		assertTrue(new String(Files.readAllBytes(command.toPath())).contains("--enlarge_partition"));
		command.delete();
	}
}
