package jp.velberia.kmsplus;

import android.os.Environment;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogHelper {

	/**
	 * Configures log4j to write into kms/logs/kms_log.log on external storage.
	 */
	public static void configureFileLogging() {
		try {
			final LogConfigurator logConfigurator = new LogConfigurator();

			final File parent = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "kms/logs");

			final File logFile = new File(parent, "kms_log.log");
			if (parent.exists() && !parent.isDirectory()) {
				parent.delete();
			}
			if (!parent.exists()) {
				parent.mkdirs();
			}
			boolean result = (logFile.exists());

			if (result == false) {
				try {
					result = logFile.createNewFile();
				} catch (final Exception e) {
					e.printStackTrace();
					Log.d("Log4j", e.getMessage());
				}
			}

			if (result == false) {
				return;
			}

			logConfigurator.setFileName(logFile.getAbsolutePath());
			logConfigurator
					.setRootLevel(Level.ERROR);
			logConfigurator.setLevel("org.apache", Level.ERROR);
			logConfigurator
					.setFilePattern("%d{yyyy-MM-dd HH:mm:ss} %-5p [%c] %m%n");
			logConfigurator.setMaxFileSize(1024 * 1024 * 10); // 10M
			logConfigurator.setMaxBackupSize(5);
			logConfigurator.setImmediateFlush(true);
			logConfigurator.setUseLogCatAppender(false);
			logConfigurator.configure();

		} catch (final Exception e) {
			Log.d("Log4j", "Exception=" + e.getMessage());
		}
	}

	/**
	 * @Description: Log debug information
	 * @param: @param tag
	 * @param: @param message
	 * @return: void
	 */
	public static void logDebug(String tag, String message) {
		Logger.getLogger(tag).debug(message);

		Log.d(tag, message);
	}

	/**
	 * @Description: Log error information
	 * @param: @param tag
	 * @param: @param message
	 * @return: void
	 */
	public static void logError(String tag, String message) {
		Logger.getLogger(tag).error(message);
		
		Log.e(tag, message);
	}

	/**
	 * @Description: Log common information
	 * @param: @param tag
	 * @param: @param message
	 * @return: void
	 */
	public static void logInfo(String tag, String message) {
		Logger.getLogger(tag).info(message);
		
		Log.i(tag, message);
	}
}
