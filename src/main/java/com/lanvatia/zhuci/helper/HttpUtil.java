/*
 * Network helpers built on HttpURLConnection. Every request goes through open, which trims the
 * URL, applies rewriteUrl and then escapeUrl, and sets the timeouts. readReply reads the whole
 * body only on HTTP 200, and the callers turn it into UTF-8 text. The concatenate methods build
 * GET URLs with a word= query value through appendWordParam and encodeComponent.
 */
package com.lanvatia.zhuci.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

import android.text.TextUtils;
import android.util.Log;

/**
 * Plain HTTP helpers. Requests return the reply body as UTF-8 text on HTTP 200 and null on any
 * failure; nothing is thrown to the caller.
 *
 * When the system property "zhuci.server" is set (e.g. http://127.0.0.1:8089), the scheme and
 * host[:port] of every http(s) URL requested are replaced by it (see rewriteUrl).
 */
public class HttpUtil {

	private static final String TAG = "HttpUtil";

	/**
	 * Milliseconds: ten seconds to connect and fifteen seconds between reads.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;
	private static final String CHARSET = "UTF-8";

	/** Path of the word detail service, appended when the base names only the api root. */
	private static final String WORD_DETAIL_PATH = "Words/search";

	public static String sendGetRequest(String url) {
		byte[] body = downloadBytes(url);
		return body == null ? null : toText(body);
	}

	/**
	 * GETs url (through the same rewrite) and returns the raw body on HTTP 200, else null. Used
	 * for images.
	 */
	public static byte[] downloadBytes(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn == null) {
				return null;
			}
			conn.setRequestMethod("GET");
			return readReply(conn);
		} catch (Exception e) {
			Log.w(TAG, "GET " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * POSTs params form-encoded (application/x-www-form-urlencoded, UTF-8).
	 */
	public static String sendRequestByPost(String url, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn == null) {
				return null;
			}
			// Encoded before the connection is used, so the exact byte length is known for
			// setFixedLengthStreamingMode.
			byte[] body = formEncode(params).getBytes(CHARSET);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// A fixed length sends a Content-Length header and streams the body without buffering
			// all of it.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				// The body stream is closed before getResponseCode, so the request is complete
				// when the reply is read.
				out.close();
			}
			byte[] reply = readReply(conn);
			return reply == null ? null : toText(reply);
		} catch (Exception e) {
			Log.w(TAG, "POST " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The word detail request: base + "?word=" + the encoded word. A base that ends with "/" (the
	 * api root) gets the "Words/search" path first. For example
	 * ("https://dictionary.example/api/Words/search", "ice cream") gives
	 * "https://dictionary.example/api/Words/search?word=ice%20cream".
	 */
	public static String concatenateWordDetailCase(String base, String word) {
		if (base == null) {
			base = "";
		}
		// A base without a trailing slash is taken as the full service URL and used as it is.
		if (base.endsWith("/")) {
			base = base + WORD_DETAIL_PATH;
		}
		return appendWordParam(base, word);
	}

	/**
	 * The suggestion request: base (the service's index.php) + "?word=" + the encoded prefix.
	 */
	public static String concatenateSearchCase(String base, String symbol) {
		return appendWordParam(base == null ? "" : base, symbol);
	}

	/**
	 * Replaces the scheme and host[:port] of an http(s) URL by the "zhuci.server" system property
	 * when it is set; any other URL, or any URL when the property is unset, is returned unchanged.
	 * "https://api.example/api/x?a=1" with zhuci.server=http://127.0.0.1:8089 gives
	 * "http://127.0.0.1:8089/api/x?a=1".
	 */
	public static String rewriteUrl(String url) {
		String server = System.getProperty("zhuci.server");
		if (TextUtils.isEmpty(server) || url == null) {
			return url;
		}
		String lower = url.toLowerCase();
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
			return url;
		}
		// The host starts right after "://" and ends at the first '/', '?' or '#', or at the end
		// of the URL.
		int hostStart = url.indexOf("://") + 3;
		int end = url.length();
		for (int i = hostStart; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				end = i;
				break;
			}
		}
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		String rest = url.substring(end);
		if (rest.length() > 0 && rest.charAt(0) != '/') {
			rest = "/" + rest;
		}
		return server + rest;
	}

	private static String appendWordParam(String base, String word) {
		StringBuilder sb = new StringBuilder(base);
		// A base that already has a query gets '&': "a?x=1" with the word "go" gives
		// "a?x=1&word=go".
		sb.append(base.indexOf('?') >= 0 ? '&' : '?');
		// A null word gives "word=" with nothing after it; surrounding spaces are trimmed first.
		sb.append("word=").append(encodeComponent(word == null ? "" : word.trim()));
		return sb.toString();
	}

	/** Percent-encodes a query value; spaces become %20. */
	public static String encodeComponent(String value) {
		try {
			// URLEncoder uses form encoding and writes a space as '+'; the replace turns it into
			// %20, while a literal '+' was already written as %2B.
			return URLEncoder.encode(value, CHARSET).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static String formEncode(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				// Pairs with a null name are skipped; a null value gives "name=" with an empty
				// value.
				if (pair == null || pair.getName() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=');
				if (pair.getValue() != null) {
					sb.append(URLEncoder.encode(pair.getValue(), CHARSET));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Makes a URL carried raw safe to send: characters a URL can't hold (non-ASCII, spaces,
	 * controls, quotes, angle brackets, braces, '|', '\', '^', '`', and '#', since the app's URLs
	 * carry no fragment) are percent-encoded as UTF-8, and a '%' not starting an escape becomes
	 * %25. Everything else, '?', '&', '=', '/' and existing %XX escapes included, stays as given.
	 */
	static String escapeUrl(String url) {
		StringBuilder sb = new StringBuilder(url.length() + 16);
		for (int i = 0; i < url.length(); ) {
			int cp = url.codePointAt(i);
			int len = Character.charCount(cp);
			if (cp == '%') {
				// Needs two more characters after '%' that are hex digits: "%41" is kept, while
				// "100%" and "%zz" get %25.
				if (i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))) {
					sb.append('%');
				} else {
					sb.append("%25");
				}
			} else if (cp > 0x20 && cp < 0x7F && "\"<>{}|\\^`# ".indexOf(cp) < 0) {
				sb.append((char) cp);
			} else {
				try {
					// Each UTF-8 byte becomes %XX in upper case, so "é" gives "%C3%A9".
					for (byte b : new String(Character.toChars(cp)).getBytes(CHARSET)) {
						sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
								.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
					}
				} catch (UnsupportedEncodingException e) {
					sb.append('?');
				}
			}
			i += len;
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private static HttpURLConnection open(String url) throws IOException {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// The URL is trimmed, then rewritten, then escaped; because escaping comes last, the
		// replaced server part is escaped too.
		String target = escapeUrl(rewriteUrl(url.trim()));
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", CHARSET);
		return conn;
	}

	private static String toText(byte[] body) {
		try {
			return new String(body, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static byte[] readReply(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any code other than 200, including other 2xx codes, is logged and returned as null.
		if (code != HttpURLConnection.HTTP_OK) {
			Log.w(TAG, conn.getURL() + " answered HTTP " + code);
			return null;
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads to the end of the stream in 4 KB chunks, so the whole reply is held in memory.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
