/*
 * Progress sink; FumoJobs.fetch passes the bytes received so far and the total.
 */
package com.teltario.dmlib.vdm;

public interface MmiProgress {
	void update(int current, int total);
}
