/*
 * Drives the DM service and client screens under Robolectric to check the device-management tree.
 * The tests cover what a first start writes into the tree, switching trees from the client menu,
 * how the screens behave when the bound notify service is dead, and that values persist while a
 * cut tree file is not loaded. Each test starts the service through Host and reads the tree back
 * through the static DMTree.getDMTree(). destory() drops that instance, so the next call loads the
 * tree from storage again.
 */
package com.teltario.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.MenuItem;

import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.VdmEngine;
import com.teltario.dmlib.vdm.PLStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DMTreeTest {

	@Test
	public void firstStartWritesTreeWithDeviceIdAndCredentials() throws Exception {
		// Host.reset() comes first so the service sees a first start and writes a new tree; the
		// device id is set before startService for the same reason.
		Host.reset();
		shadowOf(Host.app().getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("352356028791299");
		DMService service = Host.startService();
		String tree = Host.tree();
		assertTrue(tree.contains("IMEI:352356028791299"));
		assertTrue(tree.contains(">AsusDMServer<"));
		// The server account is written, but neither client credential string may appear anywhere
		// in the tree text.
		assertTrue(!tree.contains("Asus_ClientPW") && !tree.contains("Asus_Client_Name"));
		assertEquals(0, DMCRegistryManager.getInstance(service).getCurrentTree());
		// the handlers a session registers answer through the tree: the model from VersionHandler
		com.teltario.dm.util.DMHandlerHelperAsus.registerHandlers(service, DMTree.getDMTree());
		// Robolectric reports "robolectric" as Build.MODEL, so the model node is answered through
		// the handler that was just registered.
		assertEquals("robolectric", DMTree.getDMTree().getStringValue("./DevInfo/Mod"));
	}

	@Test
	public void clientMenuSwitchesTree() throws Exception {
		Host.device(Host.PLACEHOLDER_URL);
		Host.startService();
		DMClient client = Robolectric.buildActivity(DMClient.class).setup().get();
		// The menu is used only after the enabled dmButton shows that the client is bound.
		Host.idleUntil("bound", () -> client.findViewById(R.id.dmButton).isEnabled());
		MenuItem telus = new RoboMenuItem(7);
		client.onOptionsItemSelected(telus);
		assertEquals(7, DMCRegistryManager.getInstance(client).getCurrentTree());
		assertTrue(Host.tree().contains(">TelusDMAcc<"));
		// Restarting the service makes DMTree load the tree that menu item 7 selected, so
		// ./treename comes from that tree.
		Host.startService();
		assertEquals("treetelus", DMTree.getDMTree().getStringValue("./treename"));
	}

	@Test
	public void deadNotifyServiceLeavesTheScreensUp() throws Exception {
		Host.device(Host.PLACEHOLDER_URL);
		Host.startService();
		// the notify service's process is gone: every call on its binder fails
		android.os.Binder dead = new android.os.Binder() {
			@Override
			protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
					throws android.os.RemoteException {
				throw new android.os.DeadObjectException();
			}
		};
		// Any bind to the notify-register interface now returns the binder whose every transaction
		// throws.
		shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(IStatusNotifyRegister.class.getName()),
				new ComponentName(Host.app(), DMService.class), dead);
		DMClient client = Robolectric.buildActivity(DMClient.class).setup().get();
		Robolectric.buildActivity(SystemUpdateActivity.class).setup();
		Host.idleUntil("bound", () -> true);
		// Every bound connection is told that its service went away before the menu is used.
		for (android.content.ServiceConnection connection : shadowOf(Host.app()).getBoundServiceConnections())
			connection.onServiceDisconnected(null);
		client.onOptionsItemSelected(new RoboMenuItem(7));
		assertEquals("No Service exists", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// With no service, the toast is shown and the tree selection stays at 0.
		assertEquals(0, DMCRegistryManager.getInstance(client).getCurrentTree());
	}

	@Test
	public void replacedValueSurvivesAndCutTreeIsNotLoaded() throws Exception {
		Host.device(Host.PLACEHOLDER_URL);
		Host.startService();
		DMTree tree = DMTree.getDMTree();
		tree.replaceStringValue("./FwUpdate/Flash/PkgName", "kept");
		tree.writeToPersistentStorage();
		// destory() drops the in-memory tree, so the next getDMTree() reads the file written just
		// before.
		tree.destory();
		assertEquals("kept", DMTree.getDMTree().getStringValue("./FwUpdate/Flash/PkgName"));
		com.teltario.dmlib.tree.DMNode node = DMTree.getDMTree().getDMNode("./FwUpdate/Flash/PkgName");
		assertEquals("chr text/plain", node.mFormat + " " + node.mType);

		// The full tree is copied to the temp item and the registry is pointed at that item. The
		// main file is then cut to half its length, for example 4000 bytes to 2000, so "kept" can
		// only come from the temp copy.
		PLStorage storage = VdmEngine.getStorage();
		File temp = new File(storage.getFullName(PLStorage.ItemType.TEMP_DMTREE));
		Files.copy(new File(storage.getFullName(PLStorage.ItemType.DMTREE)).toPath(), temp.toPath());
		VdmEngine.getRegistry().setStringValue("pref_key_tree_file", "TEMP_DMTREE");
		RandomAccessFile cut = new RandomAccessFile(storage.getFullName(PLStorage.ItemType.DMTREE), "rw");
		cut.setLength(cut.length() / 2);
		cut.close();
		DMTree.getDMTree().destory();
		assertEquals("kept", DMTree.getDMTree().getStringValue("./FwUpdate/Flash/PkgName"));

		DMTree.getDMTree().destory();
		temp.delete();
		// With the main file cut and the temp copy deleted, no tree loads and getDMTree() returns
		// null.
		assertNull(DMTree.getDMTree());
	}
}
