package com.zenrivio.csp.internal.base.analytics.upload;

import android.content.Context;
import android.support.v4.util.Pair;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventConfigCache;
import com.zenrivio.csp.internal.base.event.EventKey;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.event.QueueEntry;
import com.zenrivio.csp.internal.base.events.EventStore;
import com.zenrivio.csp.internal.base.events.UploadInfoStore;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

// keeps a sortable queue of app/event type entries

/**
 * This class holds a list of apps and respective upload frequencies and provides APIs
 *  
 */
public class AppQueue
{	
	/**
	 * TAG to be used for logging
	 */
	private static final String logTag = "a";

	/**
	 * ReentrantLock object, to be used for ensuring atomic operations of various tasks
	 */
	private static ReentrantLock lock = new ReentrantLock(true);

	/**
	 * AtomicBoolean variable set once the queue has been started
	 */
	AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * AtomicBoolean variable to be used as flag for mentioning "dirty" state(meaning modifed state)
	 */
	AtomicBoolean dirty = new AtomicBoolean(false);

	/**
	 * EventConfigCache object, to be used for getting App related settings
	 */
	EventConfigCache frequencySource;

	/**
	 * List of QueueEntry objects, to be used for storing different Entries in queue
	 */
	List<QueueEntry> queue;

	/**
	 * Application Context
	 */
	Context context;

	/**
	 * The map to hold last upload time for AppModule and EventType
	 */
	HashMap<EventKey, Long> lastUploadTimes;

	/**
	 * The map to hold Information about known Apps
	 */
	HashMap<EventKey, Boolean> knownApps;

	/**
	 * Constructor for AppQueue Class
	 * @param context	Application Context
	 * @param frequencySource	EventConfigCache object
	 */
	public AppQueue(Context context, EventConfigCache frequencySource){
		this.context = context;
		this.frequencySource = frequencySource;
		queue = new ArrayList<>();
		lastUploadTimes = new HashMap<>();
		knownApps = new HashMap<>();
	}

	/**
	 * API to get the last upload  time of a given App
	 * @param key	EventKey object corresponding to the App
	 * @return	last upload time
	 */
	private long lastUploadTimeOf(EventKey key){
		// Keys with no recorded time also get the current time. 432000 is five days in seconds.
		if(lastUploadTimes.containsKey(key)){
			long lastTime = (long) lastUploadTimes.get(key);
			// a stored time too far in the future falls back to now
			if(lastTime > (DeviceUtils2.getUnixTime() + 432000)){
				return DeviceUtils2.getUnixTime();
			}
			else{
				return lastTime;
			}
		}
		else{
			return DeviceUtils2.getUnixTime();
		}
	}

	/**
	 * API to record the last upload  time of a given App
	 * @param key	EventKey object correlating to the App
	 * @param time	time to set as the last upload time
	 */
	private void recordUploadTime(EventKey key, long time){
		// Updates both the in-memory map and the persisted store, so the time survives a restart.
		lastUploadTimes.put(key, time);
		new UploadInfoStore(context).storeUploadInfo(key.getCategory(), key.getKey(), time);
	}

	/**
	 * Reloads the queue from the stored apps and applies their last upload times and frequencies
	 */
	private void populateApps(){
		// Rebuilds the queue and knownApps from the apps in the event store only. An entry added
		// by enqueueEvents that the store does not list is dropped here; its next event re-adds it
		// with the time reset to now.
		LogHub.info(logTag, "populating apps from db");
		queue.clear();
		knownApps.clear();
		queue = loadApps();
		if(queue == null){
			return;
		}
		for(QueueEntry entry : queue){
			EventKey key = newKey();
			key.setCategory(entry.getName());
			key.setKey(entry.getValue());
			knownApps.put(key, true);
			long lastTime = lastUploadTimeOf(key);
			entry.setTimestamp(lastTime);
			// Entries with no config keep the 0 time-to-live set by loadApps.
			EventRule config = frequencySource.getConfig(entry.getName(), entry.getValue());
			if(config != null){
				int newFreq = config.getPriority();
				// Marking dirty makes nextApp re-sort the rebuilt queue.
				entry.setTimeToLive(newFreq);
			}
		}
		dirty.set(true);
	}

	public UploadInfoStore createStorage(Context context){
		return new UploadInfoStore(context);
	}

	/**
	 * Ignored before start and for blank names or values. Records the current time and then
	 * rebuilds the whole queue under the lock.
	 */
	public void markUploaded(final QueueEntry entry){
		if(!started.get()){
			return;
		}
		if(entry == null){
			return;
		}
		if(!StringUtils.isNotEmpty(entry.getName())){
			return;
		}
		if(!StringUtils.isNotEmpty(entry.getValue())){
			return;	
		}
		lock.lock();
		try{
			LogHub.info(logTag, String.format("updating lastuploadtime for  appid:%s eventtype:%s", entry.getName(), entry.getValue()));
			EventKey key = new EventKey();
			key.setCategory(entry.getName());
			key.setKey(entry.getValue());
			recordUploadTime(key, DeviceUtils2.getUnixTime());
			populateApps();
		}
		finally{
			lock.unlock();
		}
	}

	/**
	 * API to fetch last Upload Time info from storage and populate Apps
	 * @return	always true
	 */
	public boolean start(){
		if(started.get()){
			return true;
		}
		started.set(true);
		// The stored times must be loaded before populateApps, which reads them through
		// lastUploadTimeOf.
		lock.lock();
		try{
			lastUploadTimes = createStorage(context).getAllItems();
			populateApps();
		}
		finally{
			lock.unlock();
		}
		return true;
	}

	/**
	 * API to update the upload frequency of a given app from its config
	 * @param appId		Application Id
	 * @return true if a frequency changed and the scheduler should wake up
	 */
	public boolean refreshFrequency(final String appId){
		// App ids are compared case-insensitively. Only entries already queued are updated, and
		// entries without a config are left unchanged.
		if(!started.get()){
			return false;
		}
		if(!CspSetup.isValidName(appId)){
			return false;
		}
		boolean shouldWake = false;
		lock.lock();
		try{
			for(QueueEntry entry : queue ){
				if (entry.getName().equalsIgnoreCase(appId)){
					EventRule config = frequencySource.getConfig(appId, entry.getValue());
					if((config != null) && (config.getPriority() != entry.getTimeToLive())){
						LogHub.info(logTag, String.format("updating frequency for appid:%s eventtype:%s frequency:%d", appId, entry.getValue(), config.getPriority()));
						entry.setTimeToLive(config.getPriority());
						shouldWake = true;
					}
				}
			}
			if(shouldWake){
				dirty.set(true);
			}
			LogHub.info(logTag, "shouldwakeup scheduler is " + shouldWake);
		}
		finally{
			lock.unlock();
		}
		return shouldWake;
	}

	/**
	 * API to enqueue events
	 * @param events	ArrayList of events
	 * @return true if the scheduler should wake up
	 */
	public boolean enqueueEvents(ArrayList<Event> events){
		if(!started.get()){
			return false;
		}
		if(events == null){
			return false;
		}
		if(events.isEmpty()){
			return false;
		}
		boolean shouldWake = false;
		lock.lock();
		try
		{
			for(Event newEvent : events){
				EventKey key = new EventKey();
				key.setCategory(newEvent.getApplicationId());
				key.setKey(newEvent.getEventType());
				// Only the first event for a new app and type pair creates an entry. Its upload
				// time is set to now and persisted, overwriting any stored time.
				if(!knownApps.containsKey(key)){
					QueueEntry entry = new QueueEntry();
					entry.setName(key.getCategory());
					entry.setValue(key.getKey());
					entry.setTimestamp(DeviceUtils2.getUnixTime());
					LogHub.info(logTag, String.format("Overwriting last upload time for appid:%s eventtype:%s to current time:%s ", entry.getName(), entry.getValue(), String.valueOf(entry.getTimestamp())));
					recordUploadTime(key, entry.getTimestamp());

					EventRule config = frequencySource.getConfig(key.getCategory(), key.getKey());
					if(config != null)
					{
						long frequency = config.getPriority();
						entry.setTimeToLive((int)frequency);
					}

					LogHub.info(logTag, String.format("adding appid:%s eventtype:%s freq:%d to queue", key.getCategory(), key.getKey(), entry.getTimeToLive()));
					queue.add( entry );
					knownApps.put(key, true);
					dirty.set(true);
					// The scheduler is woken only when a newly added entry came from an event that
					// is not enabled.
					if(!newEvent.isEnabled()){
						shouldWake = true;
					}
				}

			}
			LogHub.info(logTag, "shouldwakeup scheduler is" + shouldWake);
		}
		finally{
			lock.unlock();
		}
		return shouldWake;
	}

	/**
	 * This API creates an EventStore object
	 * @param context	App Context
	 * @return EventStore Object
	 */
	public EventStore createHistoryStore(Context context){
		return new EventStore(context);
	}

    /**
     * API to Get next App to run
     * @return QueueEntry Object
     */
    public QueueEntry nextApp() {
		if(!started.get()) {
			return null;
		}
        lock.lock();
        try
        {
			if( queue.isEmpty() ) {
				LogHub.info(logTag, "no apps in queue for report event");
				return null;
			}

            // Sorts only after a change. The top entry is returned but not removed, so it stays
            // first until markUploaded rebuilds the queue.
            if (dirty.get()) 
            {
                dirty.set(false);
				LogHub.info(logTag, "sorting apps-eventtype in queue count:" + queue.size());
                Collections.sort(queue, QueueEntry.COMPARATOR);
            }

            QueueEntry top = queue.get(0);
            LogHub.info(logTag, String.format("next app to run is appid:%s eventtype:%s frequency:%d lastruntime:%d", top.getName(), top.getValue(), top.getTimeToLive(), top.getTimestamp() ) );
            return top;
        }
		finally{
			lock.unlock();
		}
    }

	/**
	 * This API returns ArrayList of available App-EventType Info
	 * @return ArrayList of QueueEntry objects
	 */
	public ArrayList<QueueEntry> loadApps(){
		ArrayList<QueueEntry> apps = new ArrayList<QueueEntry>();
		EventStore store = createHistoryStore(context);
		ArrayList<Pair<String,String>> appevent_list = store.getUniqueAppIdToEventTypes();
		if(appevent_list == null){
			return apps;
		}
		for(Pair<String,String> appevent_pair : appevent_list){
			QueueEntry entry = newAppEntry();
			entry.setName(appevent_pair.first);
			entry.setValue(appevent_pair.second);
			// Placeholders only; populateApps replaces the time and, when a config exists, the
			// time-to-live.
			entry.setTimestamp(0);
			entry.setTimeToLive(0);
			apps.add(entry);
		}
		return apps;
	}

	public EventKey newKey(){
		return new EventKey();
	}

	public QueueEntry newAppEntry(){
		return new QueueEntry();
	}
}
