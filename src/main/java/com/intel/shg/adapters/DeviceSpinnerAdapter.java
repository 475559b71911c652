/*
 * Spinner adapter that pairs each label with the icon stored under the key at the same position in
 * the iteration order of listIcons.
 */
package com.intel.shg.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.DeviceUtils2;

public class DeviceSpinnerAdapter extends BaseAdapter {
	private Context context;
	private String[] labels;

	public DeviceSpinnerAdapter(Context context, String[] labels) {
		this.context = context;
		this.labels = labels;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself, and getItemId below gives 0 for every row.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, and reused when the spinner passes back a recycled view.
			view = inflater.inflate(R.layout.device_selection_row, null);
		}
		TextView textView = view.findViewById(R.id.device_name);
		ImageView imageView = view.findViewById(R.id.device_icon);
		// Labels must follow the order of the listIcons keys and must not outnumber them, since
		// position indexes both arrays.
		String[] devicesKeys=DeviceUtils2.listIcons.keySet().toArray(new String[DeviceUtils2.listIcons.size()]);

		textView.setText(labels[position]);
		imageView.setImageResource(DeviceUtils2.listIcons.get(devicesKeys[position]));
		return view;
	}
}
