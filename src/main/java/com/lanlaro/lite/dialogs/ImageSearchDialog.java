/*
 * Shows a grid of icons for the user to pick, optionally followed by a colour, and can fill the
 * grid with images found by a web image search. onCreateDialog reads the arguments, starts
 * ImageSearchTask when a card URL or description is set, and builds the dialog. The task fetches
 * search JSON in the background, and showImages then swaps in an adapter of the result links. The
 * shared click listener counts clicks on the adapter to decide whether a click picks an icon or
 * its colour, then reports the choice to the caller named in the arguments and closes. onStart
 * rewires the neutral button to toggle between the full icon set and the initial or searched set
 * without closing the dialog.
 */
package com.lanlaro.lite.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.activities.AppConfig;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.ItemListFragment;
import com.lanlaro.lite.main.MyApplication;
import com.lanlaro.lite.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSearchDialog extends DialogFragment
{
	private ImageAdapter adapter = null;
	private GridView gridView = null;
	private String callerName = null;
	private String xorKey = null;
	private String selectedIcon = null;
	private Context context = null;
	private Boolean showingAllIcons = false;
	private AlertDialog.Builder dialogBuilder = null;
	private List<String> searchResults = null;
	private int iconStyle;
	private int colorMode;
	private int initialIconStyle;

	//image search service: its address is a setting (system property "image_search_url"; stubs/ImageSearchServer answers it)
	private final String searchBaseUrl = System.getProperty("image_search_url", "http://127.0.0.1:8089/customsearch/v1?");
	private final String apiKey = "YOUR_API_KEY";
	private final String searchEngineId = "YOUR_SEARCH_ENGINE_ID";
	/**
	 * Base query that every search extends; searchImages appends the q, searchType, alt, safe, num
	 * and imgsz parameters to it.
	 */
	private final String searchUrl = searchBaseUrl + "key=" + apiKey + "&cx=" + searchEngineId;
	private final String resultCount = "10";
	private final String imageSize = "small";

	/**
	 * Every place that replaces the adapter sets this listener again, so the click state always
	 * lives on whichever adapter is current.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
			{
			    // The first click picks the icon, the second one its colour
			    adapter.clickCount++;
				// With colorMode 0 there is no colour step: the second increment takes a count of
				// 0 straight to 2, so one click ends in the else branch with this position as the
				// icon and, for FormActivity, grey as the colour.
				if (colorMode == 0)
				{
				    adapter.clickCount++;
					adapter.selectedPosition = position;
				}
				if (adapter.clickCount == 1)
				{
					// With colours on, a searched image link matches WEB_URL and skips the colour
					// step: the count is pushed to 2 and the link becomes the choice at once.
					if (Patterns.WEB_URL.matcher(adapter.items.get(position).toLowerCase()).matches())
					{
	    				adapter.clickCount++;
						adapter.selectedPosition = position;
						System.out.println("IMAGEN SELECCIONADA " + adapter.items.get(adapter.selectedPosition));
					}
				}
				if (adapter.clickCount == 1)
				{
				    // A count still at 1 means an icon from the set was picked. The same adapter
				    // is reattached so the grid reloads, and the stored position stays the icon
				    // while the next click's position indexes adapter.colors.
				    gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(itemClickListener);
					adapter.selectedPosition = position;
				}
				else
				{
					// callerName comes from the "nombre" argument. Either the host activity is
					// cast to AppConfig or the list fragment is looked up by R.id.item_list, and
					// each receives the icon string and a colour before the dialog closes.
					if(callerName.equals("FormActivity"))
					{
						AppConfig fActivity = (AppConfig) getActivity();
						if (colorMode != 0)
						{
							fActivity.onIconSelected(adapter.items.get(adapter.selectedPosition), adapter.colors[position]);
						}
						else
						{
							fActivity.onIconSelected(adapter.items.get(adapter.selectedPosition),Color.GRAY);
						}
						dismiss();
					}
					if(callerName.equals("ItemListFragment"))
					{
						ItemListFragment fragment = (ItemListFragment)getFragmentManager().findFragmentById(R.id.item_list);
						if (fragment != null)
						 // Check if fragment exists yet
						 {
							fragment.setSelectedIcon(adapter.items.get(adapter.selectedPosition),adapter.colors[position]);
						 }
						dismiss();
					}
				}//if
			}// onClick
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		context = getActivity();
		Bundle args = getArguments();
		callerName = args.getString("nombre");
		xorKey = args.getString("xor");
		// The argument keys must match what the caller puts in the bundle; missing icon-set and
		// colour ints fall back to 1.
		iconStyle = args.getInt("set_iconos",1);
		colorMode = args.getInt("set_colores",1);
		selectedIcon = args.getString("set_icono_selec");
		initialIconStyle = iconStyle;

		//obtiene la url y la descripción de la tarjeta si existen
		String searchText = null;
		if (AppSettings.iconSearchUrl != null)
		{
			searchText = AppSettings.iconSearchUrl;
		}
		// The description is assigned second, so when both are set it replaces the URL as the
		// search text.
		if (AppSettings.iconSearchDescription != null)
		{
			searchText = AppSettings.iconSearchDescription;
		}

		// A URL alone triggers a search only when colours are on, while a description always does;
		// either way the network must be up and searching not blocked.
		if (((AppSettings.iconSearchUrl != null) && (colorMode != 0))
		|| (AppSettings.iconSearchDescription != null))
		{
			boolean canSearch = NetworkUtils.isNetworkAvailable(context);

			if (canSearch)
			{
			    MyApplication.getInstance();
			    canSearch = !MyApplication.isSearchBlocked(context);
				if (canSearch)
				{
		  	        // The task starts before gridView is assigned below, but onPostExecute runs on
		  	        // the main thread after this method returns, so gridView exists by the time
		  	        // results arrive.
		  	        new ImageSearchTask().execute(searchText);
				}
			}
		}


		View view = this.getActivity().getLayoutInflater().inflate(R.layout.never_show, null);
		gridView = (GridView) view.findViewById(R.id.photogridview);

		// The grid first shows the built-in set for iconStyle, with no searched items.
		adapter = new ImageAdapter(getActivity(), iconStyle, colorMode, xorKey, selectedIcon, null);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);

		dialogBuilder = new AlertDialog.Builder(getActivity());

		// Icon set 2 gets no "more icons" button
		if (iconStyle != 2)
		{
	    // The neutral button's listener set here is replaced in onStart.
	    dialogBuilder.setView(view).setTitle(R.string.select_symbol_command).
		setNegativeButton(R.string.cancel_button,
							  new DialogInterface.OnClickListener()
									  {
										  public void onClick(DialogInterface dialog, int id)
											  {
											dismissPicker();
										  }
									  }
				) .setNeutralButton(R.string.more_icons_button,
					new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int id)
							{
								dismissPicker();
							}
						}
				);
		}
		else
		{
			dialogBuilder.setView(view).setTitle(R.string.select_symbol_command).
			setNegativeButton(R.string.cancel_button,
						  new DialogInterface.OnClickListener()
								  {
									  public void onClick(DialogInterface dialog, int id)
										  {
										dismissPicker();
									  }
								  }
			);
		}
		// Create the AlertDialog object and return it
		return dialogBuilder.create();
	}

		@Override
	    public void onStart()
		{
	        super.onStart();
	        AlertDialog d = (AlertDialog)getDialog();
	        if (d != null)
				{
	            // Setting the button's own view listener after the dialog is shown stops
	            // AlertDialog from closing on that click, so the neutral button can toggle
	            // repeatedly.
	            d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
	            new View.OnClickListener()
					{

	                @Override
					public void onClick(View v)
					{
	                    Boolean wantToCloseDialog = false;
	                    if (wantToCloseDialog)
						{
	                         dismiss();
	                    }
	                    //if false, dialog will fail to dismiss.
	                      showingAllIcons = !showingAllIcons;

	                      // True shows the full set as style 1; false returns to the initial
	                      // style, restoring the searched links when a search has already
	                      // finished.
	                      if (showingAllIcons)
	                      {
	                    	  adapter = new ImageAdapter(context, 1,
											  colorMode, xorKey, selectedIcon, null);
	                      }
	                      else
	                      {
	                    	  if (searchResults == null)
	                    	  {
	                    		  adapter = new ImageAdapter(context, initialIconStyle,
													  colorMode, xorKey, selectedIcon, null);
	                    	  }
	                    	  else
	                    	  {
		                    	  adapter = new ImageAdapter(context, initialIconStyle,
													  colorMode, xorKey, selectedIcon, searchResults.toArray(
													  new String[searchResults.size()]));
	                    	  }

	                      }

	                      gridView.setAdapter(adapter);
	                      gridView.setOnItemClickListener(itemClickListener);
						}
	            }
	        );
	        }
    	}

	// No action; the dialog closes on its own.
	private void dismissPicker()
	{
	}

	/**
	 * doInBackground runs the search off the main thread, and onPostExecute hands the links to the
	 * grid on the main thread.
	 */
	private class ImageSearchTask extends AsyncTask<String, Void, List<String>>
	{
		@Override
		protected List<String> doInBackground(String... params)
			{
			    return this.searchImages(params);
			}
		@Override
		protected void onPostExecute(List<String> result)
		{
	        // at this point, we have our list of image urls, so we add them to
	        // the adapter
	        this.showImages(result);
	    }

	  protected List<String> searchImages(String... strings)
		{
		JSONObject json = null;
		List<String> uriStrings = null;
		int idx = 0;

		String searchKeyword = null;
		String domainExtension = null;
		String extensionSuffix;

		if (strings.length == 1)
		{
			String posibleURL = strings[0];

			if (Patterns.WEB_URL.matcher(posibleURL.toLowerCase()).matches())
			{
				try
					{
					    if (!posibleURL.startsWith("https://") && !posibleURL.startsWith("http://"))
						{
					        posibleURL = "http://" + posibleURL;
					    }
					    URL url = new URL(posibleURL);
					    String authority = url.getAuthority();
					    String[] hostParts = authority.split("\\.");
					    int length = (hostParts != null) ? hostParts.length : 0;
					    if (length > 1)
						{
					    	searchKeyword = hostParts[length - 2];
					    	domainExtension = hostParts[length - 1];
						}
					} catch (MalformedURLException e)
					{
						e.printStackTrace();
					}

			}
		}
		// A description overrides any keyword from the URL, drops the "(Sample)" marker and
		// searches without a domain suffix.
		if (AppSettings.iconSearchDescription != null)
		{
			searchKeyword = AppSettings.iconSearchDescription;
			searchKeyword = searchKeyword.replace("(Sample)", "");
			extensionSuffix = "";
		}
		else
		{
			extensionSuffix = "." + domainExtension;
		}

		// No request is made without a keyword, so json stays null and the result list may come
		// back empty.
		if (searchKeyword != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			URL url;
			try
				{
				// For the URL example above, the query becomes "example.com logo", asking for
				// resultCount small images as JSON.
				url = new URL(searchUrl + "&q=" + URLEncoder.encode(searchKeyword + extensionSuffix, "UTF-8") + "%20logo" +
								  "&searchType=image&alt=json&safe=high&num=" +
								  resultCount + "&imgsz=" + imageSize);
				URLConnection connection = url.openConnection();
				String line;
				StringBuilder builder  = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(
											new InputStreamReader(connection.getInputStream())))
				{
					while((line = reader.readLine()) != null)
					{
					    builder.append(line);
					}
				}

				json = new JSONObject(builder.toString());

			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		uriStrings = new ArrayList<String>();

		// After any IO or JSON failure json is null; if "items" is missing, only links read before
		// the error are kept.
		if (json != null)
		{
			try
				{
			    JSONArray array = json.getJSONArray("items");
				for (idx = 0; idx < array.length(); idx++)
				{
					uriStrings.add(array.getJSONObject(idx).getString("link"));

				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if(AppSettings.iconSearchDescription == null && searchKeyword != null)
			{
			uriStrings.add("http://" + "www." + searchKeyword +"." + domainExtension + "/favicon.ico");
			}

		return uriStrings;
	}

	  protected void showImages(List<String> result)
		{
	        if (result != null)
	        {
	        	searchResults = result;
	        	// Style 3 shows the result links, and searchResults keeps them so the neutral
	        	// toggle can restore them.
	        	adapter = new ImageAdapter(context, 3, colorMode, xorKey,
							selectedIcon, result.toArray(new String[result.size()]));

	            gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(itemClickListener);
	    	}
		}
	}
}
