package com.teltario.dm;

import static com.teltario.stubs.DMServerStandIn.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.dm.mmi.dialog.AlertMultiChoiceDialog;
import com.teltario.dm.mmi.dialog.AlertSingleChoiceDialog;
import com.teltario.dm.mmi.dialog.DMDialog;
import com.teltario.stubs.DMServerStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIAlertTest {
	private DMServerStandIn mServer;
	private DMService mService;
	private DMClient mClient;

	@Before
	public void setUp() throws Exception {
		mServer = Host.server();
		Host.device(mServer.url());
		mService = Host.startService();
		mClient = Robolectric.buildActivity(DMClient.class).setup().get();
		Host.idleUntil("bound", () -> mClient.findViewById(R.id.dmButton).isEnabled());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Runs a session whose server sends pAlert, and opens the dialog the app starts for it. */
	private DMDialog dialogFor(String pAlert) throws Exception {
		mServer.queue(pAlert);
		mClient.findViewById(R.id.dmButton).performClick();
		Host.idleUntil("dialog", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		return (DMDialog) Host.nextActivity();
	}

	/** Waits for the session end and returns the Status the client gave the alert. */
	private DMServerStandIn.Node alertStatus() throws Exception {
		Host.idleUntil("session end", () -> Host.status(mClient).contains("Completed"));
		List<DMServerStandIn.Node> statuses = mServer.sent("Status");
		for (DMServerStandIn.Node status : statuses) {
			if ("Alert".equals(status.text("Cmd")))
				return status;
		}
		throw new AssertionError("no Status for the alert");
	}

	private void press(DMDialog pDialog, int pButton) throws Exception {
		pDialog.getButton(pButton).performClick();
		Host.idleUntil("click", () -> true);
	}

	@Test
	public void confirmYesAndNo() throws Exception {
		DMDialog dialog = dialogFor(alert("1101", "MAXDT=60", "Install the profile?"));
		assertEquals("Install the profile?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("200", alertStatus().text("Data"));

		dialog = dialogFor(alert("1101", "", "Again?"));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		Host.idleUntil("second status", () -> mServer.sent("Status").stream().filter(s -> "304".equals(s.text("Data"))).count() == 1);
	}

	@Test
	public void inputTextComesBack() throws Exception {
		DMDialog dialog = dialogFor(alert("1102", "IT=A&ET=T&MAXLEN=20", "Your name?"));
		((EditText) dialog.findViewById(R.id.plain_input_field)).setText("Alice");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		DMServerStandIn.Node status = alertStatus();
		assertEquals("200", status.text("Data"));
		assertEquals("Alice", status.text("Item/Data"));
	}

	@Test
	public void singleChoice() throws Exception {
		AlertSingleChoiceDialog dialog = (AlertSingleChoiceDialog) dialogFor(alert("1103", "", "Pick", "red", "green", "blue"));
		dialog.onClick(null, 2);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		DMServerStandIn.Node status = alertStatus();
		assertEquals("200", status.text("Data"));
		assertEquals("3", status.text("Item/Data"));
	}

	@Test
	public void multipleChoiceWithShortTitle() throws Exception {
		AlertMultiChoiceDialog dialog = (AlertMultiChoiceDialog) dialogFor(alert("1104", "DR=1", "?", "a", "b", "c"));
		dialog.onClick(null, 2, true);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		DMServerStandIn.Node status = alertStatus();
		assertEquals(2, status.all("Item").size());
		assertEquals("1", status.all("Item").get(0).text("Data"));
		assertEquals("3", status.all("Item").get(1).text("Data"));
	}

	@Test
	public void everyDialogOpensFromDialogFactory() {
		for (DMService.DialogId id : DMService.DialogId.values()) {
			UIAlertParaDescriptor descriptor = new UIAlertParaDescriptor();
			descriptor.mDialogContent = "content";
			descriptor.mChoiceOptions = new String[] { "one", "two" };
			descriptor.mInputType = "ALPHANUMERIC";
			descriptor.mEchoType = "PLAIN";
			mService.setUIAlertParaDescriptor(descriptor);
			mService.showDMDialog(id.ordinal(), null, 0);
			Activity dialog = Host.nextActivity();
			assertNotNull(id.name(), dialog);
			assertFalse(id.name(), dialog.isFinishing());
		}
	}
}
