/*
 * Leaves the carrier step as a no-op, so only the base marker substitution applies.
 */
package com.teltario.dm.util;

import android.content.Context;

class TelUsTreeReplacer extends TreeReplacer {

	public TelUsTreeReplacer(Context pContext, int resId) {
		super(pContext, resId);
	}

	@Override
	String do_carrier_require(String content) {
		return content;
	}

}
