/*
 * Static logging wrapper over android.util.Log whose switches come from system properties read
 * once when the class loads. The "f" methods (ef, wf, ifi, df, vf) print only when both the mode
 * and the global mode properties equal the debug value and the message level reaches the
 * configured level. The plain methods (e, w, i, d, v) print whenever the global mode is debug,
 * whatever the level. Each Throwable overload appends the stack trace to the message and forwards
 * to its two-argument form. Loading the class also passes the configured level to
 * OrmLiteLogManager.
 */
package com.arellomobile.android.anlibsupport.logger;

import android.util.Log;

public final class SysLog {
  public static final String MODE = "sysLog.Mode";
  public static final String MODE_DEBUG = "sysLog.Debug";
  public static final String MODE_RELEASE = "sysLog.Release";
  public static final String MODE_GLOBAL = "sysLog.ModeGlobal";
  public static final String LEVEL = "sysLog.Level";
  public static final String VERBOSE = "sysLog.Verbose";
  /**
   * DEBUG has the same string as MODE_DEBUG, so "sysLog.Debug" is both the debug mode value and
   * the debug level name.
   */
  public static final String DEBUG = "sysLog.Debug";
  public static final String INFO = "sysLog.Info";
  public static final String WARN = "sysLog.Warn";
  public static final String ERROR = "sysLog.Error";

  /**
   * Static fields are set in text order, so applyLevel runs, and sets the OrmLiteLogManager level,
   * before the two mode flags below are read.
   */
  private static final String sLevel = applyLevel();
  /**
   * Both properties default to the release value, so unless they are set to the debug value no
   * message is printed.
   */
  private static final boolean sDebug = System.getProperty(MODE, MODE_RELEASE).equals(MODE_DEBUG);
  private static final boolean sGlobalDebug = System.getProperty(MODE_GLOBAL, MODE_RELEASE).equals(MODE_DEBUG);

  private static String applyLevel() {
    // With no level property the level is INFO, so verbose and debug messages from the filtered
    // methods are dropped.
    final String value = System.getProperty(LEVEL, INFO);

    OrmLiteLogManager.setLevel(level(value));

    return value;
  }

  private SysLog() {}

  public static void ef(final String tag, final String msg) {
    printFiltered(Log.ERROR, tag, msg);
  }

  public static void ef(final String tag, final String msg, final Throwable tr) {
    ef(tag, createMessage(msg, tr));
  }

  public static void wf(final String tag, final String msg) {
    printFiltered(Log.WARN, tag, msg);
  }

  public static void wf(final String tag, final String msg, final Throwable tr) {
    wf(tag, createMessage(msg, tr));
  }

  public static void ifi(final String tag, final String msg) {
    printFiltered(Log.INFO, tag, msg);
  }

  public static void ifi(final String tag, final String msg, final Throwable tr) {
    ifi(tag, createMessage(msg, tr));
  }

  public static void df(final String tag, final String msg) {
    printFiltered(Log.DEBUG, tag, msg);
  }

  public static void df(final String tag, final String msg, final Throwable tr) {
    df(tag, createMessage(msg, tr));
  }

  public static void vf(final String tag, final String msg) {
    printFiltered(Log.VERBOSE, tag, msg);
  }

  public static void vf(final String tag, final String msg, final Throwable tr) {
    vf(tag, createMessage(msg, tr));
  }

  public static void e(final String tag, final String msg) {
    print(Log.ERROR, tag, msg);
  }

  public static void e(final String tag, final String msg, final Throwable tr) {
    e(tag, createMessage(msg, tr));
  }

  public static void w(final String tag, final String msg) {
    print(Log.WARN, tag, msg);
  }

  public static void w(final String tag, final String msg, final Throwable tr) {
    w(tag, createMessage(msg, tr));
  }

  public static void i(final String tag, final String msg) {
    print(Log.INFO, tag, msg);
  }

  public static void i(final String tag, final String msg, final Throwable tr) {
    i(tag, createMessage(msg, tr));
  }

  public static void d(final String tag, final String msg) {
    print(Log.DEBUG, tag, msg);
  }

  public static void d(final String tag, final String msg, final Throwable tr) {
    d(tag, createMessage(msg, tr));
  }

  public static void v(final String tag, final String msg) {
    print(Log.VERBOSE, tag, msg);
  }

  public static void v(final String tag, final String msg, final Throwable tr) {
    v(tag, createMessage(msg, tr));
  }

  /**
   * A null message shows as "null".
   */
  private static String createMessage(final String message, final Throwable t) {
    return message + '\n' + Log.getStackTraceString(t);
  }

  private static void printFiltered(final int level, final String tag, final String msg) {
    if (sDebug && sGlobalDebug) {
      // Example: with the level property set to "sysLog.Warn", configLevel is Log.WARN, so ef and
      // wf print while ifi, df and vf do not.
      final int configLevel = level(sLevel);
      
      if (level >= configLevel) {
        Log.println(level, tag, msg);
      }
    }
  }

  private static void print(final int level, final String tag, final String msg) {
    // Unlike printFiltered, this ignores both the MODE property and the configured level.
    if (sGlobalDebug) {
      Log.println(level, tag, msg);
    }
  }
  
  /**
   * Matches exact strings only; any unrecognised value maps to Log.ASSERT, which is above ERROR,
   * so every filtered method stays silent.
   */
  private static int level(final String lvl) {
    return lvl.equals(VERBOSE) ? Log.VERBOSE :
        lvl.equals(DEBUG) ? Log.DEBUG :
            lvl.equals(INFO) ? Log.INFO :
                lvl.equals(WARN) ? Log.WARN :
                    lvl.equals(ERROR) ? Log.ERROR : Log.ASSERT;
  }
}
