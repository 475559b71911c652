package com.zenrivio.csp.internal.base.transform;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFilter;
import com.zenrivio.csp.internal.base.event.EventFilterType;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;

public class RawTransform implements EventFilter
{
	private static final String logTag = "a";

	Context context;
	EventRule config;
	String clientId;

	@Override
	public EventFilterType getFilterType() {
		return EventFilterType.RAW_TRANSFORM;
	}

	@Override
	public void initialize(Context context) {
		this.context = context;
	}

	@Override
	public void configure(EventRule config) {
		this.config = config;
	}

	@Override
	public boolean matches(Event e) {
		if((config == null) || (e == null) || (e.getFormat() != EventFormat.json) || !(config.isRequired() && config.isExact())
				|| (config.getSources() == null) || (config.getSources().isEmpty())){
			return false;
		}
		clientId = CspCore.getInstance(context).getRegistrationId();
		if(!StringUtils.isNotEmpty(clientId)){
			LogHub.error(logTag, String.format("Transform not applied event for appid:%s eventtype:%s module:%s reason:clientid empty", 
					e.getApplicationId(), e.getEventType(), e.getComponent()));
			return false;

		}
		return true;

	}

	@Override
	public void apply(Event e) {
		if((config == null) || (e == null)) {
			return;
		}
		ArrayList<String> toSend;
		toSend = new ArrayList<String>();
		StringBuilder builder;
		String keysPacked = "";
		boolean empty = true;
		String key;
		String val;

		e.putAttribute("hw_id",DeviceUtils2.getOrCreateDeviceId(context), true);
		e.putAttribute("sw_id",DeviceUtils2.getInstallId(context), true);
		e.putAttribute("clientid", clientId, true);

		ArrayList<String> fields = config.getSources();
		if(fields == null) {
			return;
		}
		for (String keyEx : fields) 
		{
			keysPacked += keyEx;
			keysPacked += ",";

			key = keyEx.toLowerCase();
			if (key.startsWith("d."))
			{
				key = key.substring("d.".length());
				val = StringUtils.mapGet(e.getEventData(), key);
			}
			else if (key.startsWith("s."))
			{
				key = key.substring("s.".length());

				val = String.format("#%s#", key);
			}
			else
			{
				val = StringUtils.mapGet(e.getAttributes(), key);
			}

			if ((val != null) && !val.isEmpty()) 
			{
				empty = false;
			}

			val = (val == null) ? "" : val;
			toSend.add(val);
		}

		if (empty) 
		{
			return;
		}


		e.setRawData("");

		for (String key2 : toSend)
		{
			// replace line breaks and field separators with spaces
			builder = new StringBuilder();
			char lastchar = '\0';
			for (char c : key2.toCharArray())
			{
				char nc = c;
				if ((c == '\n') || (c == '\u0001'))
				{
					nc = ' ';
				}

				if ((c == 'n') && (lastchar == '\\'))
				{
					nc = ' ';
				}

				builder.append( nc );
				lastchar = c;
			}

			e.setRawData(e.getRawData() + builder.toString());
			e.setRawData(e.getRawData() + '\u0001');
		}

		e.putAttribute("fieldnames", keysPacked, true);
		e.putAttribute("storage_code", e.getEventType(), true);
		e.putAttribute("rawversion", "csp_" + CspSetup.getVersionName(), true);
		e.getEventData().clear();
		e.setFormat(EventFormat.raw);

		return;
	}

	@Override
	public boolean shouldFilter(Event e) {

		return false;
	}

}
