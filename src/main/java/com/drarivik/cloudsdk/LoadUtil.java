/*
 * Loads a native library by name, trying three places in order. First it tries a directory from
 * BatteryRelyFunction.getSoDir. Next it tries the app's own lib directory through
 * System.loadLibrary. Last, it extracts a copy from the installed APK into a private jni_lib
 * directory. Failures in the first two steps are swallowed and fall through; only the last step
 * throws, as UnsatisfiedLinkError.
 */
package com.drarivik.cloudsdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.drarivik.duba.ibattery.dependence.BatteryRelyFunction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LoadUtil {

	private static boolean copyLibFileIfNeed(Context context, String soName, File newLibFile) {
		boolean result = true;
		ZipFile zis = null;
		BufferedInputStream is = null;
		BufferedOutputStream os = null;

		try {
			zis = new ZipFile(context.getPackageResourcePath());
			// getEntry returns null when the APK has no library for Build.CPU_ABI; the null
			// dereference below is caught and reported as false.
			ZipEntry ze = zis.getEntry(getZipLibPath(soName));
			// Extracts only when the copy is missing or its size or CRC differs from the entry, so
			// a matching file is reused and true is returned without writing.
			if (!newLibFile.exists()
					|| ze.getSize() != newLibFile.length()
					|| ze.getCrc() != HashFileUtil.crc32(newLibFile)) {
				// ext lib file
				is = new BufferedInputStream(zis.getInputStream(ze), 8192);
				os = new BufferedOutputStream(new FileOutputStream(
						newLibFile), 8192);
				byte[] b = new byte[8192];
				int r = 0;
				while ((r = is.read(b)) >= 0) {
					os.write(b, 0, r);
				}
			}
		} catch (Throwable e) {
			result = false;
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {
			}

			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}

			try {
				if (zis != null)
					zis.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	private static File getLibFile(Context context, String soName) {
		// The cache directory's parent is the app data directory, so this points at
		// lib/lib<soName>.so inside it.
		return new File(context.getCacheDir().getParentFile().getAbsolutePath()
				+ File.separator + "lib" + File.separator

				+ getLibFileName(soName));
	}

	private static String getLibFileName(String soName) {
		return "lib" + soName + ".so";
	}

	private static File getNewLibFile(Context context, String soName) {
		return new File(context.getDir("jni_lib", 0), getLibFileName(soName));
	}

	private static String getZipLibPath(String soName) {
		// Path inside the APK, for example lib/<abi>/libfoo.so, built from the primary ABI only.
		return "lib" + File.separator + Build.CPU_ABI + File.separator
				+ getLibFileName(soName);
	}

	public static void loadLibrary(String soName) {

		if (loadSoByPath(soName)) {
			return;
		}

		Context context = BatteryRelyFunction.getApplicationContext();

		File file = getLibFile(context, soName);

		// loadLibrary is tried only when the file is present; a load error falls through to
		// extraction.
		if (file.exists()) {
			try {
				System.loadLibrary(soName);
				return;
			} catch (Throwable e) {
			}
		} 

		//动态访问.so
		loadLibraryFromNewPath(context, soName);
	}

	private static void loadLibraryFromNewPath(Context context, String soName) {

		File newLibFile = getNewLibFile(context, soName);

		boolean ok = copyLibFileIfNeed(context, soName, newLibFile);
		if (ok) {
			System.load(newLibFile.getAbsolutePath());
		} else {
			throw new UnsatisfiedLinkError("Couldn't load "
					+ soName + ": library not found");
		}
	}

	private static boolean loadSoByPath(String soName) {
		boolean result = false;
		String lock_dir = BatteryRelyFunction.getSoDir();

		if (!TextUtils.isEmpty(lock_dir)) {
			String dirpath = lock_dir;
			// Adds a trailing separator so the directory and file name join correctly.
			if (!lock_dir.endsWith(File.separator)) {
				dirpath = lock_dir + File.separator;
			}

			try {
				String fullpath = dirpath + getLibFileName(soName);

				File file = new File(fullpath);

				if (file.exists()) {
					System.load(fullpath);
					result = true;
				}
			} catch (Throwable e) {
			}
		}

		return result;
	}
}
