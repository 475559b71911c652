/*
 * Reads and writes the environment name the SDK registers under. Test builds follow
 * Config.retryEnabled. In a test build getEnv reads the env.cfg file in the app's files folder,
 * and ensureEnvFile creates that file empty if it is missing. Otherwise getEnv reads the env
 * meta-data entry from the application manifest. Both readers return an empty string rather than
 * null when the value cannot be found, and getEnv returns null only for a null context.
 */
package com.zenrivio.csp.internal.base.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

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

public class EnvConfig {
    final static String logTag = "c";
    /**
     * Has no effect outside test builds. An existing env.cfg is kept because overWrite is false.
     */
    public static void ensureEnvFile(Context context) {
        if (null == context) {
            return;
        }

        if(isTestBuild())
            writeEnvFile(context, "", false);
    }

    /**
     * With overWrite false an existing env.cfg is left untouched. Otherwise the file is replaced
     * with strValue in UTF-8, and null is written as empty. Write failures are only logged, so
     * callers get no signal.
     */
    public static void writeEnvFile(Context context, String strValue, boolean overWrite) {
        if (null == context) {
            return;
        }

        String rootDirPath = context.getFilesDir().toString();
        File rootDir = new File(rootDirPath);

        if (!rootDir.exists())
        {
            rootDir.mkdirs();
        }
        File envFile = new File(rootDir, "env.cfg");
        if (FileUtils.fileExists(context, envFile) && !overWrite)
        {
            return;
        }
        try {
            Writer writer = new OutputStreamWriter(
                    new FileOutputStream(rootDirPath + File.separator + "env.cfg", false),
                    "UTF-8");
            writer.write(strValue != null? strValue : "");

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

    public static boolean isTestBuild(){
        // Mirrors Config.retryEnabled at the time of the call.
        return Config.retryEnabled ? true : false;
    }

    /*
     * Reads the environment from the env.cfg file in test builds, otherwise from the "env" meta-data
     * of the application.
     */
    public static String getEnv(Context context) {
        if(null == context)
            return null;

        String result = null;

        if(isTestBuild()) {
            result = readEnvFile(context);
        } else {
            result = readEnvMetaData(context);
        }
        return result;
    }

    /**
     * Returns an empty string when the folder or the file is missing or when reading fails.
     */
    private static String readEnvFile(Context context) {
        FileReader fileReader = null;
        StringBuilder myKeyBuffer = new StringBuilder();

        String rootDirPath = context.getFilesDir().toString();
        File rootDir = new File(rootDirPath);

        if (!rootDir.exists())
            return "";

        File envFile = new File(rootDir, "env.cfg");
        if (!FileUtils.fileExists(context, envFile))
            return "";

        try {
            fileReader = new FileReader(envFile);

            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String buffer = null;
            while ((buffer = bufferedReader.readLine()) != null) {
                // Each line is trimmed and appended with no separator, so a file holding "  de"
                // and " v " on two lines reads as dev.
                myKeyBuffer.append(buffer.trim());
            }

            String jsonData = myKeyBuffer.toString();
            return (jsonData != null ? jsonData.trim() : "");
        } catch (IOException e) {
            LogHub.error(logTag, e.getMessage());
            return "";
        } finally {
            try {
                if (fileReader != null)
                    fileReader.close();
            } catch (IOException e) {
                LogHub.error(logTag, e.getMessage());
            }
        }
    }

    private static String readEnvMetaData(Context context) {
        String env = "";
        try {
            ApplicationInfo appInfo;
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            // A missing metaData bundle throws NullPointerException, which is caught below, and a
            // bundle without an env entry gives null. Both cases end as an empty string.
            env = appInfo.metaData.getString("env");
        } catch (PackageManager.NameNotFoundException e) {
            LogHub.error(logTag, "Failed to load env meta-data, NameNotFoundException");
            env = null;
        } catch (NullPointerException e) {
            LogHub.error(logTag, "Failed to load env meta-data, NullPointerException");
            env = null;
        }
        if (env != null) {
            return env;
        } else{
            return "";
        }
    }
}
