/*
 * Overrides process to return each line untouched, so no substitution happens at all.
 */
package com.teltario.dm.util;

import android.content.Context;

class TestTreeReplacer extends TreeReplacer {

	public TestTreeReplacer(Context pContext, int resId) {
		super(pContext, resId);
	}

	@Override
	String process(String content) {
		return content;
	}

}
