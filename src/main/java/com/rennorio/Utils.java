/*
 * Stateless helpers the screens share: input checks for phone numbers, passwords and nicknames,
 * MD5 and byte packing for request data, size and distance formatting, coloured text, and intents
 * for dialing and sharing. Everything is static. The nested SIMCardInfo keeps one
 * TelephonyManager, and FileSizeUtil walks folders and formats the sum through formatFileSize.
 */
package com.rennorio;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class Utils {

	private Utils() {
	}

	public static boolean isStringEmpty(String s) {
		// Whitespace-only text counts as empty, so "  " gives true.
		return s == null || s.trim().length() == 0;
	}

	/** 11 位手机号, 1 开头, 第二位 3-9 */
	public static boolean isPhoneNum(String s) {
		// String.matches must match the whole text, so ten or twelve digits fail, as does a second
		// digit of 2.
		return s != null && s.matches("1[3-9]\\d{9}");
	}

	/** 6-30 位数字字母 */
	public static boolean isPassword(String s) {
		// Letters and digits are ASCII only, so spaces, symbols and Chinese characters all fail.
		return s != null && s.matches("[A-Za-z0-9]{6,30}");
	}

	/** 1-16 位汉字、字母、数字或下划线 */
	public static boolean isNickName(String s) {
		return s != null && s.matches("[\\u4e00-\\u9fa5A-Za-z0-9_]{1,16}");
	}

	/**
	 * Gives 32 lowercase hex digits. Masking with 0xff and the %02x pattern keep each byte at two
	 * digits, so byte -1 becomes "ff" and byte 10 becomes "0a". A null s throws
	 * NullPointerException.
	 */
	public static String getMD5Str(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a digest every Java platform must provide, so this only turns a checked
			// exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/** key=value pairs in key order, joined by '&' */
	public static String JSONObject2SortedString(JSONObject json) {
		// Keys sort in plain String order, so upper case comes before lower case. For example
		// {"b":2,"a":"x"} gives "a=x&b=2", nested objects appear as their JSON text, and an empty
		// object gives "".
		List<String> keys = new ArrayList<String>();
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			keys.add(it.next());
		}
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append('=').append(json.opt(key));
		}
		return sb.toString();
	}

	/** 8 bytes, most significant first */
	public static byte[] long2bytes(long v) {
		// Fills from the last index, each cast keeping the low 8 bits before the shift. 258
		// (0x0102) gives 0,0,0,0,0,0,1,2, and -1 gives eight 0xff bytes.
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) v;
			v >>= 8;
		}
		return b;
	}

	/** The UTF-8 bytes of s in a 20-byte block, cut or padded with zeros */
	public static byte[] strIn20byte(String s) {
		// A null s gives 20 zero bytes. The cut counts bytes, so a character that takes several
		// UTF-8 bytes at the 20-byte edge keeps only its first bytes.
		byte[] b = new byte[20];
		if (s != null) {
			byte[] src = s.getBytes(Charset.forName("UTF-8"));
			System.arraycopy(src, 0, b, 0, Math.min(src.length, b.length));
		}
		return b;
	}

	/** 1023 -> "1023B", 1536 -> "1.50KB", 3145728 -> "3.00MB" */
	public static String formatFileSize(long size) {
		// String.format uses the default locale, so the decimal separator can be a comma. A
		// negative size takes the first branch, so -5 gives "-5B".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format("%.2fKB", size / 1024.0);
		} else if (size < 1024L * 1024 * 1024) {
			return String.format("%.2fMB", size / (1024.0 * 1024));
		}
		return String.format("%.2fGB", size / (1024.0 * 1024 * 1024));
	}

	/** 850 -> "850m", 1234 -> "1.2km" */
	public static String formatDistance(int meters) {
		// Exactly 1000 already switches to kilometres and gives "1.0km".
		if (meters < 1000) {
			return meters + "m";
		}
		return String.format("%.1fkm", meters / 1000.0);
	}

	/** Each text in its RGB colour */
	public static CharSequence colorText(String[] texts, int[] colors) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (int i = 0; i < texts.length; i++) {
			int start = sb.length();
			sb.append(texts[i]);
			// Colours come as plain RGB, so OR-ing in 0xff000000 makes them opaque. colors must be
			// at least as long as texts, or an ArrayIndexOutOfBoundsException is thrown. The
			// exclusive flags keep text appended later from taking this colour.
			sb.setSpan(new ForegroundColorSpan(0xff000000 | colors[i]), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sb;
	}

	/** "共3个菜 合计￥37.5" with the figures highlighted */
	public static CharSequence totalOrderInfoText(int num, float cost) {
		// The labels take the first colour and both figures the second. cost is rounded to one
		// decimal, so 37.46f prints as ￥37.5.
		return colorText(new String[] { "共", "" + num, "个菜 合计", String.format("￥%.1f", cost) },
				new int[] { 0x999999, 0xff6600, 0x999999, 0xff6600 });
	}

	public static void dialPhone(Context context, String phone) {
		// ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		// NEW_TASK lets a context that is not an Activity, such as the application, start the
		// dialer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void shareMsg(Context context, String activityTitle, String msgTitle, String msgText, String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// An empty or blank path shares text only. Otherwise the file goes as an image stream by
		// file Uri.
		if (isStringEmpty(imgPath)) {
			intent.setType("text/plain");
		} else {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		// The chooser appears on every share, titled activityTitle.
		context.startActivity(Intent.createChooser(intent, activityTitle));
	}

	public static void hideKeyBoard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view must be attached to a window, since its window token is what gets the keyboard
		// closed.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** The running service of that class name, or null */
	public static ActivityManager.RunningServiceInfo isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares full class names and returns the first running match.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(info.service.getClassName())) {
				return info;
			}
		}
		return null;
	}

	public static class SIMCardInfo {
		private TelephonyManager telephonyManager;

		public SIMCardInfo(Context context) {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}

		/** The SIM's own number, or null when unknown or not permitted */
		public String getNativePhoneNumber() {
			try {
				return telephonyManager.getLine1Number();
			} catch (SecurityException e) {
				return null;
			}
		}
	}

	public static class FileSizeUtil {
		/** The size of a file, or of everything under a folder, formatted */
		public static String getAutoFileOrFilesSize(String path) {
			return formatFileSize(size(new File(path)));
		}

		private static long size(File f) {
			// listFiles is null for plain files and for paths that are missing or unreadable,
			// which then count as their length (0 for a missing path). A folder sums its children
			// recursively, so an empty folder gives 0, shown as "0B".
			File[] children = f.listFiles();
			if (children == null) {
				return f.length();
			}
			long total = 0;
			for (File c : children) {
				total += size(c);
			}
			return total;
		}
	}
}
