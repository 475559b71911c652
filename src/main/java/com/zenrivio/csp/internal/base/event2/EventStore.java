/*
 * Persists event data in two tables: registrations in tb_cspeventcontext, keyed by the four
 * identity fields of an EventHeader, and cached event packets in tb_cspeventcache, keyed by rowid.
 * Each table method gets a handle through getDatabase, calls prepare with the stored Context, and
 * releases the handle in a finally block, so early returns still release it. Identity strings are
 * lowercased in place before they are written or compared, so callers' headers are changed.
 * getAllEvents returns packets keyed by rowid, the same value deleteEvents matches when removing
 * cached rows.
 */
package com.zenrivio.csp.internal.base.event2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.HashMap;

public class EventStore {
    private static final String TAG = "g";
    private Context context = null;

    public EventStore(Context ctx) {
        super();
        context = ctx;
    }

    /**
     * Joins ppAppId, eventId, category and eventAppId with underscores, and returns null if the
     * header or any of the four is null. Empty strings pass, so "a1", "e", "c", "a1" give
     * "a1_e_c_a1". Values are not lowercased here, so for mixed-case input a key built before
     * lowercaseIdentity differs from one built after it.
     */
    public static String buildKey(EventHeader header) {
        if (header == null || header.getPpAppId() == null || header.getEventId() == null
                || header.getCategory() == null || header.getEventAppId() == null) {
            return null;
        }

        return header.getPpAppId() + "_" + header.getEventId() + "_" + header.getCategory() + "_" + header.getEventAppId();

    }

    /**
     * Lowercases each non-null identity field of the header in place, using the default locale's
     * toLowerCase(); null fields stay null.
     */
    private void lowercaseIdentity(EventHeader header) {
        if (header == null) {
            return;
        }

        if (header.getPpAppId() != null) {
            header.setPpAppId(header.getPpAppId().toLowerCase());
        }

        if (header.getEventId() != null) {
            header.setEventId(header.getEventId().toLowerCase());
        }

        if (header.getCategory() != null) {
            header.setCategory(header.getCategory().toLowerCase());
        }

        if (header.getEventAppId() != null) {
            header.setEventAppId(header.getEventAppId().toLowerCase());
        }
    }

    /**
     * Every table method gets its handle here, passing the DatabaseFile that TableRegistry gives
     * for the table's name.
     */
    public DatabaseWrapper getDatabase(DatabaseFile dbf) {
        return DatabaseFactory.getInstance().getHandle(dbf);
    }

    /**
     * Reads every registration row into an EventRegistration, with registrationdata becoming the
     * ContextData key and passthrudata its value. An empty table gives an empty list, and a failed
     * prepare or a thrown exception gives null.
     */
    public ArrayList<EventRegistration> getAllContexts() {
        LogHub.info(TAG, "getting all contexts");
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_cspeventcontext"));
        Cursor cursor = null;

        try {
            if (!db.prepare(context, true)) {
                return null;
            }

            // The column order here fixes the indexes 0 to 5 read below.
            cursor = db.rawQuery("select appid,eventid,category,eventappid,registrationdata,passthrudata from tb_cspeventcontext", null);
            ArrayList<EventRegistration> erlist = new ArrayList<EventRegistration>();
            if (cursor.moveToFirst()) {
                do {
                    EventHeader header = new EventHeader();
                    header.setPpAppId(cursor.getString(0));
                    header.setEventId(cursor.getString(1));
                    header.setCategory(cursor.getString(2));
                    header.setEventAppId(cursor.getString(3));

                    ContextData cd = new ContextData();
                    cd.setKey(cursor.getString(4));
                    cd.setValue(cursor.getString(5));

                    EventRegistration er = new EventRegistration();
                    er.setContextData(cd);
                    er.setHeader(header);

                    erlist.add(er);

                } while(cursor.moveToNext());
            }
            return erlist;

        } catch (Exception ex) {
            LogHub.error(TAG, "Exception in getAppRegistration : " + ex.getMessage());
        } finally {
            // This finally block also runs after the returns above, closing the cursor and
            // releasing the handle.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            db.release();
        }
        return null;
    }

    /**
     * Matches a registered header (es) against a packet header on eventId and category, and on
     * eventAppId only when the packet gives a non-empty one; ppAppId is not compared. Both headers
     * are lowercased in place first. A null stored eventId or category fails the match, because
     * equalsIgnoreCase(null) returns false.
     */
    public boolean isSameIdentity(EventHeader es, EventHeader header) {
        if (es == null) {
            return false;
        }

        if (header == null) {
            return false;
        }

        lowercaseIdentity(es);
        lowercaseIdentity(header);

        if (header.getEventId() == null ||
                !header.getEventId().equalsIgnoreCase(es.getEventId())) {
            LogHub.info(TAG, "event id mismatch registerd" + es.getEventId() + " packet:" + header.getEventId());
            return false;
        }

        if (header.getCategory() == null ||
                !header.getCategory().equalsIgnoreCase(es.getCategory())) {
            LogHub.info(TAG, "category id mismatch registerd" + es.getCategory() + " packet:" + header.getCategory());
            return false;
        }

        // An empty event app id in the packet matches any registration
        if (header.getEventAppId() != null && !header.getEventAppId().isEmpty()) {
            if (!header.getEventAppId().equalsIgnoreCase(es.getEventAppId())) {
                LogHub.info(TAG, "eventappid id mismatch registerd" + es.getEventAppId() + " packet:" + header.getEventAppId());
                return false;
            }
        }

        return true;
    }

    /**
     * Validates one packet and inserts it into tb_cspeventcache, returning true only when insert
     * gives a positive result. The database is prepared before the packet is checked, so a null
     * packet still opens and releases a handle.
     */
    public boolean storeEvent(EventPacket packet) {
        LogHub.info(TAG, "storing the event");
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_cspeventcache"));

        try {
            if (!db.prepare(context, true)) {
                LogHub.error(TAG, "Failed to open database while storing event");
                return false;
            }

            if (packet == null || packet.getHeader() == null) {
                return false;
            }

            // eventId and category must be non-empty; eventAppId is not required by these checks.
            if (packet.getHeader().getEventId() == null ||
                    packet.getHeader().getEventId().isEmpty()) {
                return false;
            }

            if (packet.getHeader().getCategory() == null ||
                    packet.getHeader().getCategory().isEmpty()) {
                return false;
            }

            // A non-empty ppAppId must equal eventAppId ignoring case: "App1" with "app1" passes,
            // while "app1" with "app2" or with a null eventAppId fails. A null or empty ppAppId
            // skips the check.
            if (packet.getHeader().getPpAppId() != null && !packet.getHeader().getPpAppId().isEmpty()) {
                if (!packet.getHeader().getPpAppId().equalsIgnoreCase(packet.getHeader().getEventAppId())) {
                    LogHub.error(TAG, "packet eventappid=" + packet.getHeader().getEventAppId() + "not matching with ppAppid="
                            + packet.getHeader().getPpAppId());

                    return false;
                }
            }

            // Lowercasing comes after validation, so the caller's header is changed only once
            // storage is attempted.
            lowercaseIdentity(packet.getHeader());
            ContentValues val = newContentValues();
            // Only eventAppId is stored as appid, and getAllEvents copies it back into both app id
            // fields. The source name goes into the version column.
            val.put("appid", packet.getHeader().getEventAppId());
            val.put("eventid", packet.getHeader().getEventId());
            val.put("category", packet.getHeader().getCategory());
            val.put("eventdata", packet.getData());
            val.put("version", packet.getSourceName());

            long ret = db.insert("tb_cspeventcache", val);

            // An insert result of zero or below counts as failure.
            if (ret <= 0) {
               return false;
            }

            return true;

        } catch (Exception ex) {
            // Exceptions are logged and fall through to the final false.
            LogHub.error(TAG, "Exception in storeEvent : " + ex.getMessage());
        } finally {
            db.release();
        }

        return false;
    }

    /**
     * Upserts a registration. It first updates the row matching all four identity fields, then
     * inserts with those fields only if no row was updated. A null registration or ContextData
     * throws inside the try and ends as false.
     */
    public boolean storeContext(EventRegistration er) {
        LogHub.info(TAG, "storing the context");
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_cspeventcontext"));

        try {
            if (!db.prepare(context, true)) {
                LogHub.error(TAG, "Failed to open database while storing event");
                return false;
            }

            EventHeader header = er.getHeader();
            ContextData cd = er.getContextData();

            // All four identity fields must be non-empty, which is stricter than storeEvent.
            if (!isValidIdentity(header)) {
                return false;
            }

            // The header is lowercased before the update so that the where arguments match rows
            // written by earlier lowercased stores.
            lowercaseIdentity(header);

            ContentValues val = newContentValues();
            val.put("registrationdata", cd.getKey());
            val.put("passthrudata", cd.getValue());

            // Update an existing registration first, insert when none matched
            long ret = db.update(
                    "tb_cspeventcontext",
                    val,
                    "appid=? AND eventid=? AND category=? AND eventappid=?",
                    new String[] { header.getPpAppId(), header.getEventId(), header.getCategory(), header.getEventAppId()});

            if (ret <= 0) {
                // The same ContentValues is reused, now carrying the identity columns as well as
                // the two data columns.
                val.put("appid", header.getPpAppId());
                val.put("eventid", header.getEventId());
                val.put("category", header.getCategory());
                val.put("eventappid", header.getEventAppId());
                ret = db.insert("tb_cspeventcontext", val);
            }

            // If neither the update nor the insert gives a positive result, the call fails.
            if (ret <= 0) {
                return false;
            }

            return true;

        } catch (Exception ex) {
            LogHub.error(TAG, "Exception in storeEvent : " + ex.getMessage());
        } finally {
            db.release();
        }

        return false;
    }

    /**
     * Deletes cached events by rowid with one statement per id, matching the keys returned by
     * getAllEvents. A null list returns false and an empty list returns true. The first exception
     * is logged, stops the loop and returns false.
     */
    public boolean deleteEvents(ArrayList<String> rowIds) {
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_cspeventcache"));

        try {
            if (!db.prepare(context, true)) {
                return false;
            }

            if (rowIds == null) {
                return false;
            }

            for (String r : rowIds) {
                db.execSql(
                        String.format("delete from tb_cspeventcache where rowid='%s'", r),
                        null
                );
            }
        } catch (Exception ex) {
            LogHub.error(TAG, "Exception in delete : " + ex.getMessage());
            return false;
        } finally {
            db.release();
        }

        return true;
    }

    /**
     * Loads every cached packet into a map keyed by its rowid string. An empty table gives an
     * empty map, and a failed prepare or query gives null.
     */
    public HashMap<String, EventPacket> getAllEvents() {
        LogHub.info(TAG, "getting all contexts");
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_cspeventcache"));
        Cursor cursor = null;

        try {
            if (!db.prepare(context, true)) {
                return null;
            }

            cursor = db.rawQuery("select rowid,appid,eventid,category,eventdata,version from tb_cspeventcache", null);
            HashMap<String,EventPacket> packets = new HashMap<String,EventPacket>();
            if (cursor.moveToFirst()) {
                do {
                    // The rowid is read as a string so the map keys can be passed straight to
                    // deleteEvents.
                    String rowId = cursor.getString(0);
                    EventPacket ep = new EventPacket();

                    // The stored appid serves as both event app id and pp app id
                    EventHeader header = new EventHeader();
                    header.setEventAppId(cursor.getString(1));
                    header.setPpAppId(header.getEventAppId());
                    header.setEventId(cursor.getString(2));
                    header.setCategory(cursor.getString(3));
                    ep.setHeader(header);
                    ep.setData(cursor.getString(4));
                    // The version column holds the source name written by storeEvent.
                    ep.setSourceName(cursor.getString(5));

                    packets.put(rowId, ep);

                } while (cursor.moveToNext());
            }
            return packets;

        } catch (Exception ex) {
            LogHub.error(TAG, "Exception in getAppRegistration : " + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            db.release();
        }
        return null;
    }

    /**
     * Requires all four identity fields to be non-null and non-empty. Every failure logs the same
     * message, so the log does not show which field was missing.
     */
    public boolean isValidIdentity(EventHeader header) {
        if (header == null) {
            LogHub.error(TAG, "Not Valid Identity");
            return false;
        }

        if (header.getPpAppId() == null || header.getPpAppId().isEmpty()) {
            LogHub.error(TAG, "Not Valid Identity");
            return false;
        }

        if (header.getCategory() == null || header.getCategory().isEmpty()) {
            LogHub.error(TAG, "Not Valid Identity");
            return false;
        }

        if (header.getEventId() == null || header.getEventId().isEmpty()) {
            LogHub.error(TAG, "Not Valid Identity");
            return false;
        }

        if (header.getEventAppId() == null || header.getEventAppId().isEmpty()) {
            LogHub.error(TAG, "Not Valid Identity");
            return false;
        }

        return true;

    }

    /**
     * Every write builds its ContentValues here; the method is public and non-final, so a subclass
     * can override it.
     */
    public ContentValues newContentValues() {
        return new ContentValues();
    }
}
