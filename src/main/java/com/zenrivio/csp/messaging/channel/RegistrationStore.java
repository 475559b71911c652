package com.zenrivio.csp.messaging.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class stores the registration Info (Application Id, Channel Names, Event Names and Token) into
 * registration store.
 * It provides methods to manage this registration store by providing methods to add/update/delete/get
 * registration info.
 */
public class RegistrationStore
{
	private Context ctx;
	/**
	 * The lock is static, so every RegistrationStore instance shares it, and fair mode hands it to
	 * waiting threads in arrival order. Only storeRegistration and updateToken take it. Because of
	 * that, the exists check and the insert in storeRegistration run with no other locked writer
	 * between them.
	 */
	private static final ReentrantLock lock = new ReentrantLock(true);

	/**
	 * Constructs a RegistrationStore object using given Context
	 */
	public RegistrationStore(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Runs the given query to perform the DB operation. Since expectation is to results in one
	 * string value, this routine does context-agnostic job of getting the result from DB.
	 */
	private String queryFirstValue(String sql, String param, String[] whereArgs)
	{
		// Returns null if the database cannot be prepared or any step throws. Returns an empty
		// string when no row matches, and otherwise the named column from the first matching row
		// only.
		DatabaseWrapper msgDB = getDatabase(TableRegistry.getPrimaryType("tb_appregistration"));
		Cursor c = null;
		String value = "";
		try
		{
			if(!msgDB.prepare(ctx, true))
			{
				return null;
			}

			c = msgDB.rawQuery(sql, whereArgs);

			if(c.moveToFirst())
			{
				// The column is looked up by name, so param must be one of the columns in the
				// SELECT list. Both callers select intent_filter and receiver_class_name and pick
				// one by name.
				value = c.getString(c.getColumnIndex(param));
			}
		}
		catch (Exception e)
		{
			LogHub.error("CspRegistration", e.getMessage());
			return null;
		}
		finally
		{
			if(c != null && !c.isClosed())
			{
				c.close();
			}

			// Runs on every exit, including the early return after a failed prepare.
			msgDB.release();
		}
		return value;
	}
	/**
	 * Checks if a combination of a given application, event and channel with given callback info
	 * and method name is already registered into the RegistrationStore. Returns true if
	 * given combination already exists in registration store, returns false otherwise.
	 */
	private boolean exists(DatabaseWrapper db , String appid , String eventname , String channelname, String callback, String methodname)
	{
		// All five columns must match exactly. The same app and event registered with a different
		// callback or method name counts as new and gets its own row.
		Cursor c = db.rawQuery("SELECT appid FROM tb_appregistration WHERE appid=? AND eventid=? AND channelname=? AND "
				+ "intent_filter=? AND methodname=? ", new String[]{appid,eventname,channelname,callback,methodname});

		try
		{
			if(c.moveToFirst())
			{
				return true;
			}
		}
		finally
		{
			if(c != null && !c.isClosed())
			{
				c.close();
			}
		}

		return false;
	}

	/**
	 * Returns a database handle using the given DatabaseFile.
	 */
	public DatabaseWrapper getDatabase(DatabaseFile dbFile)
	{
		return DatabaseFactory.getInstance().getHandle(dbFile);
	}

	/**
	 * Returns the intent filter string for the given application and event
	 */
	public String getIntentFilter(String appId, String event)
	{
		// If several rows share this app and event, only the first row's value is returned.
		return queryFirstValue("SELECT intent_filter, receiver_class_name from tb_appregistration WHERE appid=? AND "
				+ "eventid=?" , "intent_filter", new String[]{appId,event});
	}

	/**
	 * Returns a list of registered app IDs.
	 */
	public ArrayList<String> getAppIds()
	{
		// Returns null, not an empty list, when prepare fails or a query step throws. Returns an
		// empty list when the table has no rows.
		DatabaseWrapper msgDB = getDatabase(TableRegistry.getPrimaryType("tb_appregistration"));
		ArrayList<String> appIds = new ArrayList<String>();
		Cursor c = null;
		try
		{
			if(!msgDB.prepare(ctx, true))
			{
				return null;
			}

			c = msgDB.rawQuery("SELECT DISTINCT appid from tb_appregistration" , new String[]{});

			// iterate through matches and get app ids
			if( c.moveToFirst() )
			{
				do
				{
					String appId = c.getString(0);
					appIds.add(appId);
				}
				while(c.moveToNext());
			}
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if(c != null && !c.isClosed())
			{
				c.close();
			}

			msgDB.release();
		}

		return appIds;
	}

	/**
	 * Returns a list of distinct channel names for the given application
	 */
	public List<String> getChannelNames(String appId)
	{
		DatabaseWrapper msgDB = getDatabase(TableRegistry.getPrimaryType("tb_appregistration"));
		// Stays null when the app has no rows, so callers get null both for failure and for no
		// channels, never an empty list.
		List<String> channels = null;
		Cursor c = null;
		try
		{
			if(!msgDB.prepare(ctx, true))
			{
				return null;
			}

			c = msgDB.rawQuery("SELECT DISTINCT channelname from tb_appregistration WHERE appid=?"
					, new String[]{appId});

			// iterate through matches and get channel names
			if( c.moveToFirst() )
			{
				channels = new ArrayList<String>();

				do
				{
					String name = c.getString(0);
					channels.add(name);
				}
				while(c.moveToNext());
			}
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if(c != null && !c.isClosed())
			{
				c.close();
			}

			msgDB.release();
		}

		return channels;
	}

	/**
	 * Stores a given registration request to the Registration store.
	 */
	public boolean storeRegistration(RegistrationRequest request)
	{
		// A null request returns false without touching the database.
		if(request == null)
			return false;

		DatabaseWrapper msgDB = getDatabase(TableRegistry.getPrimaryType("tb_appregistration"));
		// The try starts right after lock(), so the unlock in finally always pairs with this lock.
		lock.lock();
		try {
		    if(msgDB.prepare(ctx, true))
		    {
			    String appId = request.getAppId();
			    String eventname = request.getEventId();
			    String callback = request.getIntentFilter();
			    String methodname = request.getMethodName();
	
			    // The stored channel name is upper case, so exact-match lookups by channelname in
			    // updateToken, getToken and deleteRegistration need the upper-case form.
			    String channels = request.getChannels().toUpperCase(); // channel names are stored in upper case
			    
			    // A missing receiver name is stored as "", so this path never writes null to
			    // receiver_class_name.
			    String receiverClassName = "";
			    String receiverName = request.getCallbackReceiverName();
			    if(receiverName != null)
			    {
			        receiverClassName = receiverName;
			    }
	
			    // A registration that already exists counts as success, and no second row is
			    // inserted.
			    if(this.exists(msgDB, appId, eventname, channels, callback, methodname))
			    {
			        return true;
			    }
			    LogHub.debug("CspRegistration", "Adding registration info - Appid is " + appId
			            + "eventId " + eventname + "channel " + channels + " callBack " + callback
			            + " methodName " + methodname + "token - " + "<empty>" );
	
			    ContentValues contentValues = newContentValues();
	
			    contentValues.put("appid", appId);
			    contentValues.put("eventid", eventname);
			    contentValues.put("channelname", channels);
			    contentValues.put("intent_filter", callback);
			    contentValues.put("methodname", methodname);
			    // The token starts empty. updateToken fills it later for each app and channel.
			    contentValues.put("token","");
			    contentValues.put("receiver_class_name", receiverClassName);
	
			    long rowId = msgDB.insert("tb_appregistration", contentValues);
	
			    // Only a negative row id is treated as a failed insert.
			    if(rowId < 0)
			    {
			        LogHub.error("CspRegistration", "Error while inserting CspRegistrationStore ");
			        return false;
			    }
			    return true;
		    }
		    else
		    {
		    	LogHub.debug("CspRegistration", "Failed to open db while storing registration request");
		    	return false;
		    }
		}
		catch(Exception e)
		{
			LogHub.error("Exception in CspRegistrationStore : ",e.getMessage());
			return false;
		}
		finally{
			msgDB.release();
		    lock.unlock();
		}
	}

	/**
	 * Updates the registration store application token with the given token
	 */
	public boolean updateToken(String channelsString, String token, String appId)
	{
		// Channel and token must be non-empty, and appId must be non-empty with at most 64
		// characters. A 65-character appId returns false before any database access.
		if(StringUtils.isNotEmpty(channelsString) && StringUtils.isNotEmpty(token))
		{
			if(StringUtils.isNotEmpty(appId) && appId.length() <= 64)
			{
				DatabaseWrapper msgDB = getDatabase(TableRegistry.getPrimaryType("tb_appregistration"));
				lock.lock();
				try
				{
					if(!msgDB.prepare(ctx, true))
					{
						LogHub.debug("CspRegistration", "Failed to open db while storing tokenUpdate request");
						return false;
					}

					LogHub.debug("CspRegistration", "Adding token to channel : " + channelsString);

					ContentValues contentValues = newContentValues();

					contentValues.put("token",token);

					// Sets the token on every row for this app and channel, across all events. A
					// count of zero rows is still returned as success, because only a negative
					// count fails.
					long rowId = msgDB.update("tb_appregistration", contentValues,
							"appid= ? AND channelname=?", new String[]{appId , channelsString});

					if(rowId <0)
					{
						LogHub.error("CspRegistration", "Error while updating token in CspRegistrationStore ");
						return false;
					}
					return true;

				}
				catch(Exception e)
				{
					LogHub.error("Exception in CspRegistrationStore : ",e.getMessage());
					return false;
				}
				finally
				{
					msgDB.release();
					lock.unlock();
				}
			}
			else
			{
				LogHub.info("CspRegistration","Invalid appId passed in updateToken.");
				return false;
			}
		}
		else
		{
			LogHub.info("CspRegistration","Invalid channelName or token string passed in updateToken.");
			return false;
		}

	}

	/**
	 * Returns a new ContentValues object
	 */
	public ContentValues newContentValues()
	{
		return new ContentValues();
	}

	/**
	 * Returns the receiver class name for the given application and event
	 */
	public String getReceiverClassName(String appId, String event)
	{
		return queryFirstValue("SELECT intent_filter, receiver_class_name from tb_appregistration WHERE appid=? AND "
				+ "eventid=?" , "receiver_class_name", new String[]{appId,event});
	}

	/**
	 * Deletes a registration from the store
	 */
	public boolean deleteRegistration(String appId, String channelName)
	{
		DatabaseWrapper msgDB = getDatabase(TableRegistry.getPrimaryType("tb_appregistration"));
		try
		{
			if(msgDB.prepare(ctx, true))
			{
				String whereClause = "appId=? AND "
						+ "channelname=?";

				String whereArgs[] = new String[] {appId, channelName}; 

				long affectedRows  = msgDB.delete("tb_appregistration", whereClause, whereArgs);

				LogHub.debug("CspRegistration", " affectedRows while delete - " + affectedRows);

				// Returns true only if at least one row was removed, so deleting a registration
				// that does not exist gives false, the same result as a database failure.
				if(affectedRows > 0)
				{
					return true;
				}
			}
		}
		catch (Exception e) 
		{
			LogHub.error("CspRegistration", "Failed to delete record for appId: " + appId);
		}

		return false;
	}

	/**
	 * Returns the application token for the given application and channel from the store
	 */
	public String getToken(String appId, String channelName)
	{
		// Stays null when prepare fails or no row matches. A registration whose token was never
		// updated yields "", the value storeRegistration writes.
		String token = null;
		DatabaseWrapper msgDB = getDatabase(TableRegistry.getPrimaryType("tb_appregistration"));
		Cursor c = null;
		try 
		{
			if(msgDB.prepare(ctx, true))
			{
				c = msgDB.rawQuery("SELECT token from tb_appregistration WHERE appid=? AND channelname=?"
						, new String[]{appId, channelName});

				if( c.moveToFirst() )
				{
					token = c.getString(0);
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
		finally {
			if(c != null && !c.isClosed()) {
				c.close();
			}

			msgDB.release();
		}

		return token;
	}
}
