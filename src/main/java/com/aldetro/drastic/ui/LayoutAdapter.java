/*
 * Feeds screen-layout choices into an AdapterView, one row per icon from either the phone table or
 * the TV table. The constructor picks the table and its matching name array by the TV flag, and
 * reads the selected layout index from EmulatorSettings. getView draws each row's icon and its
 * name, shown in bold for the selected layout. It also shows a marker when EmulatorSettings
 * reports a saved layout config for that position.
 */
package com.aldetro.drastic.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import nds.swbjldjcz.R;
import com.aldetro.drastic.data.EmulatorSettings;

public class LayoutAdapter extends BaseAdapter {
	private static final int[] layoutIcons = {
			R.drawable.ic_layout_ls_11,
			R.drawable.ic_layout_ls_x1,
			R.drawable.ic_layout_p11,
			R.drawable.ic_layout_lsas,
			R.drawable.ic_layout_lsfs
	};

	private static final int[] layoutIconsTv = {
			R.drawable.ic_layout_ls_11_tv,
			R.drawable.ic_layout_ls_x1_tv,
			R.drawable.ic_layout_p11_tv,
			R.drawable.ic_layout_lsas_tv,
			R.drawable.ic_layout_lsfs_tv,
			R.drawable.ic_layout_pl_tv,
			R.drawable.ic_layout_pr_tv,
	};

	private boolean isTv;
	private String[] names;
	private int[] currentIcons = null;
	private int currentLayoutIndex;
	private LayoutInflater inflater;

	public LayoutAdapter(Context context, boolean isTvLayout) {
		inflater = LayoutInflater.from(context);
		isTv = isTvLayout;
		if (isTv) {
			currentIcons = layoutIconsTv;
			names = context.getResources().getStringArray(R.array.set_gm_layouts_tv);
		} else {
			currentIcons = layoutIcons;
			names = context.getResources().getStringArray(R.array.set_gm_layouts);
		}

		// When the name count differs from the icon count, the names are dropped, so
		// names[position] cannot go out of range. Rows then show icons without text.
		if (names != null && names.length != currentIcons.length) {
			names = null;
		}

		// The index is read once, so a later layout change is shown only by a new adapter.
		currentLayoutIndex = EmulatorSettings.getScreenLayout(context);
	}

	@Override
	public int getCount() {
		// The count follows the icon table: 5 entries for phone and 7 for TV.
		return currentIcons.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the drawable resource id, boxed as an Integer.
		return currentIcons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and then recycled. The ViewHolder in the tag saves repeated
		// findViewById calls.
		if (convertView == null) {
			convertView = isTv ? inflater.inflate(R.layout.layout_view_tv, null) : inflater.inflate(R.layout.layout_view, null);
			holder = new ViewHolder();
			holder.iconView = convertView.findViewById(R.id.list_layout_icon);
			holder.nameView = (TextView)convertView.findViewById(R.id.list_layout_name);
			holder.customView = convertView.findViewById(R.id.list_layout_custom);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.iconView.setBackgroundResource(currentIcons[position]);
		if (names != null) {
			holder.nameView.setText(names[position]);
			if (position == currentLayoutIndex) {
				holder.nameView.setTypeface(null, Typeface.BOLD);
			} else {
				holder.nameView.setTypeface(null, Typeface.NORMAL);
			}
		}
		// INVISIBLE keeps the marker's space, so rows stay aligned whether or not a config exists.
		holder.customView.setVisibility(EmulatorSettings.hasLayoutConfig(position, true) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	class ViewHolder {
		View iconView;
		TextView nameView;
		View customView;
	}
}
