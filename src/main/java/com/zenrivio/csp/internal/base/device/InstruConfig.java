/*
 * Keeps the instrumentation switch and the heartbeat interval in an instru.cfg file in the app's
 * files folder and lets that file override the built-in Config values. The file has two lines: the
 * marker C2CINSTRU when enabled or false when disabled, then the heartbeat interval in seconds.
 * refreshInstruState first writes the file from Config only if it does not exist yet, then reads
 * it back. readInstruFile also copies a valid interval into Config.heartbeatIntervalSeconds. When
 * the switch read back differs from Config.uploadEnabled, Config is updated and CspSetup.dbReady
 * is cleared.
 */
package com.zenrivio.csp.internal.base.device;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogHub;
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

public class InstruConfig {
    final static String logTag = "e";
    public static void refreshInstruState(Context context) {
        if (null == context)
            return;

        // overWrite false means an existing file wins; only a first run seeds it from Config.
        writeInstruFile(context, Config.uploadEnabled, Config.heartbeatIntervalSeconds,false);

        /*
         * Now read the instru file back; its value overrides the built-in instru setup.
         */
        boolean readInstruCfg = readInstruFile(context);

        /*
         * If this is different from what is built-in we override the built-in setup with the value
         * from the instru config file
         */
        if(Config.uploadEnabled != readInstruCfg)
        {
            // Clearing dbReady makes CspSetup.isUpgradeNeeded return false until initialize runs
            // again.
            CspSetup.dbReady = false;
            Config.uploadEnabled = readInstruCfg;
        } 
    }

    public static void writeInstruFile(Context context, boolean bValue, int heartbeatIntervalSeconds, boolean overWrite) {
        if(null == context)
            return;

        String rootDirPath = context.getFilesDir().toString();
        File rootDir = new File(rootDirPath);

        if (!rootDir.exists())
        {
            rootDir.mkdirs();
        }
        File envFile = new File(rootDir, "instru.cfg");
        if(FileUtils.fileExists(context, envFile) && !overWrite)
        {
            return;
        }
        try {
            Writer writer = new OutputStreamWriter(
                    new FileOutputStream(rootDirPath + File.separator + "instru.cfg", false),
                    "UTF-8");

            // Enabled is stored as the marker string and disabled as the text false.
            // readInstruFile treats anything but the marker as disabled.
            String strValue = !bValue ? String.valueOf(bValue) : "C2CINSTRU";
            writer.write(strValue);
            writer.write(System.getProperty("line.separator"));
            writer.write(String.valueOf(heartbeatIntervalSeconds));
            writer.flush();
            writer.close();
        } catch (UnsupportedEncodingException e) {
            LogHub.error(logTag, e.getMessage());
        } catch (FileNotFoundException e) {
            LogHub.error(logTag, e.getMessage());
        } catch (IOException e) {
            LogHub.error(logTag, e.getMessage());
        }
    }

    public static boolean isInstruEnabled(Context context) {
        if(null == context)
            return false;
        // Enabled when the file reads as enabled or when Config.uploadEnabled is true. When the
        // file is missing, readInstruFile itself already falls back to Config.
        if(readInstruFile(context))
            return true;
        return Config.uploadEnabled;
    }

    public static boolean readInstruFile(Context context) {
        if(null == context)
            return false;

        FileReader instruReader = null;
        StringBuilder myKeyBuffer = new StringBuilder(), myHBIntervalBuffer = new StringBuilder();
        String rootDirPath = context.getFilesDir().toString();
        File rootDir = new File(rootDirPath);

        // Without the folder or the file, or on a read error, the built-in Config.uploadEnabled is
        // returned unchanged.
        if (!rootDir.exists())
            return Config.uploadEnabled;

        File instruFile = new File(rootDir, "instru.cfg");
        if (!FileUtils.fileExists(context, instruFile))
            return Config.uploadEnabled;

        try {
            instruReader = new FileReader(instruFile);

            BufferedReader bufferedReader = new BufferedReader(instruReader);
            String buffer = bufferedReader.readLine();
            if (buffer != null) {
                myKeyBuffer.append(buffer.trim());
            }
            buffer = bufferedReader.readLine();

            if (buffer != null) {
                myHBIntervalBuffer.append(buffer.trim());
                // A second line such as 30 sets the heartbeat interval to 30 seconds. Text that
                // does not parse is logged and the old interval is kept.
                try {
                    int ivalue = Integer.parseInt(myHBIntervalBuffer.toString().trim());
                    Config.heartbeatIntervalSeconds = ivalue;
                } catch(Exception ex) {
                    LogHub.error(logTag, ex.getMessage());
                }
            }

            String jsonData = myKeyBuffer.toString().trim();

            // Only an exact marker after trimming counts as enabled. An empty file gives false,
            // not the Config default.
            if (jsonData != null && jsonData.contentEquals("C2CINSTRU"))
                return true;
            return false;
        } catch (IOException e) {
            LogHub.error(logTag, e.getMessage());
            return Config.uploadEnabled;
        } finally {
            try {
                if (instruReader != null)
                    instruReader.close();
            } catch (IOException e) {
                LogHub.error(logTag, e.getMessage());
            }
        }
    }
}
