/*
 * Records seen networks in tb_networkinfo keyed by NetworkInfo2.buildNetworkId, and loads every
 * stored network back into a map by network id. storeNetwork holds a fair static lock while it
 * updates the timestamp of an existing row with that id, and it inserts a full row only when
 * nothing was updated. As long as writes go through this method, each id keeps a single row.
 * getAllNetworks reads without the lock, and both methods get a handle per call and release it in
 * finally.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/** @exclude */
public class NetworkInfoStore {

    private static final String TAG = "i";
    /**
     * Static and fair, so storeNetwork calls from all instances run one at a time in arrival
     * order, which keeps one caller's update-then-insert pair from interleaving with another's.
     */
    private static final ReentrantLock LOCK = new ReentrantLock(true);

    private Context context = null;

    public NetworkInfoStore(Context context) {
        this.context = context;
    }

    public DatabaseWrapper openDatabase(DatabaseFile dbFile) {
        return DatabaseFactory.getInstance().getHandle(dbFile);
    }

    /**
     * Returns null only when the database cannot be prepared. Otherwise it returns a map, empty
     * when there are no rows and holding the entries read so far after a logged exception. The
     * networkId field of each NetworkInfo2 is left unset; the id is the map key only.
     */
    public HashMap<String, NetworkInfo2> getAllNetworks() {
        HashMap<String, NetworkInfo2> networks = new HashMap<String, NetworkInfo2>();
        // Open database
        DatabaseWrapper networkInfoDb = null;
        DatabaseFile dbPath = TableRegistry.getPrimaryType("tb_networkinfo");
        networkInfoDb = openDatabase(dbPath);

        // Execute query
        Cursor c = null;
        try {
            // Open the database
            if (!networkInfoDb.prepare(context, true)) {
                return null;
            }

            // Read all stored networks
            String query = "SELECT networkid,gatewaymac,routermac,ssid,type from tb_networkinfo";
            c = networkInfoDb.rawQuery(query, null);

            if (c.moveToFirst()) {

                do {

                    String networkID = c.getString(0);
                    NetworkInfo2 networkInfo = new NetworkInfo2();
                    networkInfo.setGatewayMac(c.getString(1));
                    networkInfo.setRouterMac(c.getString(2));
                    networkInfo.setSsid(c.getString(3));
                    // Stored codes that match no known type come back as UNKNOWN.
                    networkInfo.setType(NetworkInfo2.parseType(c.getString(4)));
                    // A repeated network id replaces the earlier entry, so the last row read wins.
                    networks.put(networkID, networkInfo);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
            networkInfoDb.release();
        }

        return networks;
    }

    /**
     * Stores the network information in tb_networkinfo
     * 
     * @param networkInfo
     *            Network object containing values that needs to be stored
     * 
     * @return True, in case of success and false otherwise
     */
    public boolean storeNetwork(NetworkInfo2 networkInfo) {
        String fxName = "Store";
        String networkID = null;
        // Locked before the handle is opened and unlocked in finally after it is released, so
        // every early return and exception frees the lock.
        LOCK.lock();
        // Open database
        DatabaseWrapper networkInfoDb = null;
        DatabaseFile dbPath = TableRegistry.getPrimaryType("tb_networkinfo");
        networkInfoDb = openDatabase(dbPath);
        try {
            // Open the database
            if (!networkInfoDb.prepare(context, true)) {
                return false;
            }
            long returnValue = 0;
            ContentValues contentValues = newContentValues();
            // Stored as decimal text of DeviceUtils2.getUnixTime().
            long currentTime = DeviceUtils2.getUnixTime();
            contentValues.put("lastEnrollmentTime", String.valueOf(currentTime));
            // Built from the current field values, for example "aa,bb,home", so a changed MAC or
            // SSID yields a different row.
            networkID = networkInfo.buildNetworkId();
            // The update touches only lastEnrollmentTime; the MAC, SSID and type columns keep the
            // values stored on first insert.
            returnValue = networkInfoDb.update("tb_networkinfo", contentValues, "networkid = ?", new String[] { networkID });
            if (returnValue <= 0) {
                // The same ContentValues already holds lastEnrollmentTime, so the inserted row
                // gets the timestamp along with the identifying columns.
                contentValues.put("networkid", networkID);
                contentValues.put("gatewaymac", networkInfo.getGatewayMac());
                contentValues.put("routermac", networkInfo.getRouterMac());
                contentValues.put("ssid", networkInfo.getSsid());
                contentValues.put("type", networkInfo.getType().getCodeString());
                returnValue = networkInfoDb.insert("tb_networkinfo", contentValues);
            }

            // Any non-positive result from the update-or-insert is reported as failure.
            if (returnValue <= 0) {
                return false;
            }
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in " + fxName + " : " + e.getMessage());
            return false;
        } finally {
            networkInfoDb.release();
            LOCK.unlock();
        }
        return true;
    }

    /** @exclude */
    public ContentValues newContentValues() {
        // A fresh, empty object per call, so no values carry over between stores.
        return new ContentValues();
    }
}
