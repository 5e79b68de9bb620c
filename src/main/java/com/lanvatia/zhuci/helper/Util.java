/*
 * Stateless static helpers, apart from one shared waiting dialog. The stored user is a set of keys
 * in one private SharedPreferences file: saveUserInfo writes them all, getUserInfo reads them
 * back, and clearXmlUserInfo wipes them. Toasts go through runOnMain, so worker threads may call
 * them. createWaitingDialog and dismissWaitingDialog share the static sWaitingDialog, so at most
 * one such dialog is tracked at a time.
 */
package com.lanvatia.zhuci.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.ThirdPartLoginActivity;
import com.lanvatia.zhuci.data.FavouriteInfo;
import com.lanvatia.zhuci.data.UserInfo;

/**
 * Static helpers shared by the screens: the stored user, network state, toasts and the waiting
 * dialog, input checks, favourite/praise icons, text classification, the phonetic dictionary and
 * the record start/finish sounds.
 */
public class Util {

	private static final String TAG = "Util";

	/** SharedPreferences file that holds the signed-in user. */
	private static final String USER_PREFS = "UserInfo";
	private static final String KEY_ACCESS_TOKEN = "accessToken";
	private static final String KEY_OPEN_ID = "openId";
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_TYPE = "type";
	private static final String KEY_NICK_NAME = "nickName";
	private static final String KEY_LOGO_URL = "logoUrl";
	private static final String KEY_COMPETITION_ID = "competitionId";

	private static final Pattern NUMBER = Pattern.compile("\\d+");
	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	/** Letters of English text; sentence punctuation is allowed too so phrases count as English. */
	private static final Pattern ENGLISH = Pattern.compile("[A-Za-z\\s'\\-.,!?;:\"]*[A-Za-z][A-Za-z\\s'\\-.,!?;:\"]*");

	/**
	 * The one tracked waiting dialog; null when none is shown. It belongs to whichever activity
	 * created it last.
	 */
	private static ProgressDialog sWaitingDialog;

	// ---------------------------------------------------------------- stored user

	/**
	 * Stores the signed-in user (every field but the logo bitmap), replacing any earlier one.
	 */
	public static void saveUserInfo(Context context, UserInfo info) {
		if (context == null || info == null) {
			return;
		}
		// commit() writes synchronously, so a getUserInfo right after sees the new values.
		context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_ACCESS_TOKEN, info.getAccessToken())
				.putString(KEY_OPEN_ID, info.getOpenId())
				.putString(KEY_USER_ID, info.getUserId())
				.putString(KEY_TYPE, info.getType())
				.putString(KEY_NICK_NAME, info.getNickName())
				.putString(KEY_LOGO_URL, info.getLogoUrl())
				.putInt(KEY_COMPETITION_ID, info.getCompetitionId())
				.commit();
	}

	/**
	 * The stored user, or null when nobody is signed in (neither an open id nor a user id is
	 * stored).
	 */
	public static UserInfo getUserInfo(Context context) {
		if (context == null) {
			return null;
		}
		SharedPreferences prefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
		String openId = prefs.getString(KEY_OPEN_ID, null);
		String userId = prefs.getString(KEY_USER_ID, null);
		// Signed in means an open id or a user id is stored; the other fields alone do not count.
		if (TextUtils.isEmpty(openId) && TextUtils.isEmpty(userId)) {
			return null;
		}
		UserInfo info = new UserInfo();
		info.setAccessToken(prefs.getString(KEY_ACCESS_TOKEN, null));
		info.setOpenId(openId);
		info.setUserId(userId);
		info.setType(prefs.getString(KEY_TYPE, null));
		info.setNickName(prefs.getString(KEY_NICK_NAME, null));
		info.setLogoUrl(prefs.getString(KEY_LOGO_URL, null));
		// A missing competition id reads as 1.
		info.setCompetitionId(prefs.getInt(KEY_COMPETITION_ID, 1));
		return info;
	}

	/** The stored user's id, or null when none is stored. */
	public static String getUserId(Context context) {
		if (context == null) {
			return null;
		}
		return context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).getString(KEY_USER_ID, null);
	}

	/** Forgets the stored user. */
	public static void clearXmlUserInfo(Context context) {
		if (context == null) {
			return;
		}
		// Removes every key in the user file, not only the ones saveUserInfo writes.
		context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * Opens the third-party sign-in screen.
	 */
	public static void startThirdLogin(Context context) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, ThirdPartLoginActivity.class);
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// ---------------------------------------------------------------- network and UI feedback

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// True only with an active network that reports itself connected.
		return info != null && info.isConnected();
	}

	/** A reply that is null or empty means the download failed. */
	public static boolean isDownloadError(String result) {
		return TextUtils.isEmpty(result);
	}

	/** Shows a short toast; safe to call from any thread. */
	public static void showToast(final Context context, final int resId) {
		if (context == null) {
			return;
		}
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Shows a short toast; safe to call from any thread. */
	public static void toastMessage(final Activity activity, final String message) {
		if (activity == null || message == null) {
			return;
		}
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows the one waiting dialog (replacing one still shown) until dismissWaitingDialog.
	 */
	public static void createWaitingDialog(Activity activity) {
		// Any earlier dialog is dismissed first, so an old one is never left on screen untracked.
		dismissWaitingDialog();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.loading_hint));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		try {
			dialog.show();
			// Stored only after show() succeeds, so a failed show leaves no dialog to dismiss.
			sWaitingDialog = dialog;
		} catch (RuntimeException e) {
			Log.w(TAG, "waiting dialog not shown: " + e);
		}
	}

	public static void dismissWaitingDialog() {
		ProgressDialog dialog = sWaitingDialog;
		// Cleared before dismissing, so a failed dismiss does not leave a stale reference behind.
		sWaitingDialog = null;
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (RuntimeException e) {
				// The activity's window is already gone.
				Log.w(TAG, "waiting dialog not dismissed: " + e);
			}
		}
	}

	public static void updateFavouriteImage(Context context, TextView view, boolean active) {
		setLeftDrawable(view, active ? R.drawable.ic_small_favourite_a : R.drawable.ic_small_favourite_d);
	}

	public static void updatePraiseImage(Context context, TextView view, boolean active) {
		setLeftDrawable(view, active ? R.drawable.ic_small_praise_a : R.drawable.ic_small_praise_d);
	}

	private static void setLeftDrawable(TextView view, int resId) {
		if (view != null) {
			// Replaces every compound drawable: only the left one is set, and top, right and
			// bottom are cleared.
			view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		}
	}

	// ---------------------------------------------------------------- checks and small helpers

	/** True for a non-empty string of digits only. */
	public static boolean isNumber(String text) {
		// Example: "42" is true; "", "4 2" and "-1" are false.
		return text != null && NUMBER.matcher(text).matches();
	}

	public static boolean isEmail(String text) {
		// Spaces around the address are ignored.
		return text != null && EMAIL.matcher(text.trim()).matches();
	}

	/** Now as "yyyy-MM-dd HH:mm". */
	public static String getCurrentFormatTime() {
		// A new formatter for each call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
	}

	/**
	 * The app's versionName as a float ("1.2" gives 1.2); 0 when it can't be read or parsed.
	 */
	public static float getCurrentVersion(Context context) {
		if (context == null) {
			return 0;
		}
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info != null && info.versionName != null) {
				// A versionName such as "1.2.3" cannot be parsed as a float and gives 0.
				return Float.parseFloat(info.versionName.trim());
			}
		} catch (Exception e) {
			Log.w(TAG, "no version: " + e);
		}
		return 0;
	}

	public static boolean isIDExisting(int id, Set<Integer> ids) {
		return ids != null && ids.contains(id);
	}

	/**
	 * Removes the entry at pos and moves every later entry down one key, so the keys stay
	 * 0..n-1. Returns a new map.
	 */
	public static HashMap<Integer, FavouriteInfo> correctFavouriteIndex(int pos, HashMap<Integer, FavouriteInfo> favourites) {
		// Example: keys 0..3 with pos 1 gives 0 (old 0), 1 (old 2), 2 (old 3). A pos not in the
		// map still shifts every higher key down one.
		HashMap<Integer, FavouriteInfo> result = new HashMap<Integer, FavouriteInfo>();
		if (favourites == null) {
			return result;
		}
		for (Map.Entry<Integer, FavouriteInfo> entry : favourites.entrySet()) {
			int key = entry.getKey();
			if (key < pos) {
				result.put(key, entry.getValue());
			} else if (key > pos) {
				result.put(key - 1, entry.getValue());
			}
		}
		return result;
	}

	/**
	 * "chinese" when the text is Chinese (Han characters, white space and Chinese punctuation,
	 * at least one Han character), "english" when it is English (Latin letters, white space,
	 * apostrophes, hyphens and sentence punctuation, at least one letter), else "mixed".
	 */
	public static String distinguish(String text) {
		// Null or white space only gives "mixed".
		if (text == null || text.trim().length() == 0) {
			return "mixed";
		}
		// Checked first, so pure Latin text never reaches the Han scan below.
		if (ENGLISH.matcher(text).matches()) {
			return "english";
		}
		boolean hasHan = false;
		// Walks by code point, so Han characters outside the BMP (two chars each) are read whole.
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			if (isHan(cp)) {
				hasHan = true;
			} else if (!Character.isWhitespace(cp) && "，。！？、；：“”‘’（）《》…".indexOf(cp) < 0) {
				return "mixed";
			}
			i += Character.charCount(cp);
		}
		// Text of only Chinese punctuation and white space has no Han character and is "mixed".
		return hasHan ? "chinese" : "mixed";
	}

	private static boolean isHan(int cp) {
		// The CJK Unified Ideographs, Extension A, Compatibility Ideographs, and the
		// supplementary-plane ideograph blocks.
		return (cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0x3400 && cp <= 0x4DBF)
				|| (cp >= 0xF900 && cp <= 0xFAFF) || (cp >= 0x20000 && cp <= 0x2FA1F);
	}

	/**
	 * Reads the asset assetName, one "word<TAB>refText" a line, into a map from word to refText.
	 * Never null: a missing or unreadable asset gives an empty map.
	 */
	public static Map<String, String> readPhoneticMap(Context context, String assetName) {
		Map<String, String> map = new HashMap<String, String>();
		if (context == null || assetName == null) {
			return map;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int tab = line.indexOf('\t');
				// Lines with no tab or with a leading tab are skipped; a repeated word keeps the
				// last line's text.
				if (tab > 0) {
					String word = line.substring(0, tab).trim();
					String ref = line.substring(tab + 1).trim();
					if (word.length() > 0 && ref.length() > 0) {
						map.put(word, ref);
					}
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "readPhoneticMap(" + assetName + "): " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.w(TAG, "close failed", e);
				}
			}
		}
		return map;
	}

	/** Deletes the files (not the sub-folders) in the folder dirPath. */
	public static void deleteFiles(String dirPath) {
		if (dirPath == null) {
			return;
		}
		// listFiles() returns null when the path is not a folder or cannot be read.
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && !file.delete()) {
				Log.w(TAG, "could not delete " + file);
			}
		}
	}

	// ---------------------------------------------------------------- sounds

	public static void recordStartSound(Context context) {
		playSound(context, R.raw.recordstart);
	}

	public static void recordFinishSound(Context context) {
		playSound(context, R.raw.recordfinish);
	}

	private static void playSound(Context context, int resId) {
		if (context == null) {
			return;
		}
		MediaPlayer player = null;
		try {
			// create() returns null on failure; when it succeeds, the player is already prepared
			// and can start at once.
			player = MediaPlayer.create(context, resId);
		} catch (RuntimeException e) {
			Log.w(TAG, "sound not created: " + e);
		}
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Each sound gets its own player, which frees itself when playback ends.
				mp.release();
			}
		});
		try {
			player.start();
		} catch (RuntimeException e) {
			Log.w(TAG, "sound not played: " + e);
			// If start fails, no completion will come, so the player is freed here.
			player.release();
		}
	}

	private static void runOnMain(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			// A new Handler on the main looper each time; it is used only once.
			new Handler(Looper.getMainLooper()).post(task);
		}
	}
}
