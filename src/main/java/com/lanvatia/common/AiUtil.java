/*
 * Gives the speech scoring code two static helpers that share no state. getWordCount splits text
 * into Han characters and space-separated tokens to count scoring units, and writeToFile saves a
 * string as a UTF-8 file. Both accept null without throwing, and I/O failures go to the log
 * instead of raising an exception.
 */
package com.lanvatia.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import android.util.Log;

/**
 * Helpers for the speech scoring code: counting the words of a text and saving results.
 */
public class AiUtil {

	private static final String TAG = "AiUtil";

	/**
	 * Counts the units the scorer reads: one per Chinese (Han) character plus one per
	 * white-space-separated run of other text that holds a letter or digit. "apple" gives 1,
	 * "How are you?" 3, "你好" 2, "我爱 apple" 3.
	 */
	public static int getWordCount(String text) {
		if (text == null) {
			return 0;
		}
		int count = 0;
		// Each Han character is counted here and replaced by a space, so "我爱apple" leaves "
		// apple" and the Latin part still splits into its own token.
		StringBuilder rest = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			if (isHan(cp)) {
				count++;
				rest.append(' ');
			} else {
				rest.appendCodePoint(cp);
			}
			// Steps by code point, so a supplementary character such as U+20000 is read whole and
			// not as two surrogate halves.
			i += Character.charCount(cp);
		}
		// Empty or all-space text trims to "", which splits into one empty token and adds nothing;
		// a token of punctuation only, such as "?", is not counted.
		for (String token : rest.toString().trim().split("\\s+")) {
			for (int i = 0; i < token.length(); i++) {
				if (Character.isLetterOrDigit(token.charAt(i))) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	/**
	 * Covers the main CJK Unified Ideographs block, Extension A, the compatibility ideographs and
	 * the supplementary ideograph ranges from U+20000 to U+2FA1F.
	 */
	private static boolean isHan(int cp) {
		return (cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0x3400 && cp <= 0x4DBF)
				|| (cp >= 0xF900 && cp <= 0xFAFF) || (cp >= 0x20000 && cp <= 0x2FA1F);
	}

	/**
	 * Writes text to the file at path as UTF-8, replacing it and creating missing folders.
	 * Failures are logged.
	 */
	public static void writeToFile(String path, String text) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			// A null text writes an empty file, so the old content is still replaced.
			writer.write(text == null ? "" : text);
		} catch (IOException e) {
			Log.e(TAG, "writeToFile(" + path + ") failed", e);
		} finally {
			// Closing also flushes the writer's buffer; without it the written text could be lost.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.w(TAG, "close failed", e);
				}
			}
		}
	}
}
