/*
 * Static helpers reading identity and build facts from the Android device and this package:
 * telephony IDs, a per-package device ID, version name and code, the user agent, and whether the
 * signing certificate is the debug one. Most lookups catch failures and return null or 0 instead
 * of throwing. isDebugBuild is computed once and kept in a static field.
 */
package com.brinorio.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brinorio.Version;
import com.brinorio.android.impl.SystemPropertiesProxy;
import com.brinorio.log.Logger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class DeviceData {
	private static final Logger log = Logger.get("DeviceData");

	public static String getIMEI(Context context) {
		String deviceId;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
			log.warn("Could not get IMEI", e);
			deviceId = null;
		}
		return deviceId;
	}

	/**
	 * Reads the "ril.IMSI" system property first; an answer that is null or shorter than six
	 * characters falls back to the telephony subscriber ID, and any exception yields null.
	 */
	public static String getIMSI(Context context) {
		String imsi;
		try {
			imsi = SystemPropertiesProxy.get(context, "ril.IMSI");
			if (imsi == null || imsi.length() < 6) {
				// Fall back to the subscriber id from the telephony service
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				imsi = telephonyManager.getSubscriberId();
			}
		} catch (Exception e) {
			log.warn("Could not get IMSI", e);
			imsi = null;
		}

		return imsi;
	}

	/**
	 * Combines the device's ANDROID_ID with the package name, e.g. "<androidId>-<packageName>", so
	 * each installed package gets its own ID.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String packageName = getPackageName(context);
		return deviceId + "-" + packageName;
	}

	public static String getDeviceDescription() {
		return Build.MODEL;
	}

	public static String getApplicationVersion(Context context) {
		String result = null;
		try {
			String packageName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			result = pi.versionName;
		}
		catch (Exception e) { }
		return result;
	}

	/**
	 * Returns 0 when the package info can't be read.
	 */
	public static int getApplicationVersionCode(Context context) {
		int result = 0;
		try {
			String packageName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			result = pi.versionCode;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns the version of the host application.
	 */
	public static Version getLauncherVersion(Context context) {
		// A "-DEBUG" suffix is stripped before parsing, e.g. "2.3.1-DEBUG" becomes "2.3.1". A
		// missing or unparsable version name gives null.
		Version version = null;
		String versionName = getApplicationVersion(context);
		if (versionName != null) {
			try {
				if (versionName.endsWith("-DEBUG")) {
					versionName = versionName.substring(0, versionName.length() - "-DEBUG".length());
				}
				version = new Version(versionName);
			} catch (Exception e) {}
		}
		return version;
	}

	public static String getPackageName(Context context) {
		String result = null;
		try {
			String packageName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			result = pi.packageName;
		} catch (Exception e) { }
		return result;
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	/**
	 * When the version name can't be read, it appears as "null" in the string.
	 */
	public static String getUserAgent(Context context) {
		return "Journey/" + getApplicationVersion(context) + " (Android)";
	}

	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	private static final X500Principal PRODUCTION_DN = new X500Principal("CN=Example Vendor,OU=Development,O=Example Vendor,L=Example City,ST=Example Province,C=ZA");

	/**
	 * Decodes the first signature of this package as an X.509 certificate; any failure gives null.
	 */
	private static X509Certificate getApplicationCertificate(Context context) {
		X509Certificate certificate = null;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature raw = pinfo.signatures[0];
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(raw.toByteArray()));
		} catch (Exception e) {
		}
		return certificate;
	}

	/**
	 * Cached after the first call, so later calls skip the package manager and the certificate
	 * parse.
	 */
	private static Boolean debugBuild = null;
	public static boolean isDebugBuild(Context context) {
		if (debugBuild == null) {
			X500Principal dn = getApplicationCertificate(context).getSubjectX500Principal();
			// Debug means the signing certificate's subject equals DEBUG_DN exactly.
			debugBuild = dn.equals(DEBUG_DN);
		}
		return debugBuild;
	}

}
