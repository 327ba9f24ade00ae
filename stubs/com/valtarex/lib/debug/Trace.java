// Stand-in for the suite's library (com.valtarex.lib): the trace log, printed to standard output.
package com.valtarex.lib.debug;

public class Trace
{
    public static void startLogging(String logFile)
    {
        logInfo("Trace", "logging started" + (logFile == null ? "" : " to " + logFile));
    }

    public static void logInfo(String source, String text)
    {
        System.out.println("INFO  " + source + ": " + text);
    }

    public static void logError(String source, String text)
    {
        System.out.println("ERROR " + source + ": " + text);
    }

    public static void logError(String source, String text, Throwable t)
    {
        logError(source, text + " " + t);
    }
}
