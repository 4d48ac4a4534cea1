/*
 * verifyPackage checks only the ZIP header bytes and ignores the certificate file, unlike
 * RecoverySystem, which verifies the signature; reset clears installed between tests.
 */
package com.teltario.stubs;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's recovery (RecoverySystem): verifyPackage checks that the package is
 * a readable ZIP file, installPackage records the package instead of rebooting into recovery.
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
	/** The packages handed to recovery, in order. */
	public static final List<File> installed = new ArrayList<File>();

	@Implementation
	protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
			File deviceCertsZipFile) throws IOException, GeneralSecurityException {
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(packageFile);
		try {
			if (in.read(head) != 4)
				throw new IOException("package too short: " + packageFile);
		} finally {
			in.close();
		}
		if (head[0] != 'P' || head[1] != 'K' || head[2] != 3 || head[3] != 4)
			throw new SignatureException("not a signed package: " + packageFile);
		if (listener != null)
			listener.onProgress(100);
	}

	@Implementation
	protected static void installPackage(Context context, File packageFile) throws IOException {
		installed.add(packageFile);
	}

	@Resetter
	public static void reset() {
		installed.clear();
	}
}
