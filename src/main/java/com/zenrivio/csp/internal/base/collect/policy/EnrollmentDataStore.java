/*
 * Reads enrollment rows from two local tables through handles obtained from DatabaseFactory. Each
 * read prepares the handle and walks a cursor into a map. A finally block then closes the cursor
 * and releases the handle on every path, including exceptions.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;

/**
 * Enrollment Store implementation
 *
 */
public class EnrollmentDataStore {

    private final static String tag = "j";
    private Context context;


    public EnrollmentDataStore(Context c){
        context = c;
    }

    private final String query = "SELECT data from tb_appData WHERE appid=?";
    /**
     * Runs no query itself; it returns the handle for the given file from the DatabaseFactory
     * instance.
     */
    public DatabaseWrapper executeQuery(DatabaseFile file){
        return DatabaseFactory.getInstance().getHandle(file);
    }

    /**
     * Reads all app data rows keyed by app id; null when the database cannot be prepared.
     */
    public HashMap<String, String> getAppData()
    {
        HashMap<String , String > appData = new HashMap<String,String>();
        DatabaseWrapper handle = this.executeQuery(TableRegistry.getPrimaryType("tb_appData"));
        Cursor cursor = null;
        try {

            // When prepare returns false the method returns null, which differs from the empty map
            // returned for an empty table.
            if(handle.prepare(context, true)) {
                cursor = handle.rawQuery("SELECT appid, data from tb_appData", null);

                if(cursor.moveToFirst()){
                    do{
                        String appId = cursor.getString(0);
                        String data = cursor.getString(1);
                        // A repeated appid overwrites the earlier row, so the last row read wins.
                        appData.put(appId,data);
                    }while(cursor.moveToNext());
                }
                return appData;
            }
            return null;
        }
        catch(Exception e){
            // After an exception the method falls through and returns whatever rows were collected
            // before the failure.
            LogHub.error(tag, "Exception in CspEnrollmentDataStore get : " + e.getMessage());
        }finally {
            if(cursor!=null && !cursor.isClosed())
                cursor.close();
            handle.release();
        }
        return appData;

    }

    public HashMap<String , String> getAppRegistrations(){
        DatabaseWrapper handle = this.executeQuery(TableRegistry.getPrimaryType("tb_appregistration"));
        HashMap<String, String> registeredApps = new HashMap<String,String>();
        Cursor cursor = null;
        try {
            if(handle.prepare(context, true)) {
                cursor = handle.rawQuery("SELECT channelname, token, appid  from tb_appregistration",null);
                if(cursor.moveToFirst())
                {
                    do {
                        // Maps channel name to token, so a repeated channel name keeps only the
                        // last token read. Unlike getAppData, a failed prepare yields an empty map
                        // rather than null.
                        registeredApps.put(cursor.getString(0),cursor.getString(1));

                    }while(cursor.moveToNext());
                }
                return registeredApps;
            }
        }catch(Exception e)
        {
            LogHub.error(tag,"Exception in Store : " + e.getMessage());
        }finally {
            if(cursor!=null && !cursor.isClosed())
                cursor.close();
            handle.release();
        }
        return registeredApps;
    }
}
