/*
 * Echoes each message to logcat when debug logging is on and, when file output is requested,
 * appends a line of local date, tag and message to one of two session files in the app's external
 * files directory. The static file name and lock are shared by all instances, so concurrent
 * writers take turns and agree on the current file. Once the current file passes 500000 bytes,
 * writing moves to the other name, which is deleted first so it starts empty.
 */
package app.profiles;

import android.util.Log;

import com.symbol.remotedesktop.GlobalApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FileLogger {
    /**
     * Null until the first file write picks a name; read and changed only under logLock.
     */
    private static String logFileName;
    private static final Object logLock = new Object();

    public boolean log(String tag, String message) {
        return writeLog(tag, message, GlobalApp.isFileLoggingEnabled());
    }

    /**
     * Returns true when the line was appended or file output was off, and false when there is no
     * context, no usable directory, or an IOException.
     */
    public boolean writeLog(String tag, String message, boolean writeToFileFlag) {
        synchronized (logLock) {
            if (GlobalApp.isDebugLoggingEnabled()) {
                Log.d(tag, message);
            }
            if (writeToFileFlag) {
                try {
                    if (GlobalApp.getAppContext() == null) {
                        return false;
                    }
                    // The directory comes from getExternalFilesDir, which gives none while external
                    // storage is unavailable.
                    File logDir = GlobalApp.getAppContext().getExternalFilesDir("");
                    if (logDir != null && logDir.exists()) {
                        // pick the first log file, or the second one if the first is full
                        if (logFileName == null) {
                            logFileName = "SessionLog1.txt";
                            File firstFile = new File(logDir.getPath(), logFileName);
                            // Example: SessionLog1.txt at 600000 bytes and SessionLog2.txt at
                            // 100000 selects SessionLog2.txt; with both over the limit,
                            // SessionLog1.txt is deleted and reused.
                            if (firstFile.exists() && firstFile.length() > 500000) {
                                logFileName = "SessionLog2.txt";
                                File secondFile = new File(logDir.getPath(), logFileName);
                                if (secondFile.exists() && secondFile.length() > 500000) {
                                    firstFile.delete();
                                    logFileName = "SessionLog1.txt";
                                }
                            }
                        }
                        File logFile = new File(logDir.getPath(), logFileName);
                        if (!logFile.exists()) {
                            logFile.createNewFile();
                        }
                        // Opened in append mode; the size check below follows the flush, so it
                        // counts this line.
                        FileWriter fw = new FileWriter(logFile.getAbsoluteFile(), true);
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("E MMM d HH:mm:ss y", Locale.US);
                        fw.write(df.format(cal.getTime()) + " - " + tag + " - " + message);
                        fw.write("\r\n");
                        fw.flush();
                        // Past the limit, a marker ends this file and the other name becomes
                        // current; deleting that file keeps at most two files on disk and lets the
                        // next call recreate it empty.
                        if (logFile.length() > 500000) {
                            fw.write("Max File Size Exceeded");
                            fw.flush();
                            fw.close();
                            if (logFileName.compareTo("SessionLog1.txt") == 0) {
                                logFileName = "SessionLog2.txt";
                            } else {
                                logFileName = "SessionLog1.txt";
                            }
                            File nextFile = new File(logDir.getPath(), logFileName);
                            if (nextFile.exists()) {
                                nextFile.delete();
                            }
                            return true;
                        }
                        fw.close();
                        return true;
                    }
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }
    }
}
