/*
 * Shared helpers for the Robolectric tests. They reset the app's static singletons and write
 * tree.xml with its account at a test server's URL. They create DMService and route binds and
 * startService intents to it. They run the main looper until a condition holds. A test calls
 * device or useTree before startService, startService before deliverServices, and watch before
 * starting a session whose end it awaits. mService and mStartId are static and shared by every
 * test in the JVM; each startService replaces mService.
 */
package com.teltario.dm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.teltario.dm.util.DMUtils;
import com.teltario.stubs.DMServerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of a test: the device's id, the tree's account pointed at the DM server
 * stand-in, and the main looper run until something happens.
 */
public class Host {
	/**
	 * pointTreeAt replaces this URL in the written tree file with the URL of the test's server.
	 */
	public static final String PLACEHOLDER_URL = "http://dmserver.invalid/dm";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Forgets the app's singletons, which outlive a test in Robolectric's sandbox. */
	public static void reset() throws Exception {
		// Static fields outlive a test's Application. Without this, a later test would see the
		// earlier test's tree, registry and session state.
		clear(com.teltario.dm.util.UniqueId.class, "mUId");
		clear(DMCRegistryManager.class, "mInstance");
		clear(com.teltario.dmlib.tree.DMTree.class, "mDMTree");
		set(DMService.class, "mCurrentSessionType", -1);
		set(DMService.class, "mCurrentSessionState", -1);
	}

	private static void clear(Class<?> pClass, String pField) throws Exception {
		set(pClass, pField, null);
	}

	/**
	 * getDeclaredField finds only fields declared by pClass itself, private ones included. The
	 * receiver is null because the field is static.
	 */
	private static void set(Class<?> pClass, String pField, Object pValue) throws Exception {
		java.lang.reflect.Field field = pClass.getDeclaredField(pField);
		field.setAccessible(true);
		field.set(null, pValue);
	}

	/** Gives the device its IMEI and writes the first tree with its account at pUrl. */
	public static void device(String pUrl) throws Exception {
		// reset must come first, so that the tree file is written with no singleton left over from
		// an earlier test.
		reset();
		shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("352356028791235");
		DMUtils.createDMTreeFile(app(), false);
		pointTreeAt(pUrl);
	}

	/**
	 * A plain text replacement of every occurrence. A tree with no PLACEHOLDER_URL is written back
	 * unchanged. The file must already exist.
	 */
	public static void pointTreeAt(String pUrl) throws Exception {
		File tree = app().getFileStreamPath("tree.xml");
		String text = new String(Files.readAllBytes(tree.toPath()), StandardCharsets.UTF_8);
		Files.write(tree.toPath(), text.replace(PLACEHOLDER_URL, pUrl).getBytes(StandardCharsets.UTF_8));
	}

	public static String tree() throws Exception {
		return new String(Files.readAllBytes(app().getFileStreamPath("tree.xml").toPath()), StandardCharsets.UTF_8);
	}

	/** Gives the server the client credentials of the device's tree (its first AppAuth), as a carrier does. */
	public static DMServerStandIn knowAccount(DMServerStandIn pServer) throws Exception {
		// The server gets the name, secret and type of the first AppAuth in tree.xml, with an
		// empty nonce. A missing leaf comes back null.
		return pServer.account(leaf("AAuthName"), leaf("AAuthSecret"), leaf("AAuthType"), new byte[0]);
	}

	private static String leaf(String pName) throws Exception {
		// Matches name="pName", then the rest of the opening tag, and captures the text up to the
		// next '<'. For example, name="AAuthName" format="chr">bob< gives bob. pName goes into the
		// pattern as it is, and only the first match counts.
		java.util.regex.Matcher leaf = java.util.regex.Pattern.compile("name=\"" + pName + "\"[^>]*>([^<]*)<").matcher(tree());
		return leaf.find() ? leaf.group(1) : null;
	}

	/** Runs the main looper until pCondition holds, failing after 20 seconds. */
	public static void idleUntil(String pWhat, BooleanSupplier pCondition) throws InterruptedException {
		// Uses a wall-clock deadline of 20 s. Each pass idles the main looper, checks the
		// condition, then sleeps 20 ms so that other threads can post work. With a condition that
		// is always true, this is a single idle pass.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pCondition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + pWhat);
	}

	/** Runs the main looper until the service's engine has no session or download running or waiting. */
	public static void idleUntilEngineIdle(DMService pService) throws InterruptedException {
		// mEngine is private to DMService, so it is read by reflection. The service must already
		// have been created.
		com.teltario.dmlib.vdm.VdmEngine engine = org.robolectric.util.ReflectionHelpers.getField(pService, "mEngine");
		idleUntil("engine idle", engine::isIdle);
	}

	private static ServiceController<DMService> mService;
	private static int mStartId;

	/**
	 * Creates DMService the way Android does for the first bind, and hands its binders to the
	 * activities' bindService calls for the three actions it answers.
	 */
	public static DMService startService() {
		// create() runs onCreate without binding. The binders are handed out below.
		mService = Robolectric.buildService(DMService.class).create();
		DMService service = mService.get();
		for (String action : new String[] { "com.teltario.dm.IDMService", "com.teltario.dm.IStatusNotifyRegister",
				"com.teltario.provisioning.IDmPersister" }) {
			// Each action gets its own onBind result. An activity's bindService for that action
			// then receives the same binder as service.onBind with it.
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(action),
					new ComponentName(app(), DMService.class), service.onBind(new Intent(action)));
		}
		return service;
	}

	/** Delivers the recorded startService intents that resolve to DMService to the running one. */
	public static void deliverServices() {
		Intent intent;
		// Robolectric only records startService calls, so nothing runs until this loop drains the
		// record and delivers each intent.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
			// An intent goes to DMService if its explicit component names it or the package
			// manager resolves it there. Everything else goes to C2dmStandIn. startService must
			// have run first.
			boolean toDMService = DMService.class.getName().equals(intent.getComponent() == null ? null
					: intent.getComponent().getClassName())
					|| (info != null && DMService.class.getName().equals(info.serviceInfo.name));
			if (toDMService)
				mService.get().onStartCommand(intent, 0, ++mStartId);
			else
				com.teltario.stubs.C2dmStandIn.handle(app(), intent);
		}
	}

	/** Opens the next activity the app started, null when there is none. */
	public static Activity nextActivity() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null)
			return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the raw tree pResId as tree pKind (DMClient's menu numbers) with its account at pUrl. */
	public static void useTree(int pKind, int pResId, String pUrl) throws Exception {
		// The raw tree is written and the registry records pKind before the account URL is
		// rewritten in the file.
		DMUtils.createDMTreeFile(app(), pResId);
		DMCRegistryManager.getInstance(app()).setCurrentTree(pKind);
		pointTreeAt(pUrl);
	}

	/** Session states as DMService reports them to its callbacks. */
	public static class Watcher extends IDMServiceStateCallback.Stub {
		/**
		 * volatile fields and a copy-on-write list let the test's polling see updates, whichever
		 * thread the service calls back on.
		 */
		public volatile int ends;
		public volatile int lastState = -1;
		public final java.util.List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<String>();

		public void stateChange(int type, int state, int errorCode) {
			// Any positive state counts as one end. lastState keeps the latest state, whatever its
			// value.
			lastState = state;
			if (state > 0)
				ends++;
		}

		public void notifyStatus(String status) {
			lines.add(status);
		}

		/** Waits until a status line containing pText has come, delivering started services. */
		public void awaitLine(String pText) throws InterruptedException {
			idleUntil(pText, () -> {
				// Started services are delivered on every pass, because the flows that produce the
				// lines may be waiting on them.
				deliverServices();
				return lines.stream().anyMatch(line -> line.contains(pText));
			});
		}

		/** Waits until pCount sessions (or downloads) have ended. */
		public void awaitEnds(int pCount) throws InterruptedException {
			idleUntil(pCount + " session ends", () -> ends >= pCount);
		}
	}

	public static Watcher watch(DMService pService) throws Exception {
		Watcher watcher = new Watcher();
		IStatusNotifyRegister.Stub.asInterface(pService.onBind(new Intent(IStatusNotifyRegister.class.getName())))
				.registerStateCallback(watcher);
		// Zeroed after registering, so that a state reported during registration isn't counted by
		// awaitEnds.
		watcher.ends = 0;
		return watcher;
	}

	public static IDMService binder(DMService pService) {
		return IDMService.Stub.asInterface(pService.onBind(new Intent(IDMService.class.getName())));
	}

	public static String status(DMClient pClient) {
		return ((TextView) pClient.findViewById(R.id.status)).getText().toString();
	}

	/**
	 * Returns a new server on each call; the caller must stop it.
	 */
	public static DMServerStandIn server() throws Exception {
		return new DMServerStandIn();
	}
}
