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
		System.out.println("polling: " + ((TextView) client.findViewById(R.id.tv_polling_time)).getText());
		System.out.println("status: " + ((TextView) client.findViewById(R.id.status)).getText());
	}
}
