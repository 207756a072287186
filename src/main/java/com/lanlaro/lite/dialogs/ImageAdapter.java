/*
 * Supplies ImageView cells for a grid in two modes chosen by clickCount. Normally there is one
 * cell per entry of items (web image URLs and asset paths, collected once in the constructor).
 * When clickCount is 1 there is one cell per colour, each showing items[selectedPosition] tinted
 * with that colour. The owning dialog switches modes by changing clickCount and selectedPosition,
 * which getCount, getItem and getView all read. Images load through Picasso, from the web for URLs
 * and from the asset folder otherwise.
 */
package com.lanlaro.lite.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanlaro.lite.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The icon grid of ImageSearchDialog. Icon set 1 is every asset icon, 2 the folder icons, 3 the card
 * icons after the given image URLs. Once clickCount is 1 the grid shows the icon at selectedPosition
 * in each of the colours.
 */
public class ImageAdapter extends BaseAdapter {

	public int clickCount = 0;
	public int selectedPosition = 0;
	public List<String> items = new ArrayList<String>();
	public int[] colors = {
		Color.parseColor("#808080"), Color.parseColor("#000000"), Color.parseColor("#E00000"),
		Color.parseColor("#FF8000"), Color.parseColor("#FBC400"), Color.parseColor("#00A000"),
		Color.parseColor("#0094FF"), Color.parseColor("#3C5A98"), Color.parseColor("#650E6C"),
		Color.parseColor("#FF4080"), Color.parseColor("#804000"), Color.parseColor("#00B0B0")
	};

	private final Context context;
	private final String selectedIcon;

	public ImageAdapter(Context context, int iconSet, int colourMode, String xor, String selectedIcon, String[] urls) {
		this.context = context;
		this.selectedIcon = selectedIcon;
		// URLs go first, so in set 3 positions 0 to urls.length - 1 are web images; set 1 gets
		// images, templates and folders, set 2 folders only.
		if (iconSet == 3 && urls != null) {
			items.addAll(Arrays.asList(urls));
		}
		if (iconSet != 2) {
			addAssets("images");
			addAssets("templates");
		}
		if (iconSet != 3) {
			addAssets("folders");
		}
	}

	/**
	 * The icons of an asset folder: assets/images, assets/templates (card icons) or assets/folders (folder
	 * icons). The platform's own assets, which the app's asset folders list too, are left out.
	 */
	private void addAssets(String folder) {
		try {
			List<String> platform = Arrays.asList(Resources.getSystem().getAssets().list(folder));
			for (String name : context.getAssets().list(folder)) {
				if (!platform.contains(name)) items.add(folder + "/" + name);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return clickCount == 1 ? colors.length : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Colour mode yields an Integer colour; otherwise it yields the icon path or URL string.
		return clickCount == 1 ? Integer.valueOf(colors[position]) : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView img = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(context);
		// 48 dp in pixels, e.g. 96 at density 2.0.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		img.setLayoutParams(new GridView.LayoutParams(size, size));
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);

		String icon = items.get(clickCount == 1 ? selectedPosition : position);
		if (clickCount == 1) {
			img.setColorFilter(colors[position], PorterDuff.Mode.MULTIPLY);
			img.setBackgroundColor(Color.WHITE);
		} else {
			// A recycled cell may still carry a tint from colour mode, so the tint is cleared; the
			// currently chosen icon gets a blue background.
			img.setColorFilter(null);
			img.setBackgroundColor(icon.equals(selectedIcon) ? Color.argb(255, 51, 181, 229) : Color.WHITE);
		}
		// The match runs on a lowercase copy; the original string is what gets loaded.
		if (Patterns.WEB_URL.matcher(icon.toLowerCase()).matches()) {
			Picasso.with(context).load(icon).resize(size, size).centerInside().error(R.drawable.ic_no_images).into(img);
		} else {
			Picasso.with(context).load("file:///android_asset/" + icon).resize(size, size).centerInside().into(img);
		}
		return img;
	}
}
