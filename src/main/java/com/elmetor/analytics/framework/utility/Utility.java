package com.elmetor.analytics.framework.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.lang.reflect.Constructor;
import java.util.Map;

public class Utility
{
    /**
     * Create object
     *
     * @param className
     * @param context
     * @param configuration
     * @param <T>
     * @return
     */
    public static <T> T createObject(String className, Context context, IConfiguration configuration)
    {
        // Loads the class by name and calls its public (Context, IConfiguration) constructor; any
        // failure, such as a missing class or constructor, is rethrown.
        try
        {
            Class classForClass = Class.forName(className);
            Constructor classConstructor = classForClass.getConstructor(Context.class, IConfiguration.class);
            return (T) classConstructor.newInstance(context, configuration);
        }
        catch (Throwable throwable)
        {
            // The original throwable is rethrown unwrapped, though exceptions from the constructor
            // itself arrive wrapped in InvocationTargetException by reflection.
            throw Utility.<RuntimeException>sneakyThrow(throwable);
        }
    }

    /**
     * Return all stored data from shared preference.
     *
     * @param context
     * @param sharedName
     * @return
     */
    public static Map<String, String> getAllDataFromSharedPref(Context context, String sharedName)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);

        // Unchecked cast: an entry stored with a non-string type fails with ClassCastException
        // only when it is read as a String.
        return (Map<String, String>) sharedPref.getAll();
    }

    /**
     * Returns stored string value from shred preference.
     *
     * @param context
     * @param sharedName
     * @param key
     * @return
     */
    public static String getStringDataFromSharedPref(Context context, String sharedName, String key)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);

        // Returns null when the key is absent.
        return sharedPref.getString(key, null);
    }

    public static void saveStringDataFromSharedPref(Context context, String sharedName, String key, String value)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putString(key, value);
        // apply writes to disk asynchronously; reads through the same preferences see the new
        // value at once.
        prefEditor.apply();
    }

    /**
     * Rethrows the given throwable without declaring checked exceptions.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        // The cast is erased at runtime, so any throwable, checked or not, propagates; the return
        // type only lets callers write throw.
        throw (T) throwable;
    }
}
