/*
 * Robolectric checks on app start: the DMConfig defaults and the labels of the DMClient buttons,
 * and that DMService survives create and destroy under another user's uid.
 */
package com.teltario.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void dmAppLoadsConfigAndClientOpens() {
		assertEquals("DefaultFumoHandler", DMConfig.getFumoHandlerName());
		assertEquals("./FwUpdate/Flash", DMConfig.getFumoRootUri());
		assertTrue(DMConfig.isAllowCIDMSession());
		DMClient client = Robolectric.buildActivity(DMClient.class).setup().get();
		assertEquals("start DM Session", ((Button) client.findViewById(R.id.dmButton)).getText().toString());
		assertTrue(((TextView) client.findViewById(R.id.tv_polling_time)).getText().toString().contains("Polling Time"));
		assertEquals("cancel DM Session", ((Button) client.findViewById(R.id.dmCancel)).getText().toString());
	}

	@Test
	public void serviceOfASecondaryUserStopsAtOnce() {
		// 10 * 100000 + 1000 = 1001000, which Android reads as user 10 with app id 1000; the test
		// only requires that create and destroy do not throw.
		org.robolectric.shadows.ShadowProcess.setUid(10 * 100000 + 1000);
		Robolectric.buildService(DMService.class).create().destroy();
	}
}
