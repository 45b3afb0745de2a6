/*
 * Appends timestamped text lines to log files in a logs folder beside the app's external files
 * directory, and writes a separate file for each crash. log and logService differ only in the
 * target file and in whether a location prefix is written. logCrash first passes its message to
 * one of those two, then writes the app version, location, message and stack trace into its own
 * crash file. I/O failures are caught and printed rather than passed to the caller.
 */
package app.data;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    /**
     * Each call opens the file in append mode, writes one "timestamp - location: message" line
     * ending in CRLF and closes it again, so lines from successive calls accumulate in the same
     * file.
     */
    public static void log(Context context, String location, String message) {
        try {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // The logs folder sits under the parent of the directory returned by
            // getExternalFilesDir; mkdir creates only that last folder and relies on its parent
            // already existing.
            String path = context.getExternalFilesDir("/").getParent() + "/logs/";
            File logsDir = new File(path);
            if (!logsDir.exists()) {
                logsDir.mkdir();
            }

            FileWriter fileWriter = new FileWriter(new File(path + "Comandas.log"), true);
            String timestamp = dateFormat.format(new Date());
            String logMessage = timestamp + " - " + location + ": " + message + "\r\n";
            fileWriter.write(logMessage);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as log but writes to a separate service file and omits the location,
     * giving "timestamp - message" lines.
     */
    public static void logService(Context context, String message) {
        try {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String path = context.getExternalFilesDir("/").getParent() + "/logs/";
            File logsDir = new File(path);
            if (!logsDir.exists()) {
                logsDir.mkdir();
            }

            FileWriter fileWriter = new FileWriter(new File(path + "ComandasService.log"), true);
            String timestamp = dateFormat.format(new Date());
            String logMessage = timestamp + " - " + message + "\r\n";
            fileWriter.write(logMessage);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message also goes to an ordinary log, so the running log shows where a crash happened
     * while the crash file holds the details.
     */
    public static void logCrash(Context context, String location, String message, StackTraceElement[] stackTrace) {
        // Only the exact location "HardwareService" goes to the service log; any other location,
        // such as "Initializations", goes to the main log.
        if (location.equals("HardwareService"))
            Logger.logService(context, message);
        else
            Logger.log(context, location, message);

        try {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String timestamp = dateFormat.format(new Date());
            // Stripping the separators from the "dd/MM/yyyy HH:mm:ss" form leaves ddMMyyyyHHmmss
            // digits, giving names like Comandas-crashlog-ddMMyyyyHHmmss.log; two crashes in the
            // same second append to the same file.
            timestamp = timestamp.replace("/", "");
            timestamp = timestamp.replace("-", "");
            timestamp = timestamp.replace(" ", "");
            timestamp = timestamp.replace(":", "");
            String filename = String.format("%s-%s.log", "Comandas-crashlog", timestamp);
            String path = context.getExternalFilesDir("/").getParent() + "/logs/";
            File logsDir = new File(path);
            if (!logsDir.exists()) {
                logsDir.mkdir();
            }

            FileWriter fileWriter = new FileWriter(new File(path + filename), true);
            // The broad catch below also covers the checked exception that this package lookup can
            // throw.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            StringBuilder trace = new StringBuilder();
            // Each stack frame goes on its own CRLF-terminated line.
            for (StackTraceElement stackTraceElement : stackTrace) {
                trace.append(stackTraceElement).append("\r\n");
            }
            String logMessage = String.format("Version: %s\r\n"+
                    "Location: %s\r\nMessage: %s\r\nStacktrace: %s", version, location, message, trace.toString());
            fileWriter.write(logMessage);
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
