/*
 * Static helpers that read the telephony service and package manager for values sent with
 * statistics reports: IMSI with a fallback, IMEI, app version name and device model.
 */
package com.renroro.statisticingame;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class Config {

	// 渠道号，每次上报都带上
	public static final String GPID = "10001";

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 获取不到IMSI时用"000000"
	 */
	public static String getImsi(Context context) {
		String imsi = getTelephonyManager(context).getSubscriberId();
		if (imsi == null || imsi.equals("")) {
			imsi = "000000";
		}
		return imsi;
	}

	public static String getImei(Context context) {
		// Returned as the telephony service gives it, with no fallback, unlike getImsi.
		return getTelephonyManager(context).getDeviceId();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package gives an empty version rather than an exception.
			return "";
		}
	}

	public static String getPhoneInfo() {
		return Build.MODEL;
	}
}
