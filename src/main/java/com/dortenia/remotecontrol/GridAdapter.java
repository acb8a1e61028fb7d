/*
 * Shows a list of RunningAppInfo as a grid, one cell per entry, and reuses recycled cells through
 * the holder kept as each view's tag. getCount, getItem and getView all read the same list that
 * setList installs.
 */
package com.dortenia.remotecontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.voiceservice.RunningAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps running on the controlled device, one grid_item each; the item's tag is its
 * GridHolder, whose pkgName says which app to launch.
 */
public class GridAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<RunningAppInfo> mList = new ArrayList<RunningAppInfo>();

	public GridAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to it show through. It
	 * must not be null, since getCount calls size on it.
	 */
	public void setList(List<RunningAppInfo> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id names the same app only while the list order
		// stays the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridHolder holder;
		// A recycled view already carries its holder as tag, so only new views are inflated and
		// have their text view looked up.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_item, null);
			holder = new GridHolder();
			holder.appName = (TextView) convertView.findViewById(R.id.itemText);
			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();
		}
		RunningAppInfo info = mList.get(position);
		holder.appName.setText(info.getAppName());
		// pkgName is set on every bind because a recycled holder still holds the package of the
		// item it showed before.
		holder.pkgName = info.getPkgName();
		return convertView;
	}

	public static class GridHolder {
		public TextView appName;
		public String pkgName;
	}
}
