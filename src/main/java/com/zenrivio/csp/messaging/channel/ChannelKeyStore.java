/*
 * Persists key data for each app and channel in the tb_channelkeys table. Each row holds the
 * serialized channel details, an expiry string and the channel name. Storing updates an existing
 * row or inserts a new one under a process-wide lock. Loading reads the first matching row back
 * into a ChannelDetailSerializer and attaches its ttl, and deleting removes matching rows. Every
 * operation gets a handle from DatabaseFactory, needs prepare to succeed before using it, and
 * releases it in a finally block.
 */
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
import com.zenrivio.csp.messaging.channel.cache.ChannelDetailSerializer;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ChannelKeyStore
{
    private Context context;
    /**
     * Static and fair, so stores from every ChannelKeyStore instance are serialized and waiting
     * threads acquire the lock in arrival order.
     */
    private static final ReentrantLock dbLock = new ReentrantLock(true);
    
    public ChannelKeyStore(Context ctx)
    {
        context = ctx;
    }

    public DatabaseWrapper openDatabase(DatabaseFile tName)
    {
        DatabaseFactory dbFactory = DatabaseFactory.getInstance();
        return dbFactory.getHandle(tName);
    }


    /**
     * Factory hook for the entry object, so a subclass can supply the serializer that
     * loadChannelKeys fills.
     */
    public ChannelDetailSerializer newChannelKeyEntry()
    {
        return new ChannelDetailSerializer();
    }

    /**
     * Returns null when prepare fails, no row matches, the stored JSON cannot be loaded with the
     * given status list, or any exception occurs.
     */
    public ChannelDetailSerializer loadChannelKeys(String appId, ArrayList<String> statusList, String channelName)
    {
        Cursor cursor = null;

        String channelString = null;
        
        DatabaseWrapper db = this.openDatabase(TableRegistry.getPrimaryType("tb_channelkeys"));
        try
        {
            if(!db.prepare(context,true))
                return null;

            // The query upper-cases the stored channel name but binds channelName unchanged, so
            // only an upper-case argument can match a row.
            cursor = db.rawQuery("SELECT channelsjson, ttl FROM tb_channelkeys WHERE appid=? AND UPPER(channelName)=?",
                                 new String[]{appId,channelName});
            String ts = null;
            // look in db
            if(cursor.moveToFirst())
            {
                // Only the first row is read: column 0 is the serialized JSON and column 1 the ttl
                // string.
                channelString = cursor.getString(0);
                ts = cursor.getString(1);
            }

            if(null == channelString)
            {
                LogHub.info("CspChannelKeyStore", "Unable to fetch JSON from DB for appId :" + appId);
                return null;
            }

            ChannelDetailSerializer keys = newChannelKeyEntry();
            if(!keys.load(channelString,statusList))
            {
                LogHub.error("CspChannelKeyStore", "Failed to load json from channel key store");
                return null;
            }
            keys.setTtl(ts);
            return keys;
        }
        catch(Exception ex)
        {
            LogHub.error("CspChannelKeyStore", "Exception in CspChannelKeyStore Get : " + ex.getMessage());
        }
        finally
        {
            if(cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            // The handle is released on every path, including the early returns inside the try.
            db.release();
        }
        return null;
    }

    /**
     * Rejects a null appId or keys and an empty channelName before taking the lock. Returns true
     * only after a row was updated or inserted.
     */
    public boolean storeChannelKeys(String appId, ChannelDetailSerializer keys, String channelName)
    {
        long rowId;
        if(null == appId || null == keys)
            return false;
        if(!StringUtils.isNotEmpty(channelName))
        {
            return false;
        }
        // The lock is held from before the handle is opened until after it is released, so two
        // concurrent stores cannot both miss the update and then each insert a row.
        dbLock.lock();
        DatabaseWrapper db = openDatabase(TableRegistry.getPrimaryType("tb_channelkeys"));
        try
        {
            if(!db.prepare(context,true))
                return false;
            // The expiration time is stored as its decimal string form, which loadChannelKeys
            // later reads back from the ttl column.
            String ts = "" + keys.getExpirationTime();

            ContentValues cv = newContentValues();
            cv.put("channelsjson", keys.serialize());
            cv.put("ttl", ts);
            cv.put("channelname", channelName);

            // Update first. If no row matched, for example on the first store for appId "a" and
            // channel "FCM", 0 rows are updated, so appid is added to the values and a new row is
            // inserted.
            rowId = db.update("tb_channelkeys", cv, "appid= ? AND channelname=?", new String[]{appId,channelName});
            if(rowId <= 0)
            {
                cv.put("appid",appId);
                rowId = db.insert("tb_channelkeys", cv);
            }
            if(rowId <= 0)
                return false;
        }catch(Exception e)
        {
            LogHub.error("CspChannelKeyStore", "Exception in CspChannelKeyStore Store : " + e.getMessage());
            return false;
        }
        finally
        {
            db.release();
            dbLock.unlock();
        }
        return true;
    }

    public boolean deleteChannelKeys(String appId,String channelName)
    {
        DatabaseWrapper db = openDatabase(TableRegistry.getPrimaryType("tb_channelkeys"));
        try
        {
            if(!db.prepare(context,true))
                return false;
            // Returns false when no row matched, so deleting an entry that does not exist reports
            // failure.
            long rowdelete = db.delete("tb_channelkeys","appId=? AND UPPER(channelName)=?", new String[]{appId,channelName});
            if(rowdelete <= 0)
                return false;


        }
        catch(Exception e)
        {
            LogHub.error("CspChannelKeyStore", "Failed to delete record for appId: "+ appId);
            return false;
        }
        finally
        {
            db.release();
        }
        return true;
    }

    /**
     * Factory hook so a subclass can control how ContentValues are created.
     */
    public ContentValues newContentValues(){
    	return new ContentValues();
    }
}
