package mdr.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The one place that opens URLs. When the system property {@link #HOST_PROPERTY} is set (for
 * example to http://127.0.0.1:8089), it replaces the scheme and host of every URL opened here;
 * path and query stay.
 */
public class HTTPUtil {

	public static final String HOST_PROPERTY = "mdr.http.host";
	private static final int TIMEOUT_MS = 15000;

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The company-id quote service is retired, so the non-CID branches are always taken.
	 */
	public static boolean isCID() {
		return false;
	}

	/**
	 * GET of a text body; null on any failure or a status other than 200.
	 */
	public static String getText(String url) {
		byte[] body = getBytes(url);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * GET of a binary body such as a chart image; null on any failure or a status other than 200.
	 */
	public static byte[] getBytes(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(resolve(url)).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			Log.d("HTTPUtil", "GET failed: " + url, e);
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * Applies the host setting: "https://chart.example/z?s=A" becomes "http://127.0.0.1:8089/z?s=A".
	 */
	public static String resolve(String url) {
		String host = System.getProperty(HOST_PROPERTY);
		if (host == null || host.isEmpty())
			return url;
		int start = url.indexOf("://");
		int pathStart = start < 0 ? -1 : url.indexOf('/', start + 3);
		String rest = pathStart < 0 ? "/" : url.substring(pathStart);
		return (host.endsWith("/") ? host.substring(0, host.length() - 1) : host) + rest;
	}
}
