/*
 * Runs DM sessions whose server sends UI alerts, then checks the dialogs DMService opens and the
 * Status the client returns. dialogFor queues one alert, taps DMClient's start button and opens
 * the activity the app starts. The test then fills in or presses the dialog, and alertStatus waits
 * for the Status answering that alert. alertStatuses counts every Alert Status since setUp, so
 * tests that run several sessions pass the running count. The push-notice tests follow a display
 * alert through the registry flag, the notification and the dialog opened from it.
 */
package com.teltario.dm;

import static com.teltario.stubs.DMServerStandIn.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
		// The button becomes enabled once DMClient has bound DMService.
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
		// The dialog is an activity. The wait ends as soon as its start is recorded, and
		// nextActivity then builds it.
		Host.idleUntil("dialog", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		return (DMDialog) Host.nextActivity();
	}

	/** Waits for the session end and returns the Status the client gave the alert. */
	private DMServerStandIn.Node alertStatus() throws Exception {
		return alertStatus(1);
	}

	/** Waits until the client answered pCount alerts and their session ended; the last answer. */
	private DMServerStandIn.Node alertStatus(int pCount) throws Exception {
		// pCount is counted from one and covers the whole test. For example, a test's third alert
		// waits for 3 statuses and returns index 2. DMClient's status must also show "Completed".
		Host.idleUntil("alert status", () -> alertStatuses().size() >= pCount && Host.status(mClient).contains("Completed"));
		return alertStatuses().get(pCount - 1);
	}

	private List<DMServerStandIn.Node> alertStatuses() {
		List<DMServerStandIn.Node> list = new java.util.ArrayList<DMServerStandIn.Node>();
		// Keeps only the Statuses whose Cmd is Alert, in the order the client sent them.
		for (DMServerStandIn.Node status : mServer.sent("Status")) {
			if ("Alert".equals(status.text("Cmd")))
				list.add(status);
		}
		return list;
	}

	private void press(DMDialog pDialog, int pButton) throws Exception {
		pDialog.getButton(pButton).performClick();
		// Runs one looper pass, so that the click's handling completes before the test reads the
		// result.
		Host.idleUntil("click", () -> true);
	}

	@Test
	public void confirmYesAndNo() throws Exception {
		DMDialog dialog = dialogFor(alert("1101", "MAXDT=60", "Install the profile?"));
		assertEquals("Install the profile?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Yes on a confirm is answered with 200.
		assertEquals("200", alertStatus().text("Data"));

		dialog = dialogFor(alert("1101", "", "Again?"));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		// No is answered with 304, and exactly one such Status is expected across the test.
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
	public void dateTimeIpAndPasswordInputs() throws Exception {
		// a device language with its own digits
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(new java.util.Locale("ar", "EG"));
		try {
			DMDialog dialog = dialogFor(alert("1102", "IT=D", "Day?"));
			android.widget.DatePicker date = find(dialog, android.widget.DatePicker.class);
			// DatePicker months count from zero, so month 11 is sent as 12. The answer is month,
			// day and four-digit year in ASCII digits, even though the locale has its own digits.
			date.updateDate(2026, 11, 24);
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			assertEquals("12242026", alertStatus(1).text("Item/Data"));

			dialog = dialogFor(alert("1102", "IT=T", "Time?"));
			android.widget.TimePicker time = find(dialog, android.widget.TimePicker.class);
			time.setCurrentHour(7);
			time.setCurrentMinute(5);
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			// 7:05 comes back as hour, minute and second, two digits each: 070500.
			assertEquals("070500", alertStatus(2).text("Item/Data"));
		} finally {
			// The original locale is restored before the IP and PIN inputs and before later tests.
			java.util.Locale.setDefault(locale);
		}

		DMDialog dialog = dialogFor(alert("1102", "IT=I&ET=P", "Address?"));
		int[] ids = { R.id.ip_input_field_1, R.id.ip_input_field_2, R.id.ip_input_field_3, R.id.ip_input_field_4 };
		EditText field = (EditText) dialog.findViewById(ids[0]);
		// The IP field rejects 999 and is left empty. Prepending 1 to 55 gives 155, and replacing
		// all three digits with 2 gives 2.
		field.setText("999");
		assertEquals("", field.getText().toString());
		field.setText("55");
		field.getText().insert(0, "1");
		assertEquals("155", field.getText().toString());
		field.getText().replace(0, 3, "2");
		assertEquals("2", field.getText().toString());
		for (int i = 0; i < 4; i++)
			((EditText) dialog.findViewById(ids[i])).setText(Integer.toString(10 + i));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The four fields are joined with dots, in order.
		assertEquals("10.11.12.13", alertStatus(3).text("Item/Data"));

		dialog = dialogFor(alert("1102", "IT=A&ET=P", "PIN?"));
		((EditText) dialog.findViewById(R.id.password_input_field)).setText("s3cret");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("s3cret", alertStatus(4).text("Item/Data"));
	}

	/**
	 * Breadth-first search from the decor view. It returns the first view of pType and fails the
	 * test when there is none.
	 */
	private static <T extends android.view.View> T find(Activity pActivity, Class<T> pType) {
		java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<android.view.View>();
		views.add(pActivity.getWindow().getDecorView());
		while (!views.isEmpty()) {
			android.view.View view = views.poll();
			if (pType.isInstance(view))
				return pType.cast(view);
			if (view instanceof android.view.ViewGroup) {
				for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
					views.add(((android.view.ViewGroup) view).getChildAt(i));
			}
		}
		throw new AssertionError("no " + pType.getSimpleName());
	}

	@Test
	public void singleChoice() throws Exception {
		AlertSingleChoiceDialog dialog = (AlertSingleChoiceDialog) dialogFor(alert("1103", "", "Pick", "red", "green", "blue"));
		// Index 2, counted from zero, is sent as 3, the item's number counted from one.
		dialog.onClick(null, 2);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		DMServerStandIn.Node status = alertStatus();
		assertEquals("200", status.text("Data"));
		assertEquals("3", status.text("Item/Data"));
	}

	@Test
	public void multipleChoiceWithShortTitle() throws Exception {
		AlertMultiChoiceDialog dialog = (AlertMultiChoiceDialog) dialogFor(alert("1104", "DR=1", "?", "a", "b", "c"));
		// Checking index 2 adds item 3. With DR=1, item 1 is also expected among the chosen, so
		// the Status holds two Items, 1 then 3.
		dialog.onClick(null, 2, true);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		DMServerStandIn.Node status = alertStatus();
		assertEquals(2, status.all("Item").size());
		assertEquals("1", status.all("Item").get(0).text("Data"));
		assertEquals("3", status.all("Item").get(1).text("Data"));
	}

	@Test
	public void unansweredConfirmTimesOut() throws Exception {
		dialogFor(alert("1101", "MAXDT=30", "Still there?"));
		// Advances the looper's clock 31 s, past MAXDT=30, so the dialog times out with no answer.
		// The timeout is sent as 214.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
		assertEquals("214", alertStatus().text("Data"));
	}

	/** A display alert stored as push notice: notification, dialog from it, OK clears it. */
	private void pushNotice(int pNumber, String pOptions, String pText, String pTitle, String pContent) throws Exception {
		// pNumber is this alert's place among the test's Alert Statuses. The display alert is
		// answered with 200 and stored. Its notification appears once the started services are
		// delivered.
		mServer.queue(alert("1100", pOptions, pText));
		mClient.findViewById(R.id.dmButton).performClick();
		assertEquals("200", alertStatus(pNumber).text("Data"));
		DMCRegistryManager reg = DMCRegistryManager.getInstance(mService);
		assertTrue(reg.getPushNoticeExist());
		Host.deliverServices();
		android.app.NotificationManager manager = Host.app().getSystemService(android.app.NotificationManager.class);
		android.app.Notification notice = shadowOf(manager).getNotification(33963488);
		assertEquals(pTitle, shadowOf(notice).getContentTitle());
		// Sending the PendingIntent acts as the tap. The service it starts is delivered and opens
		// the push-notice dialog.
		notice.contentIntent.send();
		Host.idleUntil("tap", () -> true);
		Host.deliverServices();
		Host.idleUntil("dialog", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		DMDialog dialog = (DMDialog) Host.nextActivity();
		assertTrue(((TextView) dialog.findViewById(R.id.pushnotice_text_01)).getText().toString().contains(pContent));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// OK clears both the registry flag and the notification.
		assertFalse(reg.getPushNoticeExist());
		assertEquals(null, shadowOf(manager).getNotification(33963488));
	}

	@Test
	public void translatedAndAutolinkPushNotices() throws Exception {
		// The first text carries en_US title and content entries, which become the notification
		// title and the dialog text. The second is plain text, and its notification is expected to
		// be titled Notice.
		pushNotice(1, "MINDT=5&AUTOLINK=0", "<trans><en_US name=\"title\">Hello</en_US><en_US name=\"content\">New offer</en_US></trans>",
				"Hello", "New offer");
		pushNotice(2, "Notice#ASUSAUTOLINK#2", "Visit us", "Notice", "Visit us");
	}

	@Test
	public void storedNoticeIsPostedAgainAtBoot() throws Exception {
		DMCRegistryManager reg = DMCRegistryManager.getInstance(mService);
		reg.setPushNoticeTitle("Kept");
		reg.setPushNoticeContent("kept text");
		reg.setPushNoticeExist(true);
		// A notice stored before boot is posted again after BOOT_COMPLETED, once the started
		// services are delivered.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idleUntil("boot", () -> true);
		Host.deliverServices();
		android.app.NotificationManager manager = Host.app().getSystemService(android.app.NotificationManager.class);
		assertEquals("Kept", shadowOf(shadowOf(manager).getNotification(33963488)).getContentTitle());
	}

	@Test
	public void everyDialogOpensFromDialogFactory() {
		for (DMService.DialogId id : DMService.DialogId.values()) {
			// Each id gets a fresh descriptor with content, two choices, and input and echo types,
			// so every dialog kind has all these fields filled.
			UIAlertParaDescriptor descriptor = new UIAlertParaDescriptor();
			descriptor.mDialogContent = "content";
			descriptor.mChoiceOptions = new String[] { "one", "two" };
			descriptor.mInputType = "ALPHANUMERIC";
			descriptor.mEchoType = "PLAIN";
			mService.setUIAlertParaDescriptor(descriptor);
			mService.showDMDialog(id.ordinal(), null, 0);
			Activity dialog = Host.nextActivity();
			assertNotNull(id.name(), dialog);
			// The id's name labels the failure. A dialog that closed itself during setup would be
			// finishing.
			assertFalse(id.name(), dialog.isFinishing());
		}
	}
}
