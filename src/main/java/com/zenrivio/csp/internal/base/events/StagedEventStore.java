/*
 * Reads and writes staged events in the tb_staging table, grouped by application id. Each method
 * that reaches the database gets a handle through getDatabase, calls prepare before querying and
 * calls release in a finally block, so the handle is let go even when a query throws. Callers can
 * list the distinct app ids present, load one app's events back into Event objects, and delete
 * that app's rows; storeEvent and storeEvents add rows. Errors inside the try blocks are logged
 * and reported as an empty or partial list, or as false, instead of being thrown.
 */
package com.zenrivio.csp.internal.base.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;

/**
 * DB operations in staged events table
 */
public class StagedEventStore {

    /**
     * Passed to prepare on every database call.
     */
    private Context context;
    private final static String TAG = "b";


    /**
     * Constructor
     *
     * @param context
     */
    public StagedEventStore(Context context) {

        this.context = context;

    }


    /**
     * Retrieves the database handle for the given database file
     *
     * @param dbHandle
     * @return database
     */
    public DatabaseWrapper getDatabase(DatabaseFile dbHandle) {

        // Each call asks the singleton factory for a handle; the methods below pair it with
        // prepare and release.
        return DatabaseFactory.getInstance().getHandle(dbHandle);
    }


    /**
     * @return list of unique appIDs
     */
    public ArrayList<String> getUniqueAppIds() {

        ArrayList<String> out = new ArrayList<String>();
        Cursor c = null;

        // Looks up the database file that holds tb_staging and gets its handle.
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_staging"));
        try {
            // This method opens with a false flag where the others pass true; if opening fails the
            // caller gets an empty list.
            if (db.prepare(context, false) == false) {
                LogHub.error(TAG, "Failed to open database while getUniqueApps");
                return out;
            }

            String sql = "select distinct appId from tb_staging;";
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                do {
                    String appId = c.getString(0);
                    // Rows with a null or empty appId are skipped.
                    if (StringUtils.isNotEmpty(appId)) {
                        out.add(appId);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Ids collected before the exception are still returned.
            LogHub.error(TAG, "Exception in getUniqueAps");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            db.release();
        }

        return out;
    }


    /**
     * Retrieve all events for an appID
     *
     * @param appID
     * @return list of all events
     */
    public ArrayList<Event> getEventsForAppId(String appID) {

        ArrayList<Event> out  = new ArrayList<Event>();
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_staging"));
        // An empty or null id returns at once, before prepare is called.
        if (!StringUtils.isNotEmpty(appID)) {
            return out;
        }

        Cursor c = null;
        try {
            if (db.prepare(context, true) == false) {
                LogHub.error(TAG, "Failed to open database while getEventsForAppId");
                return out;
            }

            String sql = "select rowid,data,rawdata,eventformat from tb_staging where appid=?";
            c = db.rawQuery(sql, new String[]
                    {appID});
            if (c.moveToFirst()) {
                do {
                    String rowid = c.getString(0);
                    String data = c.getString(1);
                    String rawData = c.getString(2);
                    String eventFormat = c.getString(3);

                    boolean ok = false;
                    Event event = newEvent();
                    // The row id is kept as the event's name, tying the Event back to its row.
                    event.setName(rowid);

                    // JSON events are parsed from data alone, while raw events are rebuilt from
                    // both data and rawdata; any other label leaves ok false.
                    if (eventFormat.equalsIgnoreCase(EventFormat.json.getLabel())) {
                        event.setFormat(EventFormat.json);
                        ok = event.parseEvent(data, true);
                    } else if (eventFormat.equalsIgnoreCase(EventFormat.raw.getLabel())) {
                        event.setFormat(EventFormat.raw);
                        ok = event.load(data, rawData);
                    }

                    // Events that fail to load are still added, marked unknown, so every row read
                    // yields one entry.
                    if (!ok) {
                        event.setFormat(EventFormat.unknown);
                    }

                    out.add(event);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // This also catches a null eventformat column, since equalsIgnoreCase is then called
            // on null; events read before that row are kept.
            LogHub.error(TAG, "Exception occurred in getting EventsForAppId" + appID);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            db.release();
        }

        return out;
    }


    /**
     * Staging events
     *
     * @param event
     * @return true/false
     */
    public boolean storeEvent(Event event) {
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_staging"));

        // Checked before prepare, so a null event never opens the database.
        if (event == null) {
            LogHub.error(TAG, "Event null while storing event");
            return false;
        }

        try {
            if (db.prepare(context, true) == false) {
                LogHub.error(TAG, "failed to open database in insert");
                return false;
            }

            String appID = event.getApplicationId();
            String eventType = event.getEventType();

            // Unknown formats and empty app id or event type are refused, because getUniqueAppIds
            // and getEventsForAppId group and read rows by app id and format label.
            if (event.getFormat() == EventFormat.unknown || !StringUtils.isNotEmpty(appID) || !StringUtils.isNotEmpty(eventType)) {
                LogHub.error(TAG, "eventFormat unknown or appID/eventType invalid while storing event");
                return false;
            }

            String sourceID = event.getSourceId();
            // An empty source id is stored as the four-letter string NULL, not as SQL NULL.
            String sid = StringUtils.isNotEmpty(sourceID) ? sourceID : "NULL";

            String export = event.getFormat().getLabel();
            String rawData = event.getRawData();
            // Every format is serialized to JSON for the data column; rawData is stored beside it
            // so raw events can be rebuilt with load.
            String data = event.toJsonString(true);

            // Nothing to stage without the serialized event data.
            if (!StringUtils.isNotEmpty(data)) {
                return false;
            }

            ContentValues values = newValues();

            values.put("appId", appID);
            values.put("eventType", eventType);
            values.put("sourceId", sid);
            values.put("data", data);
            values.put("rawdata", rawData);
            values.put("eventformat", export);
            values.put("version", 1);
            long out = db.insert("tb_staging", values);

            // A result of zero or less is treated as a failed insert.
            if (out <= 0) {
                return false;
            }
            return true;

        } catch (Exception e) {
            LogHub.error(TAG, "Exception in Insert : " + e.getMessage());
        } finally {
            db.release();
        }

        return false;
    }


    /**
     * Stage a list of events
     *
     * @param events
     * @return true if any event from events is staged in database
     */
    public boolean storeEvents(ArrayList<Event> events) {
        boolean ok = false;
        if (events != null && !events.isEmpty()) {
            for (Event event : events) {
                // storeEvent is called before ok is tested, so every event is attempted even after
                // one succeeds; for results fail, ok, fail the method returns true.
                if (storeEvent(event) || ok) {
                    ok = true;
                }
            }
        }
        return ok;
    }


    /**
     * @return new ContentValues
     */
    public ContentValues newValues() {
        return new ContentValues();
    }


    /**
     * Remove events for an appID
     *
     * @param appID
     * @return true on successful removal of events
     */
    public boolean deleteEventsForAppId(String appID) {
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_staging"));
        long out = 0;
        try {
            if (db.prepare(context, true) == false) {
                LogHub.error(TAG, "Unable to open database while deletingEventsForAppID");
                return false;
            }

            String whereClause = "appId=?";
            String[] whereArgs = new String[]{appID};
            out = db.delete("tb_staging", whereClause, whereArgs);

            // Deleting zero rows, for example when the app has nothing staged, is reported as
            // false.
            if (out <= 0) {
                return false;
            }

        } catch (Exception e) {
            LogHub.error(TAG, "Exception in delete : " + e.getMessage());
            return false;
        } finally {
            db.release();
        }

        return true;
    }


    /**
     * @return new event
     */
    protected Event newEvent() {
        // Protected so a subclass can supply its own Event when rows are read.
        return new Event();
    }

}
