/*
 * Keeps one environment string in the tb_environment table and lets it be written only once.
 * readEnvironment opens the table's database through DatabaseFactory and reads the env column of
 * the first row. It yields an empty string when nothing is stored or the read fails.
 * getEnvironment and getEnvironmentRoot build on that read. setEnvironment checks it before
 * inserting, so a stored value can be confirmed but not replaced.
 */
package com.zenrivio.csp.internal.base.environment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.logging.LogHub;

public class EnvironmentStore {
	private Context context = null;
	private static final String TAG = "a";

	public EnvironmentStore(Context context){
		this.context = context;	
	}
	
	/**
	 * A failed prepare returns the empty default without querying. The cursor is closed before the
	 * handle is released, and only the first row is read if several exist.
	 */
	private String readEnvironment(){
		DatabaseWrapper db = null;
		String environment = "";
		Cursor c =null;
		db =  openDatabase(TableRegistry.getPrimaryType("tb_environment"));
		try{
			if(!db.prepare(context, true)){
				return environment;
			}
			
			c = db.rawQuery("SELECT env from tb_environment", null);
			if (c.moveToFirst()) {
				environment = c.getString(0);
			}
			
		}catch(Exception ex){
			LogHub.error(TAG, "Exception in getDbValue : " + ex.getMessage());
		}
		finally{
			if(c!=null && !c.isClosed())
				c.close();
			db.release();
		}
		return environment;
	}

    /**
     * Gets the database handle associated with the passed in database file.
     * @param type The database file requested.
     * @return DatabaseWrapper object from the database factory.
     */
    public DatabaseWrapper openDatabase(DatabaseFile type)
    {
        DatabaseWrapper db = null;
        DatabaseFactory dbFactory = DatabaseFactory.getInstance();
        db = dbFactory.getHandle(type);
        
        return db;
    }

    public String getEnvironment(){
		String environment = readEnvironment();
		// An empty stored value is reported as ".", which is also what setEnvironment writes for
		// null or empty input.
		if(environment.isEmpty()){
			environment = ".";
		}
		return environment;
	}
	
	public boolean setEnvironment(String value){
		DatabaseWrapper db = null;
		String Environment = value;
		if(value==null || value.isEmpty())
		{
			Environment = ".";
		}
		LogHub.debug(TAG, "Setting Environment to: " + Environment);
		String existEnv = readEnvironment();
		if(!existEnv.isEmpty())
		{
			// The comparison ignores case. With "prod" stored, setting "PROD" returns true and
			// writes nothing, while setting "test" returns false.
			if(existEnv.compareToIgnoreCase(Environment)==0)
			{
				LogHub.debug(TAG, "Environment was previously set to : " + Environment);
				return true;
			}
			else
			{
				LogHub.debug(TAG, "Upgrade not possible for " + Environment + ", already environment was set to : " + existEnv);
				return false;
			}
		}
		db =  openDatabase(TableRegistry.getPrimaryType("tb_environment"));
		try{
			if(!db.prepare(context, true)){
				return false;
			}
			ContentValues values = newContentValues();
			values.put("env", Environment);
			// insert must report a positive row id to count as success; any other result falls
			// through to the failure log and false.
			if(db.insert("tb_environment", values)>0){
				LogHub.debug(TAG, "Setting Environment was succesfully, Set Env : " + Environment);
				return true;
			}
		}catch(Exception ex){
			LogHub.error(TAG, "Exception in setEnvironment : " + ex.getMessage());
		}
		finally{
			db.release();
		}
		LogHub.debug(TAG, "Failed to set env : " + Environment);
		return false;
	}
	
	public String getEnvironmentRoot(){
	    
	    String environment =readEnvironment();
	    // Both an unset environment and the "." default give an empty root.
	    if(environment.isEmpty() || environment.compareTo(".") == 0)
	    {
	        return "";
	    }
	    
	    // The root is the text before the first dot: "prod.eu" splits into "prod" and "eu", so
	    // "prod" is returned. For "..", split drops the trailing empty strings and leaves no
	    // parts, so the empty fallback below applies.
	    String[] parts = environment.split("\\.");
	    
	    if(parts.length>0)
	    {
	        return parts[0];
	    }
	    
	    return "";
	}
	
	 public ContentValues newContentValues()
	    {
	        return new ContentValues();
	    }
}
