package com.teltario.dm;

import static com.teltario.stubs.DMServerStandIn.get;
import static com.teltario.stubs.DMServerStandIn.replace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.teltario.stubs.DMServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DMSessionTest {
	private DMServerStandIn mServer;

	@Before
	public void setUp() throws Exception {
		mServer = Host.server();
		Host.device(mServer.url());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void startDMSessionFromClient() throws Exception {
		mServer.queue(get("./DevInfo/Mod"), replace("./FwUpdate/Flash/PkgName", "newpkg"), get("./DevInfo/Nope"));
		DMClient client = Robolectric.buildActivity(DMClient.class).setup().get();
		Host.idleUntil("bound", () -> client.findViewById(R.id.dmButton).isEnabled());
		client.findViewById(R.id.dmButton).performClick();
		Host.idleUntil("session end", () -> Host.status(client).contains("Completed"));
		assertEquals(SystemProperties.get("ro.product.model", "Unknow"), mServer.resultFor("./DevInfo/Mod"));
		assertEquals("200", mServer.statusFor("./FwUpdate/Flash/PkgName"));
		assertEquals("404", mServer.statusFor("./DevInfo/Nope"));
		assertTrue(Host.tree().contains(">newpkg<"));
		assertTrue(Host.status(client).contains("Connect to " + mServer.url()));
	}
}
