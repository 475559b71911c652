/*
 * Keeps a logging switch in log.cfg in the app's internal files directory and reconciles it with
 * Config.syncCounter. initialize first writes the file only if it is absent, seeding it from
 * syncCounter. It then reads the file back, installs an AndroidLogger into LogHub when logging is
 * enabled and no delegate exists, and sets the debug flag. Once the file exists, its content wins
 * over syncCounter.
 */
package com.zenrivio.csp.internal.base.logging;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.FileUtils;
import com.zenrivio.csp.internal.common.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class LogConfig
{
    static final String logTag = "d";

    public static void initialize(Context context)
    {
        if (null == context) {return;}

        boolean loggingEnabled;
        // forceWrite is false, so an existing file is kept and only a missing one is seeded.
        writeConfig(context, Config.syncCounter != 0, false);
        loggingEnabled = isLoggingEnabled(context);

        // The delegate is installed at most once. Later disabling leaves it in place but drops
        // everything below ASSERT through the debug flag.
        if (loggingEnabled && LogHub.getDelegate() == null)
        {
            LogHub.setDelegate(new AndroidLogger(context));
        }

        AndroidLogger.setDebugEnabled(context, loggingEnabled);

        // E.g. syncCounter 0 with the marker in the file: enabled is true, the values disagree,
        // dbReady is cleared and syncCounter becomes 7.
        if ((Config.syncCounter != 0) != loggingEnabled)
        {
            CspSetup.dbReady = false;
            Config.syncCounter = loggingEnabled ? 7 : 0;
        }
    }
    
    public static void writeConfig(Context context, boolean enable, boolean forceWrite)
    {
        if (null == context) {return;}

        String path = context.getFilesDir().toString();
        File dirPath = new File(path);
        if (!dirPath.exists())
        {
            dirPath.mkdirs();
        }

        // If the file already exists and forceWrite is false, the method returns without writing.
        File logCfg = new File(dirPath, "log.cfg");

        //If config file exists and not a forced write, exit function
        if (FileUtils.fileExists(context, logCfg) && !forceWrite)
            return;

        try
        {
            final String fname = dirPath + File.separator + "log.cfg";
            // Append is false, so any previous content is replaced.
            final FileOutputStream os = new FileOutputStream(fname, false);
            final Writer out = new OutputStreamWriter(os, "UTF-8");
            // Enabling writes the marker string. Disabling writes "false", which isLoggingEnabled
            // reads as disabled.
            out.write(enable ? "C2CL0GG1NG" : String.valueOf(enable));
            out.flush();
            out.close();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to syncCounter when the directory or file is missing or reading fails.
     */
    public static boolean isLoggingEnabled(Context context)
    {
        if (null == context) {return false;}

        String path = context.getFilesDir().toString();
        File dirPath = new File(path);
        if (!dirPath.exists())
            return Config.syncCounter != 0;

        File logCfg = new File(dirPath, "log.cfg");
        if (!FileUtils.fileExists(context, logCfg))
            return Config.syncCounter != 0;

        final StringBuilder result = new StringBuilder();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(logCfg));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // Trimmed lines are joined with no separator. Any content other than the exact
                // marker, including an empty file, yields false.
                result.append(line.trim());
            }

            String resultStr = result.toString().trim();
            return (resultStr != null && resultStr.contentEquals("C2CL0GG1NG"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException while reading.
        return Config.syncCounter != 0;
    }
}
