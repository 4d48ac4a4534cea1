/*
 * Asserts nothing and fails only when a wait times out. The two Gets are queued before the tree is
 * written. knowAccount must follow Host.device because it reads the credentials from that tree.
 */
package com.teltario.dm;

import static com.teltario.stubs.DMServerStandIn.get;

import com.teltario.stubs.DMServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would, with the DM server stand-in: the device gets its id, the
 * tree's account points at the stand-in, DMService starts, DMClient opens and its "start DM
 * Session" is tapped. When the session ends, DMClient's screen and what the server received are
 * printed. Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		DMServerStandIn server = new DMServerStandIn();
		try {
			server.queue(get("./DevInfo/Mod"), get("./DevDetail/SwV"));
			Host.device(server.url());
			// the server knows the device's account and checks its credentials
			Host.knowAccount(server);
			Host.startService();
			DMClient client = Robolectric.buildActivity(DMClient.class).setup().get();
			Host.idleUntil("DMService bound", () -> client.findViewById(R.id.dmButton).isEnabled());
			client.findViewById(R.id.dmButton).performClick();
			// The button is enabled before the tap as well, so a final status word is also
			// required for the session's end to count.
			Host.idleUntil("session end", () -> client.findViewById(R.id.dmButton).isEnabled()
					&& (Host.status(client).contains("Completed") || Host.status(client).contains("Aborted")));
			System.out.println("===== DMClient shows:" + Host.status(client));
			System.out.println("===== The DM server received:");
			for (DMServerStandIn.Node message : server.received) {
				System.out.println(message);
			}
		} finally {
			server.stop();
		}
	}
}
