/*
 * Sends each log line to the Android system log and to the inherited file queue, which writes
 * under a per-package folder on external storage. One static flag shared by all instances decides
 * whether levels below ASSERT pass.
 */
package com.zenrivio.csp.internal.base.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class AndroidLogger extends FileLogWriter
{

    private static volatile boolean debugEnabled;

    public static final String getLogDirectory(Context context)
    {
        // The path is the external storage root, a separator and the package name, e.g. root
        // /sdcard and package a.b give /sdcard/a.b.
        return "" + Environment.getExternalStorageDirectory() + File.separatorChar + context.getPackageName();
    }

    public static void setDebugEnabled(Context context, boolean enabled) {
        debugEnabled = enabled;
    }

    public AndroidLogger(Context context) {
        // The superclass raises maxFiles 1 to 2. Resetting the shared flag turns off non-ASSERT
        // output for every instance until setDebugEnabled is called again.
        super(getLogDirectory(context), "csp", 1);
        setDebugEnabled(context, false);
    }

    @Override
    protected void enqueue(int level, String tag, String msg, Throwable t) {
        if (isLoggable(tag, level)) {
            // Both sinks sit behind the same isLoggable gate, so a rejected message reaches
            // neither.
            Log.println(level, tag, (t != null) ? (msg + "\n" + Log.getStackTraceString(t)) : msg);
            super.enqueue(level, tag, msg, t);
        }
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        // When debug is off, only ASSERT, the highest Android priority, gets through.
        return debugEnabled || Log.ASSERT <= level;
    }
}
