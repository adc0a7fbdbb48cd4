/*
 * Appends log lines to an optional StringBuilder and fills {} placeholders in order; a null
 * builder turns every call into a no-op.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.util.BaseException;

/**
 * Segítő osztály rule executorok számára
 * 
 */
public class RuleLogUtil {
  private RuleLogUtil() {

  }


  public static void addLog(StringBuilder logContent, String format, Object... arg) {
    if (logContent == null) {
      return;
    }
    logContent.append(processMessage(format, arg)).append("\n");
  }

  public static void addLog(StringBuilder logContent, String msg, Throwable t) {
    if (logContent == null) {
      return;
    }
    // Appends the throwable's cause, not the throwable itself, right after msg; a throwable with
    // no cause adds the text null.
    logContent.append(msg).append(t.getCause()).append("\n");
  }

  private static String processMessage(String format, Object... arg) {
    if (arg == null || arg.length == 0) {
      return format;
    }
    StringBuilder builder = new StringBuilder();
    // negative limit keeps trailing empty parts, so a placeholder at the end is substituted too
    String[] arrayString = format.split("\\{\\}", -1);
    builder.append(arrayString[0]);
    try {
      // Example: "a {} b {}" with 1 and 2 splits into "a ", " b " and "", which gives "a 1 b 2".
      // Extra arguments are ignored; too few raise an index error that is wrapped in a
      // BaseException.
      for (int i = 1; i < arrayString.length; i++) {
        builder.append(arg[i - 1]).append(arrayString[i]);
      }
    } catch (Exception e) {
      throw new BaseException(e);
    }
    return builder.toString();
  }

}
