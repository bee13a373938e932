package com.netease.mumu.cloner;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class Logger {
    public static void logInfo(String message) {
        String[] prefix = getLogPrefix();
        Log.i(prefix[0], prefix[1] + ": " + message);
    }

    public static void logError(String message) {
        String[] prefix = getLogPrefix();
        Log.e(prefix[0], prefix[1] + ": " + message);
    }

    public static void logDebug(String message) {
        String[] prefix = getLogPrefix();
        Log.d(prefix[0], prefix[1] + ": " + message);
    }

    /**
     * Returns the tag and the prefix. The fixed fallback pair is used only when every frame was
     * skipped.
     */
    private static String[] getLogPrefix() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            String className = stackTraceElement.getClassName();
            String methodName = stackTraceElement.getMethodName();
            if (className.equals("dalvik.system.VMStack") && methodName.equals("getThreadStackTrace")) continue;
            if (className.equals("java.lang.Thread") && methodName.equals("getStackTrace")) continue;
            if (className.equals(Logger.class.getCanonicalName()) && (
                    methodName.equals("log") ||
                    methodName.equals("logInfo") ||
                    methodName.equals("logError") ||
                    methodName.equals("logDebug") ||
                    methodName.equals("getLogPrefix") ||
                    methodName.equals("logCallStack")))

                continue;
            return new String[]{
                    stackTraceElement.getClassName(),
                    String.format(Locale.ENGLISH, "%s:%d", stackTraceElement.getMethodName(), stackTraceElement.getLineNumber())
            };
        }

        return new String[]{
                "CloneHelper?",
                "Method XXX, Line XXX"
        };
    }

    /**
     * Captures the current stack by throwing and catching an exception and logs its printed trace
     * as one info message. Because logCallStack frames are skipped, the tag names its caller.
     */
    public static void logCallStack() {
        try {
            throw new Exception();
        } catch (Exception e) {
            StringWriter output = new StringWriter();
            PrintWriter printWriter = new PrintWriter(output);
            e.printStackTrace(printWriter);
            output.flush();
            Logger.logInfo(output.toString());
        }

    }
}
