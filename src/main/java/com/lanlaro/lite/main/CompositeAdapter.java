/*
 * Shows several adapters, keyed by section title, as one flat list. Each lookup walks the sections
 * in the order they were added and subtracts each section's count until the position falls inside
 * one. getView lets that section's adapter build the row, then styles it from static
 * ItemListFragment arrays indexed by the position within the section. It sets the action-mode
 * highlight, loads an asset or web icon through Picasso, and shows a favorite star. Tapping the
 * star saves the toggled flag through CardRepository and swaps the star image in place.
 */
package com.lanlaro.lite.main;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.lanlaro.lite.R;
import com.lanlaro.lite.orm.Tarjeta;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompositeAdapter extends BaseAdapter 
{
  /**
   * Section titles, one per addSection call, in call order, shown with the list_header layout.
   */
  public final ArrayAdapter<String> headerAdapter;
  public SimpleAdapter simpleAdapter;
  /**
   * Insertion order decides which positions each section covers. Re-adding a name replaces its
   * adapter but keeps its first place, while headerAdapter gains a second copy of the title.
   */
  public final Map<String,Adapter> sections = new LinkedHashMap<String, Adapter>();
  private InputStream stream = null;
  private Context context;
  private AssetManager assets;

  public CompositeAdapter(Context context) {
    this.context = context;
    headerAdapter = new ArrayAdapter<String>(context, R.layout.list_header,R.id.list_header_title);
    this.assets = context.getAssets();
  }

  public void addSection(String section, Adapter adapter) {
	    // The cast throws ClassCastException unless the section adapter is a SimpleAdapter, and
	    // the last one added is kept.
	    this.simpleAdapter = (SimpleAdapter)adapter;
	    this.headerAdapter.add(section);
	    this.sections.put(section, adapter);
	  }

  public int getCount() {
    int total = 0;
    for (Adapter adapter : this.sections.values())
      total += adapter.getCount();
    return total;
  }

  /**
   * Example with section counts 3 and 5: position 4 is past the first section, becomes 1, and
   * returns item 1 of the second adapter. Positions past the end return null.
   */
  public Object getItem(int position) {
    for (Object section : this.sections.keySet()) {
      Adapter adapter = sections.get(section);
      int size = adapter.getCount();
      if (position < size) return adapter.getItem(position);
      position -= size;
    }
    return null;
  }

  public long getItemId(int position) {
    // The id is just the flat position, so ids are not stable when sections change.
    return position;
  }

  /**
   * Each section spans its count, as in getCount and getView. A section's types are shifted by 1
   * plus the type counts of earlier sections. Returns -1 past the end.
   */
  public int getItemViewType(int position) {
    int type = 1;
    for (Object section : this.sections.keySet()) {
        Adapter adapter = sections.get(section);
        int size = adapter.getCount();
        // Example with section type counts 2 and 1: a second-section row of type 0 gets 1 + 2 + 0
        // = 3.
        if (position < size) return type + adapter.getItemViewType(position);
        position -= size;
        type += adapter.getViewTypeCount();
      }
    return -1;
  }

  public int getViewTypeCount() {
    // Starting at 1 keeps every value from getItemViewType, whose first section starts at type 1,
    // below this total.
    int total = 1;
    for (Adapter adapter : this.sections.values())
      total += adapter.getViewTypeCount();
    return total;
  }
  
  @Override
  public boolean isEnabled(int position) {
      // Every row is clickable, including any the section adapter would disable.
      return true;
  }
  

  public View getView(int position, View convertView, ViewGroup parent) 
  {
    for (Object section : this.sections.keySet()) {
      Adapter adapter = sections.get(section);
      int size = adapter.getCount();
      if (position < size) {
        View result = adapter.getView(position, convertView, parent);
        LinearLayout itemHighLight;
        
        // Every section row layout must hold a LinearLayout with id layoutcentro, or the next
        // calls throw NullPointerException.
        itemHighLight = (LinearLayout) result.findViewById(R.id.layoutcentro);
        
        if (ItemListFragment.inActionMode) {
        	// checkedItems must have an entry for this position, or the lookup throws
        	// ArrayIndexOutOfBoundsException.
        	if (ItemListFragment.checkedItems[position] == true) {
        		itemHighLight.setBackgroundColor(Color.argb(255, 51, 181, 229));
        	} else {
        		itemHighLight.setBackgroundColor(Color.TRANSPARENT);
        	}
        } else {
    		itemHighLight.setBackgroundColor(Color.TRANSPARENT);
        }
        
        // Default asset icon, used when the row has no icon entry or an empty one.
        String icon = "templates/notepad.png";
        if (ItemListFragment.itemIcons[position] != null) {
        	if (!ItemListFragment.itemIcons[position].isEmpty()) {
        		icon = ItemListFragment.itemIcons[position];
        	}
        }
        int iconColor = Color.LTGRAY;
        if (ItemListFragment.itemColors[position] != null) {
        	if (!ItemListFragment.itemColors[position].isEmpty()) {
            	// Colors are stored as decimal int strings, and a non-numeric value throws
            	// NumberFormatException.
            	iconColor = Integer.parseInt(ItemListFragment.itemColors[position]);
        	}
        }
        
      	Boolean isLocal = true;
        // Lower-casing is only for the URL match; the original string is what gets loaded.
        if (Patterns.WEB_URL.matcher(icon.toLowerCase()).matches()) {
        	isLocal = false; 
        }
 
        ImageView img = (ImageView) result.findViewById(R.id.icon);
        
       	if (isLocal) {
            img.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            img.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.XOR);
            img.setBackgroundColor(Color.WHITE);
            com.squareup.picasso.Picasso.with(context).load("file:///android_asset/"+icon).into(img);
       	} else {
            // This clears any tint a recycled row kept from a local icon. fit() scales to the
            // view, and ic_no_images shows if the load fails.
            img.setColorFilter(null);
       	    com.squareup.picasso.Picasso.with(context)
       	        .load(icon).fit().error(context.getResources().getDrawable(com.lanlaro.lite.R.drawable.ic_no_images))
       	        .into(img);

       	}
          
          
        ImageView imgFav = (ImageView) result.findViewById(R.id.lista_favorito);
        if (ItemListFragment.itemFavorites[position] == true) {
        	imgFav.setImageResource(R.drawable.favoritoama);
        } else {
        	imgFav.setImageResource(R.drawable.nofavoritot);
        }
        
        // Index of the item within its section
        final int itemIndex = position;
    	ImageView favorito = (ImageView) result.findViewById(R.id.lista_favorito);
    	// A new listener is set on every bind, replacing the one left on a recycled row.
    	favorito.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// With no item list loaded, a tap does nothing.
    			if (ItemListFragment.items != null) {
    				Tarjeta t= ItemListFragment.items.get(itemIndex);
        			// Only the string "1" counts as favorite; null or any other value means not
        			// favorite.
        			Boolean itemFavorito = "1".equals(t.getFavorito());
   		        	CardRepository.setCardFavorite(t.getKey(), !itemFavorito);
   		        	// The icon on the tapped view is swapped right away, without rebinding the
   		        	// row.
   		        	if (!itemFavorito) {
       		        	ImageView imgFav = (ImageView) v;
       		        	imgFav.setImageResource(R.drawable.favoritoama);
   		        	} else {
       		        	ImageView imgFav = (ImageView) v;
       		        	imgFav.setImageResource(R.drawable.nofavoritot);
   		        	}
    			}
    		}
    	});
        
        return result;
      }
      position -= size;
    }
    // Positions past the last section get null.
    return null;
  }
}
