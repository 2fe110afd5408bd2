/*
 * Appends timestamped log lines, with stack traces when given, to a text file in the app's
 * external files directory through one shared instance. init must run before write, because write
 * does nothing while no writer is open. init also starts the file over when it has grown too
 * large, and close releases the writer.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class FileLogger {
    private static FileLogger instance;
    Context context;
    private PrintWriter pw;
    private FileLogger() { }

    private static String levelName(int level) {
        switch (level) {
            case Log.VERBOSE : return "V";
            case Log.DEBUG : return "D";
            case Log.INFO : return "I";
            case Log.WARN : return "W";
            case Log.ERROR : return "E";
            case Log.ASSERT : return "A";
        }
        // Levels outside the six Android ones are written as their number, for example 0 becomes
        // "0".
        return String.valueOf(level);
    }

    static synchronized FileLogger getInstance() {
        if (instance == null) instance = new FileLogger();
        return instance;
    }

    void init(Context ctxt) {
        context = ctxt;
        try {
            File file = ctxt.getExternalFilesDir(null);
            if (file == null)  Log.e("MIBLogFile", "No external files dir defined");
            else {
                if (!file.exists()) file.mkdir();
                file = new File(file.getPath() + File.separator + "MIBLog.txt");
                boolean append = true;
                // Integer division gives whole mebibytes, so a 5.9 MiB file counts as 5 and is
                // still appended to, while a 6 MiB file counts as 6 and is started over.
                long size = file.length() / 1048576L;
                if (size > 5) {
                    Log.d("MIBLogFile", "Log file size ("
                            + file.length() +" Mo) is exceeding 5 Mo => clean it");
                    append = false;
                }
                FileWriter fw = new FileWriter(file, append);
                BufferedWriter out = new BufferedWriter(fw);
                pw = new PrintWriter(out);
            }
        }
        catch (Exception e) {
            Log.e("/MIB/MIBLogFile","Cannot create MIBLog file: " + e.toString(), e);
        }
    }

    void close() {
        try {
            if (pw != null) pw.close();
        }
        catch (Exception e) {
            Log.e("/MIB/MIBLogFile","cannot close MIBLog file: " + e.toString(), e);
        }
    }

    void write(int level, String tag, Object msg, Throwable t){
        if (pw == null) return;

        // Creating the formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
        String timestamp = sdf.format(new Date());

        try{
            pw.printf("%s/%s/%s/%s\n", timestamp, levelName(level), tag, msg);
            if (t != null) t.printStackTrace(pw);
            // Flushing after each entry keeps the file current even if close is never called.
            pw.flush();
        }
        catch (Exception e) {
            Log.e("/MIB/MIBLogFile","Error while writing into file: " + e.toString());
        }
    }
}
