/*
 * Holds one shared instance that persists posted events through EventStore and delivers them on a
 * single worker thread. Events go to two kinds of listener: callback receivers kept only in memory
 * under a caller-chosen key, and registrations stored through EventStore and reloaded at
 * construction. post stores a packet and then queues dispatchTask. That task reads every pending
 * event and, for each one with a header, calls the receivers first and then the registrations. It
 * then deletes the keys it read.
 */
package com.zenrivio.csp.internal.base.event2;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.TelemetryLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventDispatcher implements EventListener
{

	private static final String							TAG		= "b";

	/**
	 * Created lazily by getInstance; the context of the first call is kept for the life of the
	 * instance.
	 */
	private static EventDispatcher instance = null;

	private Context										context;
	private ExecutorService								executor;

	private ConcurrentHashMap<String, EventBundle>		receivers;
	private ConcurrentHashMap<String, EventRegistration>	eventRegistrations;

	/**
	 * Every key read in this run is deleted afterwards, including packets with a null header,
	 * which are dropped without dispatch. If an exception escapes dispatching, deleteEvents is
	 * skipped and the events stay stored for a later run.
	 */
	Runnable dispatchTask = new Runnable()
	{
		@Override
		public void run()
		{
	
			try
			{
				EventStore es = new EventStore(context);
				HashMap<String, EventPacket> map = es.getAllEvents();
				if (map != null && map.size() != 0)
				{
					ArrayList<String> keyList = new ArrayList<String>();
					for (String key : map.keySet())
					{
						EventPacket packet = map.get(key);
						keyList.add(key);
						if (packet != null && packet.getHeader() != null)
						{
							LogHub.info(TAG, String.format("processing packet : eventid:%s category:%s appid:%s data:%s", packet.getHeader()
									.getEventId(), packet.getHeader().getCategory(), packet.getHeader().getEventAppId(), packet.getData()));
							dispatchToReceivers(packet);
							dispatchRegistered(packet);
						}
					}
					es.deleteEvents(keyList);
				}
				else
				{
					LogHub.info(TAG, "No pending events");
				}
			}

			catch (Exception e)
			{
				LogHub.error(TAG, "Exception in processing events" + e.getMessage());
			}
		}
	};
	private EventDispatcher(Context context)
	{
		this.context = context;
		initialize();
	}

	/**
	 * Later calls return the existing instance and ignore the context they pass.
	 */
	public static EventDispatcher getInstance(Context context)
	{
		if(instance ==null)
			instance = new EventDispatcher(context);

	
		return instance;
	}

	private void initialize()
	{
		LogHub.info(TAG, "Init event disptacher");
		// With one thread, dispatch runs execute one after another. Each run takes all pending
		// events, so a run queued by a later post may find nothing and log that none are pending.
		executor = Executors.newFixedThreadPool(1);
		eventRegistrations = new ConcurrentHashMap<String, EventRegistration>();
		receivers = new ConcurrentHashMap<String, EventBundle>();

		EventStore es = new EventStore(context);

		ArrayList<EventRegistration> array = es.getAllContexts();
		if (array != null)
		{
			for (EventRegistration r : array)
			{
				// Keys come from EventStore.buildKey on the header, so registrations whose headers
				// give the same key replace one another in the map.
				eventRegistrations.put(EventStore.buildKey(r.getHeader()), r);
			}
		}
	}

	/**
	 * For each registration whose header matches the packet under EventStore.isSameIdentity, sends
	 * the packet together with that registration's context data through CspCore.sendToClient.
	 * Telemetry is flushed in the finally block even if a send throws.
	 */
	private void dispatchRegistered(EventPacket packet)
	{
		TelemetryLogger te = new TelemetryLogger();
		try
		{
			for (String key : eventRegistrations.keySet())
			{
				EventRegistration value = eventRegistrations.get(key);

				if (value == null)
					continue;

				EventStore store = new EventStore(context);

				if (!store.isSameIdentity(value.getHeader(), packet.getHeader()))
				{
					LogHub.info(TAG, "match failed");
					continue;
				}

				te.setFields(packet.getHeader().getEventAppId(), "core", "eventdispatcher", "CspEventDispatcher.forwardtoExternalListeners");
				LogHub.info(TAG, "match detected");

				if (CspCore.getInstance(context).sendToClient(packet, value.getContextData()))
				{
					te.logNamedEvent("Dispatched Event. Id:" + packet.getHeader().getEventId() + "Category:" + packet.getHeader().getCategory());
				}
				else
				{
					LogHub.error(TAG, "Processing failed");
				}

			}
		}
		finally
		{
			te.flush();
		}
	}

	/**
	 * Callbacks run synchronously on the worker thread with the bundle's own data. An exception
	 * from a callback ends the loop and propagates to dispatchTask.
	 */
	private void dispatchToReceivers(EventPacket packet)
	{
		for (String key : receivers.keySet())
		{
			EventBundle bundle = receivers.get(key);

			if (bundle == null)
				continue;
			EventStore store = new EventStore(context);
			if (!store.isSameIdentity(bundle.getIdentity(), packet.getHeader()))
			{
				LogHub.info(TAG, "match failed");
				continue;
			}

			LogHub.info(TAG, "match detected");
			bundle.getCallback().accepts(packet, bundle.getData());
		}
	}

	/**
	 * Returns true only when the event was stored and the executor is still running. Otherwise the
	 * null checks below only select which failure message is logged.
	 */
	@Override
	public boolean post(EventPacket packet)
	{
		try
		{
			EventStore store = new EventStore(context);
			if (store.storeEvent(packet))
			{
				if (executor != null && !executor.isShutdown())
				{
					LogHub.info(TAG, String
							.format("Post even successfull ppappid=%s eventid=%s category=%s eventappid=%s", packet.getHeader().getPpAppId(), packet
									.getHeader().getEventId(), packet.getHeader().getCategory(), packet.getHeader().getEventAppId()));
					executor.execute(dispatchTask);
					return true;
				}
			}

			if (packet == null || packet.getHeader() == null)
			{
				LogHub.error(TAG, "Post even failed invalid packet");
				return false;
			}

			LogHub.error(TAG, String.format("Post even failed ppappid=%s eventid=%s category=%s eventappid=%s", packet.getHeader().getPpAppId(), packet
					.getHeader().getEventId(), packet.getHeader().getCategory(), packet.getHeader().getEventAppId()));

		}
		catch (Exception e)
		{
			LogHub.error(TAG, "Exception in Post " + e.getMessage());
		}
		return false;
	}

	/**
	 * The registration is persisted before it enters the in-memory map, so the map holds only
	 * registrations that were stored successfully.
	 */
	public boolean register(EventRegistration registration)
	{
		try
		{
			if (registration == null || registration.getContextData() == null || registration.getHeader() == null)
			{
				LogHub.error(TAG, "Invalid input to register");
				return false;
			}

			// The context value may be at most 1024 characters: 1024 passes and 1025 is rejected.
			if (registration.getContextData().getValue().length() > 1024)
			{
				String stringFormat = "maximum context data size is %d";
				LogHub.error(TAG, String.format(stringFormat, 1024));
				return false;
			}

			EventStore store = new EventStore(context);

			if (!store.storeContext(registration))
			{
				String stringFormat = "Failed to register for ppappid=%s eventid=%s category=%s eventappid=%s";
				LogHub
						.error(TAG, String.format(stringFormat, registration.getHeader().getPpAppId(), registration.getHeader()
								.getEventId(), registration.getHeader().getCategory(), registration.getHeader().getEventAppId()));

				return false;
			}

			String stringFormat = "register successfull for ppappid=%s eventid=%s category=%s eventappid=%s";
			LogHub.info(TAG, String.format(stringFormat, registration.getHeader().getPpAppId(), registration.getHeader().getEventId(), registration
					.getHeader().getCategory(), registration.getHeader().getEventAppId()));

			eventRegistrations.put(EventStore.buildKey(registration.getHeader()), registration);
			return true;
		}

		catch (Exception e)
		{
			LogHub.error(TAG, "Exception in register " + e.getMessage());
		}
		return false;

	}

	/**
	 * Receivers are kept only in memory and are not persisted by this method. A repeated key
	 * replaces the earlier bundle, and ConcurrentHashMap rejects a null key with a
	 * NullPointerException.
	 */
	@Override
	public boolean register(EventBundle bundle, String key)
	{
		EventStore store = new EventStore(context);
		if (bundle == null || bundle.getIdentity() == null || !store.isValidIdentity(bundle.getIdentity()))
		{
			LogHub.error(TAG, "event identity invalid");
			return false;
		}

		receivers.put(key, bundle);
		return true;
	}

}
