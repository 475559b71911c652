/*
 * Stores application events as rows of the tb_events table and reads them back as Event objects.
 * Every public operation fetches a DatabaseWrapper from the DatabaseFactory singleton, calls
 * prepare before touching the table and calls release in a finally block, so each call opens and
 * gives back its own handle. Rows are split by the eventformat column: the json and raw labels
 * mark current-format events, and any other label marks the old format that getOldCspEvents and
 * deleteOldCspEvents target. Readers rebuild events through readEvents, which names each event
 * after its rowid, the same value deleteEventsByRowIds takes. Failures are logged through LogHub
 * and reported as null, false or an empty list, never thrown.
 */
package com.zenrivio.csp.internal.base.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;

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
 *  Exposes methods for storing/retrieving application events.
 */
public class EventStore {

    /**
     * Placeholders bind in order: appId, eventType, then the two format labels, so the criteria
     * array built for this query must keep that order.
     */
    private static String selectEventsQuery = "select rowid,data,rawdata,eventformat from tb_events where appId=? and eventType=? and eventformat IN (?,?);";
    /**
     * Passed to every prepare call; the store keeps no other state between calls.
     */
    private Context context;

    /**
     * Constructor.
     * @param context  Application context.
     */
    public EventStore(Context context) {
        this.context = context;
    }


    /**
     * Gets the database handler
     * @param dbFile database
     * @return DatabaseWrapper
     */
    public DatabaseWrapper getDatabase(DatabaseFile dbFile) {
        // Each call asks the shared factory for a handle; callers must prepare it before use and
        // release it afterwards.
        DatabaseFactory factory = DatabaseFactory.getInstance();
        return factory.getHandle(dbFile);
    }


    /**
     * The cursor must already sit on a valid row, because the do-while reads before it moves;
     * callers check moveToFirst first. Columns are read by index in the select order rowid, data,
     * rawdata, eventformat. Events are appended to the given list, which is also returned.
     */
    private ArrayList<Event> readEvents(Cursor cursor,ArrayList<Event> list){
        boolean success;
        do {

            String rowId = cursor.getString(0);
            String data = cursor.getString(1);
            String rawData = cursor.getString(2);
            String eventFormat = cursor.getString(3);
            Event event = createEvent();

            // The rowid becomes the event name, which is how a caller later finds the row ids to
            // delete.
            event.setName(rowId);
            // The label match ignores case, and any label other than raw, old-format labels
            // included, goes down the JSON parsing path.
            if (eventFormat.equalsIgnoreCase(EventFormat.raw.getLabel())) {
                event.setFormat(EventFormat.raw);
                success = event.load(data, rawData);
            } else {
                event.setFormat(EventFormat.json);
                success = event.parseEvent(data, true);
            }

            // A row that fails to load is still returned, but marked unknown, so storeEvent would
            // refuse to write it back.
            if (!success) {
                event.setFormat(EventFormat.unknown);
            }

            list.add(event);
        }while(cursor.moveToNext());
        return list;
    }

    /**
     * Returns all the unique <appId, eventType>s.
     * @return ArrayList<Pair<String, String>>
     */
    public ArrayList<Pair<String, String>> getUniqueAppIdToEventTypes() {
        Cursor cursor = null;
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_events"));
        ArrayList<Pair<String, String>> list = null;

        try {
            // Returning here still runs the finally block, so the handle is released even when
            // prepare fails.
            if (!db.prepare(context, true)) {
                LogHub.error(TAG,"Failed to open database while gettingUniqueAppIdToEventType");
                return null;
            }
            // Only current-format rows count, so pairs that have only old-format events are not
            // listed.
            cursor = db.rawQuery("select DISTINCT appid, eventtype from tb_events where eventformat IN (?,?);",
                    new String[] {EventFormat.json.getLabel(), EventFormat.raw.getLabel()});

            list = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    String appId = cursor.getString(0);
                    String eventType = cursor.getString(1);
                    // Pairs with an empty appId or eventType are skipped rather than returned.
                    if(StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(eventType)) {
                        Pair<String, String> pair = Pair.create(appId, eventType);
                        list.add(pair);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // On an exception the result is null if it came before the list was created, otherwise
            // a possibly partial list.
            LogHub.error(TAG,"Exception in get : " + e.getMessage());
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            db.release();
        }
        return list;
    }

    /**
     * Returns all new format events for a particular <appId, eventType>.
     * @param appId Application Id.
     * @param eventType Event type
     * @return ArrayList<Event>
     */
    public ArrayList<Event> getEventsForAppIdAndEventType(String appId, String eventType) {
        Cursor cursor = null;
        ArrayList<Event> list = null;
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_events"));

        try {
            if (!db.prepare(context, true)) {
                LogHub.error(TAG,"Failed to open database while getEventsForAppIdAndEventType");
                return null;
            }
            // Order matches the placeholders in selectEventsQuery.
            String criteria[] = {appId, eventType, EventFormat.json.getLabel(), EventFormat.raw.getLabel()};
            cursor = db.rawQuery(selectEventsQuery, criteria);
            list = new ArrayList<>();

            if (cursor.moveToFirst()) {
                // The finally block closes the cursor before the caller receives the list; events
                // are fully built by then.
                return readEvents(cursor,list);
            }
        } catch (Exception e) {
            LogHub.error(TAG,"Exception in get : " + e.getMessage());
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            db.release();
        }
        // Empty list when no rows match; null when prepare fails or an exception comes before the
        // list exists.
        return list;
    }

    /**
     * stores event in db.
     * @param event Event instance
     * @return boolean
     */
    public boolean storeEvent(Event event) {
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_events"));
        String appId;
        String eventType;
        String sourceId;
        String eventFormat;
        String rawData;
        String jsonData;
        ContentValues values;

        if(event == null) {
            LogHub.error(TAG,"Event null while storing event");
            return false;
        }

        if(event.getFormat() == EventFormat.unknown) {
            LogHub.error(TAG,"eventFormat unknown while storing event");
            return false;
        }

        try {
            if(!db.prepare(context, true)) {
                LogHub.error(TAG,"Failed to open database while storing event");
                return false;
            }

            appId = event.getApplicationId();
            eventType = event.getEventType();

            // Both the application id and the event type must be non-empty for a row to be
            // written.
            if(!StringUtils.isNotEmpty(appId) || !StringUtils.isNotEmpty(eventType)) {
                LogHub.error(TAG,"AppId/EventType invalid while storing");
                return false;
            }

            sourceId = event.getSourceId();
            // A missing source id is stored as the literal text "null", not as SQL NULL.
            sourceId = StringUtils.isNotEmpty(sourceId) ? sourceId: "null";

            eventFormat = event.getFormat().getLabel();
            rawData = event.getRawData();
            // The JSON form is stored in the data column for raw events too, with the raw text
            // kept beside it in rawdata.
            jsonData = event.toJsonString(true);

            if(!StringUtils.isNotEmpty(jsonData)) {
                LogHub.error(TAG,"JsonData is null or empty.");
                return false;
            }

            values = createContentValues();
            values.put("appId", appId);
            values.put("eventType", eventType);
            values.put("sourceId", sourceId);
            values.put("data", jsonData);
            values.put("rawdata", rawData);
            values.put("eventformat", eventFormat);
            // Every row written here is marked with version 1.
            values.put("version", 1);
            long ret = db.insert("tb_events", values);
            // Only a positive insert result counts as success; anything else falls through to the
            // final false.
            if (ret > 0) {
                return true;
            }

        } catch (Exception e) {
            LogHub.error(TAG,"Exception in Store : " + e.getMessage());
        }
        finally
        {
            db.release();
        }
        return false;
    }

    /**
     * delete events from store by rowIds.
     * @param rowIds row ids of the events to delete
     * @return boolean
     */
    public boolean deleteEventsByRowIds(ArrayList<String> rowIds) {
        // Null or empty input returns false without opening the database.
        if(rowIds == null)
            return false;

        if(rowIds.isEmpty())
            return false;

        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_events"));

        try {
            if( !db.prepare(context, true)) {
                LogHub.error(TAG,"Failed to open database while deleting");
                return false;
            }

            //Delete in a single operation
            String criteria[] = new String[rowIds.size()];
            // Builds one placeholder per id in a single IN clause; for three ids the clause is
            // "rowid IN (?,?,?)" with criteria holding the ids in the same order.
            int i = 0;
            int totalCount = rowIds.size();
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("rowid IN (");

            for (String rowId : rowIds) {
                criteria[i] = rowId;
                strBuilder.append("?");
                // The comma is skipped after the last id so the list stays valid SQL.
                if (i < totalCount - 1) {
                    //Append a comma to separate the next entry
                    strBuilder.append(",");
                }
                i++;
            }

            strBuilder.append(")");

            // True if at least one row was removed; ids that match no row give false.
            if (db.delete("tb_events", strBuilder.toString(), criteria) > 0) {
                return true;
            }

        } catch (Exception e) {
            LogHub.error(TAG,"Exception in Delete : " + e.getMessage());
        }
        finally
        {
            db.release();
        }

        return false;
    }


    /**
     * Gets the events whose format is neither json nor raw.
     * @return ArrayList<Event> events in old format.
     */
    public ArrayList<Event> getOldCspEvents() {
        Cursor cursor = null;
        ArrayList<Event> list = null;
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_events"));

        try {
            if (!db.prepare(context, true)) {
                LogHub.error(TAG,"Failed to open database while getOldCspEvents");
                return null;
            }
            list = new ArrayList<>();
            // Selects rows whose label is neither json nor raw. In SQL a NULL eventformat matches
            // neither IN nor NOT IN, so no format-filtered query in this class returns such rows.
            cursor = db.rawQuery("select rowid,data,rawdata,eventformat from tb_events where eventformat NOT IN (?,?);",
                    new String[]{EventFormat.json.getLabel(), EventFormat.raw.getLabel()});

            if (cursor.moveToFirst()) {
                // Old-format rows are not raw, so readEvents parses them as JSON, and those that
                // fail to parse come back marked unknown.
                return readEvents(cursor,list);
            }

        } catch (Exception e) {
            LogHub.error(TAG,"Exception in get : " + e.getMessage());
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            db.release();
        }
        return list;
    }

    /**
     * Delete csp events in old format.
     * @return boolean
     */
    public boolean deleteOldCspEvents() {
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_events"));

        try {
            if (!db.prepare(context, true)) {
                LogHub.error(TAG, "Failed to open database while deleting event");
                return false;
            }

            String criteria[] = {EventFormat.json.getLabel(), EventFormat.raw.getLabel()};
            String clause = "eventformat NOT IN (?,?);";
            // Removes every row not labelled json or raw; returns false when there were none.
            if (db.delete("tb_events", clause, criteria) > 0)
                return true;
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in delete : " + e.getMessage());
        }
        finally
        {
            db.release();
        }
        return false;
    }

    /**
     * Returns all unique apps in events store.
     * @return ArrayList<String>  Application IDs of events.
     */
    public ArrayList<String> getUniqueApps() {
        Cursor cursor = null;
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_events"));
        // Created before the try, so this method returns an empty list, not null, on every
        // failure.
        ArrayList<String> apps = new ArrayList<>();

        try {
            if (!db.prepare(context, true)) {
                LogHub.error(TAG,"Failed to open database while getting uniqueApps");
                return apps;
            }

            // No format filter, so apps whose only events are old-format are listed too.
            cursor = db.rawQuery("select distinct appid from tb_events;" ,null);
            if (cursor.moveToFirst()) {
                do {
                    String app = cursor.getString(0);
                    if(StringUtils.isNotEmpty(app)) {
                        apps.add(app);
                    }
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            LogHub.error(TAG,"Exception in get : " + e.getMessage());
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            db.release();
        }
        return apps;
    }

    /**
     * Public factory for the values map filled by storeEvent; each call returns a new empty
     * instance.
     */
    public ContentValues createContentValues() {
        return new ContentValues();
    }

    public Event createEvent(){
        // Starts as an unknown-format event; readEvents then sets the real format before loading
        // the row.
        return new Event(EventFormat.unknown,false);
    }

    /**
     * Tag passed to every LogHub call in this class.
     */
    private static final String TAG = "c";
}
