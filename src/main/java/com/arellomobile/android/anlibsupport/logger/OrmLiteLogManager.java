package com.arellomobile.android.anlibsupport.logger;

import android.util.Log;

import com.j256.ormlite.logger.LocalLog;

/**
 * Sets ORMLite's logging level from an android.util.Log level. ORMLite 5.1 has no global level
 * setting; its own LocalLog reads the level from a system property when each logger is made, so
 * this sets that property, and it applies to loggers made afterwards. ORMLite's AndroidLog
 * backend ignores it: it follows android.util.Log.isLoggable.
 */
public final class OrmLiteLogManager {
	private OrmLiteLogManager() {}

	public static void setLevel(final int level) {
		System.setProperty(LocalLog.LOCAL_LOG_LEVEL_PROPERTY, ormLiteLevel(level).name());
	}

	/** VERBOSE to TRACE, DEBUG, INFO, WARN to WARNING, ERROR; ASSERT and anything else to FATAL. */
	private static com.j256.ormlite.logger.Log.Level ormLiteLevel(final int level) {
		switch (level) {
			case Log.VERBOSE:
				return com.j256.ormlite.logger.Log.Level.TRACE;
			case Log.DEBUG:
				return com.j256.ormlite.logger.Log.Level.DEBUG;
			case Log.INFO:
				return com.j256.ormlite.logger.Log.Level.INFO;
			case Log.WARN:
				return com.j256.ormlite.logger.Log.Level.WARNING;
			case Log.ERROR:
				return com.j256.ormlite.logger.Log.Level.ERROR;
			default:
				return com.j256.ormlite.logger.Log.Level.FATAL;
		}
	}
}
