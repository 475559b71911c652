/*
 * Persists incoming JSON command messages in the tb_messages table, keyed by their
 * command_unique_id, and tracks for each one whether it has been sent and acknowledged.
 * storeMessage writes a row with both flags set to "false" and an absolute expiry in epoch
 * milliseconds. The two update methods re-parse a message for its id to flip one flag, the two
 * list methods return raw message text whose flag is still "false", and flushOldMessages deletes
 * acknowledged rows past their expiry. Each database method opens a handle through getDatabase and
 * releases it in a finally block, even when opening fails.
 */
package com.zenrivio.csp.messaging.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageStore {
	private Context context;
	/**
	 * Set on every storeMessage call, before the null check, so it can hold null.
	 */
	String storedMessage;

	public MessageStore(Context context) {
		this.context = context;
	}

	public DatabaseWrapper getDatabase(DatabaseFile type) {
		return DatabaseFactory.getInstance().getHandle(type);
	}

	/**
	 * Returns true only when replace yields a row id above zero. It returns false for a null
	 * message, a failed open, a missing or empty command_unique_id, or any exception, including
	 * malformed JSON.
	 */
	public boolean storeMessage(String message) {
		storedMessage = message;
		if (message == null) {
			LogHub.debug("CspMessageStore", "no message to store");
			return false;
		}
		boolean dbStatus = false;

		DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_messages"));
		try {
			if (!db.prepare(context, true)) {
				LogHub.error("CspMessageStore", "Failed to open database while storing messages");
				return dbStatus;
			}
			JSONObject jsonObj = toJsonObject(message);
			String commandUniqueID = null;
			try {
				// getString throws when the key is absent, so the method returns early; the
				// finally block still releases the handle.
				commandUniqueID = jsonObj.getString("command_unique_id");
			} catch (JSONException e) {
				LogHub.error("CspMessageStore", "command_unique_id key missing - " + e.getMessage());
				return dbStatus;
			}
			long l = -1;
			if (commandUniqueID != null && !commandUniqueID.isEmpty()) {
				String validityTime = null;
				try {
					// A missing validity is not fatal: null reaches computeValidityTime and gets
					// the one-day default.
					validityTime = jsonObj.getString("command_validity");

				} catch (JSONException e) {
					LogHub.debug("CspMessageStore", "command valadity missing - " + e.getMessage());
				}
				validityTime = computeValidityTime(validityTime);
				ContentValues cv = createContentValues();
				cv.put("cmdunqid", commandUniqueID);
				cv.put("message", message);
				cv.put("validitytime", validityTime);
				// Flags are stored as the text "false" or "true"; the queries below match that
				// text, and String.valueOf(boolean) in the update methods writes the same forms.
				cv.put("ackstatus", "false");
				cv.put("sendstatus", "false");
				try {
					// On SQLiteConstraintException, l stays -1, so the method returns false after
					// logging a tracking event with the id as logrefid and the application id when
					// one can be extracted.
					l = db.replace("tb_messages", cv);
				} catch (SQLiteConstraintException scE) {
					LogHub.error("CspMessageStore", "SQLiteConstraintException during insertRecord :" + scE.getMessage());
					HashMap<String,String> properties = new HashMap<String, String>();
					String appId = MsgUtils.extractAppId(message);
					if(appId != null && !appId.isEmpty()){
						properties.put("additionalinfo", "applicationId=" + appId);
					}
					properties.put("logrefid",commandUniqueID);
					CloudEventLogger.getInstance(context).logTracking("CspMessageStore", 
								"#Error:Recieved duplicate message", "Message Tracking", properties);
				}
				if (l > 0)
					dbStatus = true;
			} else {
				LogHub.error("CspMessageStore", "command unique id value missing, cannot store message");
			}

		} catch (Exception e) {
			LogHub.error("CspMessageStore", "Exception in CspMessageStore : " + e.getMessage());
		} finally {
			db.release();
		}
		return dbStatus;
	}

	/**
	 * Sets sendstatus on rows whose cmdunqid equals the id parsed from the message, and returns
	 * true only if at least one row changed. An unknown id gives false, and JSON without the key
	 * throws, is caught, and also gives false.
	 */
	public boolean updateSendStatus(String message, boolean sendstatus) {
		boolean isSent = false;
		DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_messages"));
		try {
			if (!db.prepare(context, true)) {
				LogHub.error("CspMessageStore", "Failed to open database while updating messages send status");
				return isSent;
			}

			JSONObject jsonObj = toJsonObject(message);
			String commandUniqueID = jsonObj.getString("command_unique_id");
			if (commandUniqueID == null) {
				LogHub.debug("CspMessageStore", "missing command unique id, cannot store message");
				return isSent;
			}
			String whereClause = "cmdunqid = ?";
			String[] whereArgs = { commandUniqueID };
			ContentValues values = createContentValues();
			values.put("sendstatus", String.valueOf(sendstatus));

			long l = db.update("tb_messages", values, whereClause, whereArgs);
			if (l > 0)
				isSent = true;
		} catch (Exception e) {
			LogHub.error("CspMessageStore", "Exception in update send status : " + e.getMessage());
		} finally {
			db.release();
		}
		return isSent;
	}

	/**
	 * Returns null when the database cannot be opened, but a list after a query exception,
	 * possibly holding the rows read before the failure. Callers must handle both.
	 */
	public List<String> getUnsentMessages() {
		List<String> unSentMessageList = new ArrayList<String>();

		DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_messages"));
		Cursor cursor = null;
		try {
			if (!db.prepare(context, true)) {
				LogHub.error("CspMessageStore", "Failed to open database while retrieving messages to send");
				return null;
			}
			String selectQuery = "SELECT message FROM tb_messages WHERE sendstatus=?";

			cursor = db.rawQuery(selectQuery, new String[] { "false" });
			String message = null;
			if (cursor.moveToFirst()) {
				do {
					message = cursor.getString(0);
					if (message != null) {
						unSentMessageList.add(message);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			LogHub.error("CspMessageStore", "Exception in get : " + e.getMessage());
		} finally {
			if (null != cursor && !cursor.isClosed())
				cursor.close();
			db.release();
		}

		return unSentMessageList;
	}

	/**
	 * Mirrors updateSendStatus but writes ackstatus; true only when at least one matching row was
	 * updated.
	 */
	public boolean updateAckStatus(String message, boolean ackStatus) {
		boolean isSent = false;
		DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_messages"));
		try {
			if (!db.prepare(context, true)) {
				LogHub.error("CspMessageStore", "Failed to open database while updating messages send status");
				return isSent;
			}

			JSONObject jsonObj = toJsonObject(message);
			String commandUniqueID = jsonObj.getString("command_unique_id");
			if (commandUniqueID == null) {
				LogHub.debug("CspMessageStore", "missing command unique id, cannot store message");
				return isSent;
			}

			String whereClause = "cmdunqid = ?";
			String[] whereArgs = { commandUniqueID };
			ContentValues values = createContentValues();
			values.put("ackstatus", String.valueOf(ackStatus));

			long l = db.update("tb_messages", values, whereClause, whereArgs);

			if (l > 0)
				isSent = true;

		} catch (Exception e) {
			LogHub.error("CspMessageStore", "Exception in update send status : " + e.getMessage());
		} finally {
			db.release();
		}
		return isSent;
	}

	/**
	 * Same contract as getUnsentMessages: null on open failure, otherwise a possibly partial list
	 * of rows whose ackstatus is "false".
	 */
	public List<String> getUnackedMessages() {
		List<String> unAckedMessageList = new ArrayList<String>();

		DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_messages"));
		Cursor cursor = null;
		try {
			if (!db.prepare(context, true)) {
				LogHub.error("CspMessageStore", "Failed to open database while retrieving messages to ack");
				return null;

			}
			String selectQuery = "SELECT message FROM tb_messages WHERE ackstatus=?";

			cursor = db.rawQuery(selectQuery, new String[] { "false" });
			String message = null;
			if (cursor.moveToFirst()) {
				do {
					message = cursor.getString(0);
					if (message != null) {
						unAckedMessageList.add(message);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			LogHub.error("CspMessageStore", "Exception in get : " + e.getMessage());
		} finally {
			if (null != cursor && !cursor.isClosed())
				cursor.close();
			db.release();
		}

		return unAckedMessageList;

	}

	/**
	 * Turns "<days>.<HH:mm:ss>" into an absolute expiry string: now plus the days plus the
	 * time-of-day offset. For "2.03:00:00" that is 172800000 + 10800000, so now + 183600000. Null,
	 * empty, a part count other than two, negative days or an unparseable time all fall back to
	 * now + 86400000. A non-numeric day part throws NumberFormatException, which is not caught
	 * here and ends storeMessage with false.
	 */
	private String computeValidityTime(String validity) {
		String strValidityTime = null;
		long validityInMilliSec = -1;
		long validityDateMS = -1;
		if (validity != null && !validity.isEmpty()) {
			// Expected form: "<days>.<HH:mm:ss>"
			String[] arrValidity = validity.split("\\.");
			if (arrValidity != null && arrValidity.length == 2) {
				int validityDays = Integer.valueOf(arrValidity[0]);
				if (validityDays >= 0) {
					// Days to milliseconds
					validityInMilliSec = TimeUnit.MILLISECONDS.convert(validityDays, TimeUnit.DAYS);
					DateFormat formatter = createDateFormat();
					// Parsing in GMT makes the parsed Date equal the plain offset from midnight,
					// so "03:00:00" yields 10800000 instead of a value shifted by the device zone.
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					Date dateValidity = null;
					try {
						dateValidity = formatter.parse(arrValidity[1]);
					} catch (ParseException e) {
						LogHub.error("CspMessageStore", "command validity format parse exception " + e.getMessage());
					}
					if (dateValidity != null) {
						validityDateMS = dateValidity.getTime();
					}
					// validityDateMS is still -1 when parsing failed, which skips to the default.
					if (validityDateMS >= 0) {
						strValidityTime = String.valueOf(System.currentTimeMillis()
								+ validityInMilliSec + validityDateMS);
					}
				}
			}
		}

		if (strValidityTime == null) {
			// Default value as 1 day
			strValidityTime = String.valueOf(System.currentTimeMillis()
					+ TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
			Log.d("CspMessageStore", "unable to parse command validity, defaulting to one day");
		}
		return strValidityTime;
	}

	/**
	 * Deletes rows whose validitytime is below currentTimeStamp and whose ackstatus is "true".
	 * Unacknowledged rows are kept however old they are. currentTimeStamp is expected in the same
	 * epoch-millisecond form that computeValidityTime writes. Returns true once the query and
	 * deletes finish, even if nothing matched, and false on open failure or exception.
	 */
	public boolean flushOldMessages(String currentTimeStamp) {
		DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_messages"));
		Cursor cursor = null;
		try {
			if (!db.prepare(context, true)) {
				LogHub.error("CspMessageStore", "Failed to open database while flushing old messages");
				return false;
			}

			String selectQuery = "SELECT cmdunqid FROM tb_messages WHERE validitytime<? AND ackstatus=?";

			cursor = db.rawQuery(selectQuery, new String[] { currentTimeStamp, "true" });
			String delMsgId = null;
			if (cursor.moveToFirst()) {
				do {
					delMsgId = cursor.getString(0);
					if (delMsgId != null) {

						String whereClause = "cmdunqid = ?";
						String[] whereArgs = { delMsgId };
						db.delete("tb_messages", whereClause, whereArgs);
					}
				} while (cursor.moveToNext());
			}
			return true;
		} catch (Exception e) {
			LogHub.error("CspMessageStore", "Exception in get : " + e.getMessage());
		} finally {
			if (null != cursor && !cursor.isClosed())
				cursor.close();
			db.release();
		}
		return false;

	}

	public ContentValues createContentValues() {
		return new ContentValues();
	}

	public JSONObject toJsonObject(String message) throws JSONException {
		return new JSONObject(message);
	}

	/**
	 * A new formatter per call keeps the setTimeZone change in computeValidityTime local to that
	 * call, and SimpleDateFormat is not thread-safe to share.
	 */
	public DateFormat createDateFormat() {
		return new SimpleDateFormat("HH:mm:ss");
	}
}
