/*
 * Adapts a mixed list of category headers (FilePathHolder) and menu entries (FileEntry) into two
 * recyclable row layouts, with only entry rows enabled. For each entry row, getView counts the
 * files in the folder that ImageGridActivity.getFolderDirs() holds at the same position and shows
 * half that count beside the entry's name and icon. The row whose position equals selectedPosition
 * gets a dark background, and its view is passed to the row-selection listener on each bind.
 */
package com.lanlaro.lite.images;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaro.lite.R;

import java.io.File;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

	public interface OnRowSelectedListener {
		public void onRowSelected(View view);
	}
	private OnRowSelectedListener rowSelectionListener;
	
	public MenuAdapter(Context context, List<Object> items) {
		this.context = context;
		this.items = items;
	}

	
	
	
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each row, so header rows are not
		// clickable.
		return false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a FileEntry row and 1 is any other item; both must stay below
		// getViewTypeCount() so a recycled convertView always comes from the matching layout.
		return getItem(position) instanceof FileEntry ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position) instanceof FileEntry ? true : false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		Object item = getItem(position);

		if (item instanceof FilePathHolder) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.menu_row_category, parent,
						false);
			} else {
				view = convertView;
			}
			
			// Header rows use a FilePathHolder title as the row text; other rows must be FileEntry
			// or the casts below throw.
			String title = ((FilePathHolder) item).title;
			((TextView) view).setText(title);
		} else {
			
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater
						.inflate(R.layout.menu_row_item, parent, false);
			} else {
				view = convertView;
			}
			LinearLayout mainlayout = (LinearLayout) view.findViewById(R.id.mainlayout);
			if (position == selectedPosition) {
				mainlayout.setBackgroundColor(Color.parseColor("#333333"));
			}
			
			TextView textMenu = (TextView) view.findViewById(R.id.text_menu);
			TextView textMenuCount = (TextView) view.findViewById(R.id.text_menu_count);
			
			long count = 0;
			// The folder list is indexed by adapter position, so it must line up with items,
			// header positions included; listFiles() returns null for a non-directory or an I/O
			// error, leaving count at 0.
			if (ImageGridActivity.getFolderDirs().get(position) != null) {
				File folder = ImageGridActivity.getFolderDirs().get(position);
				if (folder.listFiles() != null) {
					count = folder.listFiles().length;
				}
			}
			
			// Integer division halves the file count, for example 7 files show as 3 and 1 file
			// shows as 0.
			textMenuCount.setText(Long.toString(Math.abs(count / 2)));
			
			String title = ((FileEntry) item).name;
			textMenu.setText(title);
			
			// The entry's iconRes is the drawable resource for the left icon.
			Integer icon = ((FileEntry) item).iconRes;
			textMenu.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
		// Stores the row's adapter position on the view under the mdActiveViewPosition key.
		view.setTag(R.id.mdActiveViewPosition, position);
		if (position == selectedPosition) {
			rowSelectionListener.onRowSelected(view);
		}
		return view;
	}
	
	private Context context;
	private List<Object> items;
	/**
	 * Starts at -1, which matches no row, so no row is highlighted until it changes.
	 */
	private int selectedPosition = -1;
}
