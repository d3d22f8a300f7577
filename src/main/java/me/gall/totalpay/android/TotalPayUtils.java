/*
 * Static helpers for a payment SDK: stream reading, price formatting, resource-ID lookup by name,
 * manifest meta-data, device identifiers, network state probes, radio switches, and dialogs shown
 * on the UI thread. Three static fields carry state between calls. The first is the single
 * progress dialog that showProgressDialog and dismissShowingProgressDialog reuse. The second is
 * the connectivity flag written by testConnection's probe thread, and the third is a user-agent
 * string that is only stored. The identifier helpers fall back from phone number to IMEI to
 * ANDROID_ID. The Wi-Fi and mobile checks report connected when their permission is missing.
 */
package me.gall.totalpay.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;

public final class TotalPayUtils {
	/**
	 * Suffix joined to a file path with "_" to form the key in the "TP_SETTING" preferences, e.g.
	 * "cfg/a.json" gives "cfg/a.json_TP_LAST_UPDATE_TIMESTAMP".
	 */
	private static final String TP_LAST_UPDATE_TIMESTAMP = "TP_LAST_UPDATE_TIMESTAMP";
	/**
	 * Written by the probe thread in testConnection and reset at the start of each call;
	 * isDataConnect declares a local variable with the same name.
	 */
	private static boolean connected = false;
	/**
	 * Single shared dialog, created lazily by showProgressDialog and null until then.
	 */
	private static ProgressDialog progressDialog;

	private static String userAgent;

	public static final String consumeStream(final InputStream istream)
			throws IOException {
		return consumeStream(istream, "UTF-8");
	}

	/**
	 * Reads 1 KB chunks until read returns -1, then decodes all bytes at once, so multi-byte
	 * characters split across chunks stay intact; an empty stream gives an empty string. The input
	 * stream is left open, and an unknown charsetName throws UnsupportedEncodingException.
	 */
	public static final String consumeStream(final InputStream istream,
			final String charsetName) throws IOException {
		final byte[] buffer = new byte[1024];
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		int len;
		while ((len = istream.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		baos.flush();
		baos.close();
		String message = getLogName();
		String dataLog = "Data:" + new String(baos.toByteArray(), charsetName);
		message += dataLog;

		return new String(baos.toByteArray(), charsetName);
	}

	/**
	 * Cents become units by dividing by 100, then are formatted with the default locale's currency
	 * format, e.g. 1999 gives 19.99 with that locale's symbol.
	 */
	public static String convertPriceIntoString(int priceCent) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		return nf.format(priceCent / 100f);
	}

	/**
	 * Neither stream is closed; only out is flushed.
	 */
	public static void copy(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		out.flush();
	}

	public static void dismissShowingProgressDialog() {
		// Does nothing when no dialog was ever created or it is already hidden; the dialog object
		// stays in the field for reuse.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * The search for to starts one character after the start of from, not after its end, and the
	 * result includes from but not to. Example: source "a[b]c", from "[", to "]": start is 1, next
	 * is 3, and the result is "[b". Returns null when either string is absent.
	 */
	public static String extactString(String source, String from, String to) {
		int start;
		if ((start = source.indexOf(from)) != -1) {
			int next;
			if ((next = source.indexOf(to, start + 1)) != -1) {
				return source.substring(start, next);
			}
		}
		return null;
	}

	public static final View findViewByName(Context context,
			View completeView, String name) {
		// getViewIdentifier throws NullPointerException for an unknown name before findViewById
		// runs.
		return completeView.findViewById(getViewIdentifier(context, name));
	}

	/**
	 * Returns the extra info of the mobile network. It returns null without ACCESS_NETWORK_STATE
	 * or when the lookup throws, e.g. when there is no mobile NetworkInfo.
	 */
	public static String getDataConnectionNetworkInfo(Context context) {
		String networkInfo = null;
		if (android.content.pm.PackageManager.PERMISSION_GRANTED != context
				.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
			getLogName();
		} else {
			try {
				networkInfo = ((ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE))
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.getExtraInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return networkInfo;
	}

	/**
	 * When ANDROID_ID equals the listed constant, the ro.serialno system property read through
	 * reflection replaces it. If reflection fails, the ANDROID_ID value is kept.
	 */
	private static String getAndroidId(Context context) {
		String androidId = Secure.getString(
				context.getContentResolver(), Secure.ANDROID_ID);
		String message = getLogName();
		if ("9774d56d682e549c".equals(androidId)) {
			try {
				Class<?> systemProperties = Class.forName("android.os.SystemProperties");
				Method get = systemProperties.getMethod("get", String.class);
				androidId = (String) get.invoke(systemProperties, "ro.serialno");
			} catch (Exception e) {
				// Do nothing.
			}
		}

		String androidIdLog = "androidId=" + androidId;
		message += androidIdLog;
		return androidId;
	}

	/**
	 * Without READ_PHONE_STATE this falls back to getAndroidId. With the permission, a throwing
	 * lookup gives null.
	 */
	private static String getDeviceIMEI(Context context) {
		String message = getLogName();
		String imei = null;
		if (context
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			imei = getAndroidId(context);
		} else {
			try {
				imei = getTelephonyManager(context).getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String imeiLog = "imei=" + imei;
			message += imeiLog;
		}
		return imei;
	}

	/**
	 * Null without READ_PHONE_STATE or when the lookup throws; the result can also be blank, which
	 * getDeviceUniqueID treats like null.
	 */
	private static String getDevicePhonenumber(Context context) {
		String message = getLogName();
		String phoneNumber = null;
		if (context
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
			try {
				phoneNumber = getTelephonyManager(context).getLine1Number();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String phoneNumberLog = "phoneNumber=" + phoneNumber;
			message += phoneNumberLog;
		}
		return phoneNumber;
	}

	/**
	 * Tries the phone number, then the IMEI, then getAndroidId, moving on whenever the result
	 * is null or blank. The final source may still return null.
	 */
	public static String getDeviceUniqueID(Context context) {
		String message = getLogName();
		String uniqueID = getDevicePhonenumber(context);
		if (uniqueID == null || uniqueID.trim().equals("")) {
			getLogName();
			// Without READ_PHONE_STATE this step already returns the ANDROID_ID value, so the next
			// step only asks for it again if that value was blank.
			uniqueID = getDeviceIMEI(context);
		}

		if (uniqueID == null || uniqueID.trim().equals("")) {
			getLogName();
			uniqueID = getAndroidId(context);
		}
		String uniqueIDLog = "Unique ID is " + uniqueID;
		message += uniqueIDLog;
		return uniqueID;
	}

	public static final int getDrawableIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "drawable");
	}

	/**
	 * Returns 0 when no timestamp was stored for this path; the key is built the same way as in
	 * setFileUpdateTimestamp.
	 */
	public static long getFileUpdateTimestamp(Context context,
			String fileNameWithPath) {
		SharedPreferences pref = context.getSharedPreferences("TP_SETTING",
				Context.MODE_PRIVATE);
		return pref.getLong(fileNameWithPath + "_" + TP_LAST_UPDATE_TIMESTAMP,
				0);
	}

	public static final int getIdentifier(Context context, String name,
			String type) throws FileNotFoundException {
		int id = context.getResources().getIdentifier(name, type,
				context.getPackageName());
		// Resources.getIdentifier returns 0 for an unknown name, so 0 becomes a
		// FileNotFoundException, e.g. "icon" with type "drawable" gives "icon is not found in
		// res/drawable/.".
		if (id == 0) {
			throw new FileNotFoundException(name + " is not found in res/"
					+ type + "/.");
		}
		return id;
	}

	public static final int getLayoutIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "layout");
	}

	/**
	 * Constant used as the log tag in testConnection.
	 */
	public static final String getLogName() {
		return "TotalPay";
	}

	public static String getManifestMetaValue(Context context, String key) {
		String messageMetaKeyNotExist = getLogName();
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// A key absent from the meta-data gives null. An app with no meta-data at all has a
			// null metaData bundle, and the catch turns the resulting NullPointerException into
			// null too.
			String value = ai.metaData.getString(key);
			return value;
		} catch (Exception e) {
			String metaKeyNotExistLog = e.getMessage()
					+ " unknown meta key or not exist:" + key;
			messageMetaKeyNotExist += metaKeyNotExistLog;
			return null;
		}
	}

	public static final int getStringIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "string");
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static final int getViewIdentifier(Context context, String name) {
		int id = 0;
		try {
			// The checked exception becomes an unchecked NullPointerException, so callers such as
			// findViewByName need no throws clause.
			id = getIdentifier(context, name, "id");
		} catch (FileNotFoundException e) {
			throw new NullPointerException(name + " is not found.");
		}
		return id;
	}

	public static final View inflateView(Context context, String name)
			throws FileNotFoundException {
		// Inflating with a null root returns the layout's view without attaching it to any parent.
		return ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				getLayoutIdentifier(context, name), null);
	}

	public static final boolean isConnect(Context context) {
		// Wi-Fi is checked first, and because isWifiConnect reports true without
		// ACCESS_WIFI_STATE, the mobile check then never runs.
		return isWifiConnect(context) || isDataConnect(context);
	}

	public static boolean isDataConnect(Context context) {
		boolean connected = false;
		if (android.content.pm.PackageManager.PERMISSION_GRANTED != context
				.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
			// Without the permission the state can't be checked, so assume connected.
			getLogName();
			connected = true;
		} else {
			try {
				ConnectivityManager conn = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conn
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// All three must hold: the mobile network is connected, it is available, and the
				// telephony data state is DATA_CONNECTED. A throwing lookup, such as a missing
				// mobile NetworkInfo, leaves the result false.
				if (networkInfo.isConnected() && networkInfo.isAvailable()
						&& getTelephonyManager(context).getDataState() == TelephonyManager.DATA_CONNECTED) { // Connected.
					getLogName();
					String connectedLog = "mobile is connected. Type:"
							+ networkInfo.getTypeName() + " APN:"
							+ networkInfo.getExtraInfo();
					connected = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return connected;
	}

	public static boolean isWifiConnect(Context context) {
		// Starts true so that a missing ACCESS_WIFI_STATE permission reports connected; with the
		// permission, a throwing lookup gives false.
		boolean connected = true;
		if (android.content.pm.PackageManager.PERMISSION_GRANTED != context
				.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
			getLogName();
		} else {
			try {
				connected = ((ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE))
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.isConnected();
			} catch (Exception e) {
				e.printStackTrace();
				connected = false;
			}
		}
		return connected;
	}

	public static void setFileUpdateTimestamp(Context context,
			String fileNameWithPath, long timestamp) {
		SharedPreferences pref = context.getSharedPreferences("TP_SETTING",
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putLong(fileNameWithPath + "_" + TP_LAST_UPDATE_TIMESTAMP,
				timestamp);
		// commit writes synchronously; its success flag is ignored.
		editor.commit();
	}

	public static void setMobileDataEnabled(Context context, boolean enabled)
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException,
			InvocationTargetException {
		getLogName();
		String sdkLog = "SDK_INT is " + Build.VERSION.SDK_INT;
		// From API 9 the switch goes through the internal mService field of ConnectivityManager.
		// Older releases call enableDataConnectivity or disableDataConnectivity on the object
		// returned by TelephonyManager's getITelephony. Any reflection failure propagates as one
		// of the declared exceptions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			ConnectivityManager systemservice = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			Class connectistance = Class.forName(systemservice.getClass()
					.getName());

			// 取得ConnectivityManager類中对象mService
			Field ConnectService = connectistance.getDeclaredField("mService");
			ConnectService.setAccessible(true);

			// 取得mService的實例化类IConnectivityManager
			Object IConnectivityManager = ConnectService.get(systemservice);

			// 取得IConnectivityManager類的setMobileDataEnabled(boolean)方法
			Class IConnectivityManagerClass = Class
					.forName(IConnectivityManager.getClass().getName());
			Method setMobileDataEnabledMethod = IConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			// 呼叫setMobileDataEnabled方法，參數爲false表示關閉，反之打開
			setMobileDataEnabledMethod.invoke(IConnectivityManager, enabled);
		} else {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony.getDataState() == TelephonyManager.DATA_CONNECTED
					&& enabled) {
				getLogName();
			} else if (telephony.getDataState() != TelephonyManager.DATA_CONNECTED
					&& !enabled) {
				getLogName();
			}
			Class TelephonyManagerClass = Class.forName(telephony.getClass()
					.getName());
			Method getITelephonyMethod = TelephonyManagerClass
					.getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);
			Object iTelephony = getITelephonyMethod.invoke(telephony);
			Class iTelephonyClass = Class.forName(iTelephony.getClass()
					.getName());
			Method dataConnectivityMethod;
			if (!enabled) {
				dataConnectivityMethod = iTelephonyClass
						.getDeclaredMethod("disableDataConnectivity");
				getLogName();
			} else {
				dataConnectivityMethod = iTelephonyClass
						.getDeclaredMethod("enableDataConnectivity");
				getLogName();
			}
			dataConnectivityMethod.setAccessible(true);
			dataConnectivityMethod.invoke(iTelephony);
			getLogName();
		}

		// Blocks the calling thread for 2 s on both paths before returning.
		SystemClock.sleep(2000);
	}

	public static void setUserAgent(String userAgent) {
		TotalPayUtils.userAgent = userAgent;
	}

	public static void setWifiEnabled(Context context, boolean enabled) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// The boolean result of setWifiEnabled is discarded, and the caller then blocks for 2 s.
		wifiManager.setWifiEnabled(enabled);
		SystemClock.sleep(2000);
	}

	public static void showAlert(final Context context, final String title,
			final String message, final OnClickListener okListener,
			final OnClickListener cancelListener) {
		// context must be an Activity, or this cast throws ClassCastException, because the dialog
		// is built on that activity's UI thread.
		Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {

			public final void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				if (title != null) {
					builder.setTitle(title);
				}

				if (message != null) {
					builder.setMessage(message);
				}
				if (okListener != null) {
					builder.setPositiveButton("确定", okListener);
				}
				if (cancelListener != null) {
					builder.setNegativeButton("取消", cancelListener);
				}
				// Back presses and outside touches do not close it, so with both listeners null
				// the user has no way to dismiss the dialog.
				builder.setCancelable(false);
				builder.create().show();
			}
		});

	}

	public static void showProgressDialog(final Activity activity,
			final String title, final String message, final boolean cancelable,
			final boolean indeterminate) {
		// One dialog is shared by all calls. It is built with the activity passed in and built
		// again when a later call passes another activity.
		activity.runOnUiThread(new Runnable() {

			public final void run() {
				if (progressDialog == null || progressDialog.getOwnerActivity() != activity) {
					progressDialog = new ProgressDialog(activity);
					progressDialog.setOwnerActivity(activity);
				}
				// A dialog that is still showing is hidden before its settings change, then shown
				// again below.
				if (progressDialog.isShowing()) {
					progressDialog.hide();
				}

				// On a reused dialog, a null title or message keeps the text from the previous
				// call.
				if (title != null) {
					progressDialog.setTitle(title);
				}
				if (message != null) {
					progressDialog.setMessage(message);
				}
				progressDialog.setCancelable(cancelable);
				progressDialog.setIndeterminate(indeterminate);
				progressDialog.show();
			}
		});

	}

	/**
	 * Returns false at once when isConnect is false. Otherwise it resets the shared flag and
	 * starts a background GET that sets it only on a 200 response whose body contains the expected
	 * text. It waits for that GET up to 5 s, so a later answer is missed and gives false.
	 */
	public static boolean testConnection(final Context context) {
		connected = false;
		boolean reached = false;
		if (isConnect(context)) {
			Thread probe = new Thread() {

				public final void run() {
					HttpURLConnection connection = null;
					try {
						URL url = new URL(TotalPaySdk.atServer("http://www.baidu.com"));
						String message = getLogName();
						String testLog = "TEST:" + url.toString();
						message += testLog;

						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod("GET");
						// Only the connect step has a 5 s timeout; reading the response has none
						// of its own, though the caller stops waiting after the join below.
						connection.setConnectTimeout(5 * 1000);
						connection.connect();

						int responseCode = connection.getResponseCode();
						getLogName();
						String responseCodeLog = "ResponseCode:"
								+ responseCode;
						message += responseCodeLog;

						// A non-200 code jumps to the catch, which only logs, so the flag stays
						// false.
						if (responseCode != 200) {
							throw new Exception("responseCode:" + responseCode);
						}

						// The whole body is read and decoded as UTF-8 before the text check.
						if (consumeStream(connection.getInputStream()).contains(
								"百度")) {
							connected = true;
						}

					} catch (Exception e) {
						Log.w(getLogName(), "Network problem:" + e
								+ ". Will try it next launch.");
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				};
			};
			probe.start();
			// The check runs in the background; wait for it before reading the result.
			try {
				// If the probe is still running after 5 s, it keeps going and may set the shared
				// flag after this call returns; the next call resets the flag first.
				probe.join(5 * 1000);
			} catch (InterruptedException e) {
				// Read whatever the probe has set so far.
			}

			reached = connected;
		}
		return reached;
	}
}
