/*
 * Static helpers for an MD5 hex digest and for a per-install id, which is stored in a file under
 * the app's files directory.
 */
package com.aldadex.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class SystemUtil {
	
	/**
	 * The MD5 digest of data as lowercase hex.
	 */
	public static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// The %02x format pads each byte to two lowercase digits, so a 16-byte MD5 always
				// gives 32 characters, and a byte of 0x0a gives "0a", not "a".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * One id per install: made on first use and kept in the app's files.
	 */
	public static class Installation {
		
		private static final String INSTALLATION = "INSTALLATION";
		
		private static String sID;
		
		public static synchronized String id(Context context) {
			// After the first read the id is cached in the static field, so later calls skip the
			// file; synchronized stops two first calls from both writing a UUID.
			if (sID == null) {
				File installation = new File(context.getFilesDir(), INSTALLATION);
				try {
					if (!installation.exists()) {
						// The file is written only if it is absent, and the value is read back
						// from the file either way, so the first run and later runs return the
						// same string.
						FileUtils.writeStringToFile(installation, UUID.randomUUID().toString(), StandardCharsets.UTF_8);
					}
					sID = FileUtils.readFileToString(installation, StandardCharsets.UTF_8);
				} catch (IOException e) {
					// sID stays null here, so a later call tries the file again.
					throw new RuntimeException(e);
				}
			}
			return sID;
		}
	}
}
