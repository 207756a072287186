/*
 * Shows the cards of the current folder as a single-section list and runs a contextual action bar
 * for acting on several cards at once. reloadList sets the current folder, reuses or rebuilds the
 * shared CompositeAdapter and calls loadItems, which fetches cards from CardRepository, filters
 * them by decrypted description, sorts them by the "order_list_by" preference and fills parallel
 * arrays of icons, colours, folders and favourites. A long press starts an ActionMode whose
 * callback allocates checkedItems. Row clicks then toggle entries and checkedCount, and each batch
 * operation walks checkedItems against items by index before calling reloadList. Most state is
 * static, so every instance shares it and it outlives the fragment. Destructive actions pass
 * through showConfirmDialog, which records pendingAction for its positive button.
 */
package com.lanlaro.lite.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.crouton.CroutonHelper;
import com.lanlaro.lite.orm.Carpeta;
import com.lanlaro.lite.orm.Tarjeta;
import com.lanlaro.lite.sync.CloudManager;
import com.lanlaro.lite.dialogs.FolderPickerFragment;
import com.lanlaro.lite.dialogs.ImageSearchDialog;
import com.lanlaro.lite.dialogs.TemplateFormatter;
import com.lanlaro.lite.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ItemListFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
    /**
     * Cards currently shown, in row order; checkedItems and the item* arrays are indexed the same
     * way. loadItems replaces the list on every load.
     */
    public static List<Tarjeta> items;
    /**
     * Shared by every instance; reloadList builds a new one when it is null or when needsRebuild
     * is set.
     */
    public static CompositeAdapter adapter;

    // Actions confirmed through showConfirmDialog
    public static int ACTION_TRASH = 1;
    public static int ACTION_DELETE = 2;
    public static int ACTION_RESET = 3;
    /**
     * Written by showConfirmDialog and read only when its positive button is pressed; 0 matches
     * none of the actions.
     */
    public static int pendingAction = 0;

    /**
     * Request code for every editor launch from openEditor.
     */
    private  static int REQUEST_EDIT = 100;
    /**
     * Last clicked row; when reloadList attaches an adapter the list is not yet using, it scrolls
     * back to this row unless the value is -1.
     */
    public static int selectedPosition  = -1;
    
    /**
     * Parallel arrays filled by loadItems after sorting, so index i describes items.get(i). An
     * empty load leaves the previous arrays in place.
     */
    public static String[] itemIcons  = null;
    public static String[] itemColors = null;
    public static String[] itemFolders = null;
    public static Boolean[] itemFavorites =null;
    /**
     * True from onCreateActionMode until onDestroyActionMode; while set, a row click toggles its
     * check instead of opening the card.
     */
    public static boolean inActionMode = false;
    /**
     * One flag per entry of items, allocated when the action mode starts or by selectAll.
     * Finishing the mode does not clear it, so a confirm dialog opened from the mode still sees
     * the selection.
     */
    public static boolean[] checkedItems = null;
    /**
     * Running count kept by onListItemClick and selectAll; it drives the title and whether the
     * edit item (menu id 0) is visible.
     */
    public static int checkedCount = 0;

	private static String actionTitle = null;
	/**
	 * Set true at the start of every loadItems and back to false only when at least one card was
	 * loaded, so after an empty load the next reloadList creates a fresh adapter.
	 */
	private static Boolean needsRebuild = false;
	
	/**
	 * Mode started by the long-press listener. After a recreation it is null, which onCreate uses
	 * to reset inActionMode.
	 */
	ActionMode actionMode;
	
    /**
     * Scroll state read in onViewCreated; onResume applies it once and then sets it back to null.
     */
    private Parcelable listState = null;
    private SharedPreferences prefs = null;
    /**
     * Row that was long-pressed; it is set before startActionMode because onCreateActionMode reads
     * it to pre-check that row.
     */
    private int longPressPosition = -1;
    
	/**
	 * The host activity must implement this; onAttach throws otherwise, and row clicks outside
	 * action mode forward the card key through it.
	 */
	public interface ItemCallbacks {
		 void onItemChosen(String id);
	}
    
    /**
     * Stands in before the activity is attached and again after onDetach(), so clicks never reach a
     * detached host.
     */
    private static ItemCallbacks NO_OP_CALLBACKS = new ItemCallbacks() {
        @Override
        public void onItemChosen(String id) {        	
        }
    };
    private ItemCallbacks callbacks = NO_OP_CALLBACKS;
    private int activatedPosition = -1;
    
    /**
     * Duplicates every checked card by key. The reload runs after the loop because it replaces
     * items, and the loop's indexes only match the list from which the selection was made.
     */
    private void duplicateSelected() {
	    for (int i = 0; i <= checkedItems.length - 1; i++) {
	    	if (checkedItems[i]) {
	    		CardRepository.duplicateCard(items.get(i).getKey());
	    	}
	    }
	    reloadList(CardRepository.currentFolderId, null);
	}
    
    /**
     * A card whose flag is "0" becomes a favourite, and any other value clears it; for example, a
     * card with "1" is saved with false.
     */
    private void toggleFavoriteSelected() {
	    for (int i = 0; i <= checkedItems.length - 1; i++) {
	    	if (checkedItems[i]) {
	    		Tarjeta tarjeta = items.get(i);
	    		Boolean favInput = false;
	    		if (tarjeta.getFavorito().equals("0")) favInput = true;
	    		CardRepository.setCardFavorite(tarjeta.getKey(), favInput);
	    	}
	    }
	    reloadList(CardRepository.currentFolderId, null);
	}
    
	/**
	 * Lowest checked index. With nothing checked it returns 0, so the caller acts on the first
	 * row.
	 */
	private int firstSelectedIndex() {
	    for (int i = 0; i <= checkedItems.length - 1; i++) {
	    	if (checkedItems[i]) return i;
	    }
	    return 0;
	}

	/**
	 * Walks items, keeping the last card seen, and stops once the counter passes position. For
	 * position 2 it keeps cards 0, 1 and 2, breaks at i = 3 and returns the key of items.get(2). A
	 * position past the end yields the last card's key.
	 */
	private String getItemIdAt(int position) {
        Tarjeta tarjeta = null;
		if (items.size() >= 0) {
            int i=0;
            for (Tarjeta item : items) {
                if (i>position) break;
                tarjeta = item;
				i++;
			}            
		}
		return tarjeta.getKey();
	}
	
    /**
     * -1 unchecks the previously activated row. The stored value is what onSaveInstanceState saves as
     * "activated_position".
     */
    private void setActivatedPosition(int position) {
        if (position == -1) {
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }
    
    /**
     * Checks every row with a fresh array and sets checkedCount to its length. The title is pushed
     * to the mode only when menu_option is 1. With three cards the count is 3, the title is "3 "
     * plus the item_selected string, and the edit item is hidden because it is shown only for
     * exactly one card. When items is empty, nothing changes and 0 is returned.
     */
    public int selectAll(int menu_option) {
    	if(items.size()>0){
    		checkedItems = new boolean[items.size()];
	        for (int i = 0; i <= checkedItems.length - 1; i++) {
	            checkedItems[i] = true;
	        }
	        adapter.notifyDataSetChanged();
	        checkedCount = checkedItems.length;
	        actionTitle = checkedCount + " "+ AppUtils.getStringByName(getActivity(),"item_selected","string");
	        if (actionMode != null) {
	        	if (menu_option==1)  actionMode.setTitle(actionTitle);
	            MenuItem m = actionMode.getMenu().findItem(0);
	            if (checkedCount==1){ 
	            	if (m != null) m.setVisible(true);
	            } else {
	            	if (m != null) m.setVisible(false);
	            }
	        }
	    }
    	return items.size();
    }
	
    /**
     * Builds the action menu and maps its ids to the batch operations below.
     */
    private final class ActionCallback implements ActionMode.Callback {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	
        	// In folder "TP", which loadItems labels with the trash_folder string, the menu has
        	// only delete, labels, select all and restore (id 7). Elsewhere it has edit,
        	// favourite, duplicate, delete, symbol, labels and select all. The ids match the cases
        	// in onActionItemClicked.
        	if (CardRepository.currentFolderId.contentEquals("TP")==false)
        		menu.add(Menu.NONE, 0, Menu.NONE, R.string.edit_command).setIcon(R.drawable.editar).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (CardRepository.currentFolderId.contentEquals("TP")==false)
            	menu.add(Menu.NONE, 6, Menu.NONE, R.string.add_favorite_field).setIcon(R.drawable.favo_2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (CardRepository.currentFolderId.contentEquals("TP")==false)
            	menu.add(Menu.NONE, 1, Menu.NONE, R.string.duplicate_command).setIcon(R.drawable.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.delete_command).setIcon(R.drawable.borrar).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (CardRepository.currentFolderId.contentEquals("TP")==false)
            	menu.add(Menu.NONE, 3, Menu.NONE, R.string.select_symbol_command).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            menu.add(Menu.NONE, 4, Menu.NONE, R.string.set_labels_command).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            menu.add(Menu.NONE, 5, Menu.NONE, R.string.select_all).setIcon(R.drawable.select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (CardRepository.currentFolderId.contentEquals("TP"))
            	menu.add(Menu.NONE, 7, Menu.NONE, R.string.restore_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            // The new array starts all false, and only the long-pressed row is set. The listener
            // sets checkedCount to 1 after this returns, matching that single check.
            inActionMode = true;
            checkedItems = new boolean[items.size()];
            checkedItems[longPressPosition] = !checkedItems[longPressPosition];
            adapter.notifyDataSetChanged();
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here; visibility
            // changes are made directly on the menu elsewhere.
            return false;
        }

        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case 0:
                // Edits the first checked card, which is the only one when the edit item is
                // visible.
                openEditor(1, firstSelectedIndex(), null);
                mode.finish(); // Action picked, so close the CAB
                break;
            case 1:
                // Duplication runs only when AppUtils.checkCardLimit returns false for the number
                // of checked cards. The mode closes either way.
                if (AppUtils.checkCardLimit(getActivity(), checkedCount)==false){	
                	duplicateSelected();
                	CroutonHelper.show(AppUtils.getStringByName(getActivity(),"crouton_dup_ok","string"), CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT, true, getActivity(),getActivity());
                }
                mode.finish(); // Action picked, so close the CAB
                break;
            case 2:
            	// In "TP" the confirmation is for a permanent delete (ACTION_DELETE). Elsewhere it
            	// is ACTION_TRASH, which moves the cards into "TP". The mode closes while the
            	// dialog is still open, and the dialog acts later on the checkedItems that remain.
            	if (CardRepository.currentFolderId.equals("TP")){
            		String message = AppUtils.getStringByName(getActivity(),"delete_selected_cards_permanently_query","string");
                	showConfirmDialog(getActivity(),R.string.erase_data_title, R.drawable.alert, message, R.string.ok_button, R.string.cancel_button, ACTION_DELETE);
            	}
            	else{
            		String message = AppUtils.getStringByName(getActivity(),"delete_selected_cards_query","string") + " ("+checkedCount+")";
            		showConfirmDialog(getActivity(),R.string.erase_data_title, R.drawable.alert, message, R.string.ok_button, R.string.cancel_button, ACTION_TRASH);
            	}
                adapter.notifyDataSetChanged();
                mode.finish(); // Action picked, so close the CAB
                break;
            case 3:
                // Opens the image picker with the arguments below; the current icon is preselected
                // only when a single card is checked.
                ImageSearchDialog imageSearchDialog = new ImageSearchDialog();
                Bundle args = new Bundle();
                args.putString("nombre", "ItemListFragment");
                args.putInt("set_iconos", 3);
                args.putInt("set_colores",1);
                if (checkedCount==1) {
                	args.putString("set_icono_selec",items.get(firstSelectedIndex()).getImagen());
                }
                imageSearchDialog.setArguments(args);
                imageSearchDialog.show(getActivity().getSupportFragmentManager(), "ItemListFragment");
                mode.finish(); // Action picked, so close the CAB
                break;
            case 4:
            	// The folder picker opens only when CardRepository.getFolders("T", 1) returns
            	// something. Otherwise a message is shown and the mode stays open so the user can
            	// pick another action.
            	List<Carpeta> folders = CardRepository.getFolders("T",1); 
                if (folders.size()>0){	//There are some folders
	                FolderPickerFragment folderPickerFragment = new FolderPickerFragment();
	                Bundle args2 = new Bundle();
	                args2.putString("nombre", "ItemListFragment");
	                if (checkedCount==1) {
	                	args2.putString("cod_carpeta",items.get(firstSelectedIndex()).getCodCarpeta());
	                }
	                folderPickerFragment.setArguments(args2);
	                folderPickerFragment.show(getActivity().getSupportFragmentManager(), "ItemListFragment");
                 	mode.finish(); // Action picked, so close the CAB
                 }
                 else{
                 	CroutonHelper.show(AppUtils.getStringByName(getActivity(),"no_folders_found","string"), CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT, true, getActivity(),getActivity());                	
                 }                
                 break;
            case 5:
            	// Select all is the only action that keeps the mode open, so the user can act on
            	// the full selection next.
            	selectAll(1);
           		break;
            case 6:
            	toggleFavoriteSelected();
            	mode.finish(); // Action picked, so close the CAB
            	break;
            case 7: //Restore
            		// Restore moves the checked cards into folder "TS", which loadItems labels
            		// with the no_folder string.
            		setSelectedFolder(("TS"));
            		CroutonHelper.show(AppUtils.getStringByName(getActivity(),"crouton_rest_item_ok","string"), CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT, true, getActivity(),getActivity());
            		mode.finish();
            	   break;
            default:
            break;
            }
            // Returning true marks every menu click as handled, including unknown ids.
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Only the flag is cleared; checkedItems and checkedCount are kept. The redraw lets
            // rows drop their checked look.
            inActionMode = false;
            adapter.notifyDataSetChanged();
        }
    }
    
    
	/**
	 * Returns false at once without waiting for the user. The work happens in the positive
	 * listener, which reads the static pendingAction when clicked rather than the action argument.
	 */
	public Boolean showConfirmDialog(final Context context, int title, int icon, String message, int mensajeOk, int mensajeCancel, int action) {
        // Use the Builder class for convenient dialog construction
		pendingAction= action;
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(title);
	    builder.setIcon(icon);
	    builder.setMessage(message);        	    
	    builder.setPositiveButton(mensajeOk, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) { 
	                // Trash moves the checked cards into "TP". Delete archives them. Reset first
	                // checks every row with selectAll(1) and then archives, so it acts on the
	                // whole list whatever was selected.
	                if (pendingAction == ACTION_TRASH) {
	                	moveSelectedToFolder("TP");
                		CroutonHelper.show(AppUtils.getStringByName(getActivity(),"crouton_del_ok","string"), CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT, true, getActivity(),getActivity());
	                }
	                if (pendingAction == ACTION_DELETE) {
	                	archiveSelected();
                		CroutonHelper.show(AppUtils.getStringByName(getActivity(),"crouton_del4e_ok","string"), CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT, true, getActivity(),getActivity());	                        		
	                }
	                if (pendingAction == ACTION_RESET) {
	                	selectAll(1);
	                	archiveSelected();	                	
	                }
	        	    dialog.cancel();
	               }
	           });
	    builder.setNegativeButton(mensajeCancel, new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int id) {
	    	      // User cancelled the dialog - do nothing
	            dialog.cancel();
	        }

	    });
	    builder.show();
	    return false;	    
	}
    
    /**
     * The "title" and "caption" keys must match the from-keys given to the SimpleAdapter in
     * loadItems.
     */
    public Map<String, ?> createRowMap(String title, String caption) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("title", title);
        map.put("caption", caption);
        return map;
    }
    
    /**
     * With tipo 0 it opens Formularios to create a card from template "T00". Any other tipo opens
     * the card at editedIndex with its decrypted data and attributes. An index at or past the end
     * of items opens nothing.
     */
    public void openEditor(int tipo, int editedIndex, String nombreObjeto) {
    	String datos ="";
    	Tarjeta tarjeta; 
		if (tipo==0) {
			Bundle bundle = new Bundle();
			bundle.putString("template", "T00");
			bundle.putString("tipo", "tarjeta");
	        Intent intentb = new Intent(getActivity(), Formularios.class);
	        intentb.putExtras(bundle);
	        startActivityForResult(intentb,REQUEST_EDIT);
	    } else {
	        if (editedIndex<items.size()) {
	        	tarjeta = items.get(editedIndex);
	        	// Data is stored encrypted with a per-card IV, so the editor gets the plain text.
	        	datos = CardFormatter.decryptField(tarjeta.getData(), tarjeta.getIv());
	        	Bundle bundle = new Bundle();
	        	bundle.putString("datos", datos);
	        	bundle.putString("template",tarjeta.getCodPlantilla());
	        	bundle.putString("_id",tarjeta.getKey());
	        	bundle.putString("_favorito",tarjeta.getFavorito());
	        	bundle.putString("_carpeta",tarjeta.getCodCarpeta());
	        	bundle.putString("_icono",tarjeta.getImagen());
	        	bundle.putString("_color",tarjeta.getColor());
		        bundle.putString("tipo", "tarjeta");
		        Intent intentb = new Intent(getActivity(), Formularios.class);
		        intentb.putExtras(bundle);            
		        startActivityForResult(intentb,REQUEST_EDIT);
	        }
		}
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing fast here means callbacks never holds a host of the wrong type.
        if (!(activity instanceof ItemCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (ItemCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inActionMode is static and can survive from an earlier instance whose mode is gone.
        // Resetting it here stops clicks from toggling checkedItems with no mode on screen.
        if (inActionMode) {
        	if (actionMode == null) {
        		inActionMode = false;
        	}
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Read here and applied once in onResume().
        if (savedInstanceState !=null) listState = savedInstanceState.getParcelable("listState") ;
        // Long presses are handled by this listener, installed directly on the ListView. The
        // position is stored before startActionMode because onCreateActionMode reads it to
        // pre-check the row.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
              public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                  longPressPosition = position;
                  actionMode = getActivity().startActionMode(new ActionCallback());
                  adapter.notifyDataSetChanged();
                  checkedCount = 1;
                  actionTitle = checkedCount + " " + AppUtils.getStringByName(getActivity(), "item_selected", "string");
                  actionMode.setTitle(actionTitle);
                  return true;
              }
        }); 

        // Added to the list's parent so that setEmptyView can show it in place of the list when
        // the adapter has no rows.
        TextView emptyView = new TextView(getActivity());
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setText(R.string.emptyView_text);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup)getListView().getParent()).addView(emptyView);
        getListView().setEmptyView(emptyView);
        getListView().setBackgroundColor(Color.WHITE);
        // Restores the activated row saved by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // In action mode a click toggles the row and adjusts checkedCount. For example, with two
        // rows checked, unchecking one leaves 1, so the edit item becomes visible again. Outside
        // "TP" the edit item is looked up, because in "TP" no item 0 was added to the menu.
        if(inActionMode){
            checkedItems[position] = !checkedItems[position];
            if (checkedItems[position] ) checkedCount++; else checkedCount--;
            if (actionMode != null) {
            	actionTitle = checkedCount + " "+ AppUtils.getStringByName(getActivity(),"item_selected","string");
            	actionMode.setTitle(actionTitle);
            	if (CardRepository.currentFolderId.contentEquals("TP")==false){
	            	if (checkedCount==1){ 
	            		actionMode.getMenu().findItem(0).setVisible(true);
	            	} else {
	            		actionMode.getMenu().findItem(0).setVisible(false);
            		}
            	}
            }
            // Unchecking the last row ends the mode.
            if (checkedCount<= 0 ) actionMode.finish();
            selectedPosition = position;
            adapter.notifyDataSetChanged();
        } else {
            // Outside action mode the card's key goes to the host through callbacks.
            selectedPosition = position;
            callbacks.onItemChosen(getItemIdAt(position));
        }
    }
    
    /**
     * Reassigns each checked card to newFolder, then reloads the current folder. Cards no longer
     * in the current folder's list drop out of the view.
     */
    public void moveSelectedToFolder(String newFolder) {
	    for (int i = 0; i <= checkedItems.length - 1; i++) {
	    	if (checkedItems[i]) {
	    		Tarjeta tarjeta = items.get(i);
	    		CardRepository.setCardFolder(tarjeta.getKey(), newFolder);
	    	}
	    }
	    reloadList(CardRepository.currentFolderId, null);
    }
    
    /**
     * Writes the icon and the colour as a decimal string (7 becomes "7") into every checked card.
     */
    public void setSelectedIcon(String icon, int color) {
	    for (int i = 0; i <= checkedItems.length - 1; i++) {
	    	if (checkedItems[i]) {
	    		Tarjeta tarjeta = items.get(i);
	    		CardRepository.updateCardFields(tarjeta.getKey(), icon, Integer.toString(color));
	    	}
	    }	    	
	    // Reloads the current folder so the new icons and colours are read back from the
	    // repository.
	    reloadList(CardRepository.currentFolderId, null);
    }    
    public void setMultiChoice(boolean enabled) {
        // true selects CHOICE_MODE_SINGLE and false selects CHOICE_MODE_NONE.
        getListView().setChoiceMode(enabled ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }
        
    public void archiveSelected() {
        // When CloudManager is not authenticated, the checked cards are deleted through
        // deleteSelected. When it is authenticated, they are moved into folder "BC".
        CloudManager cloudManager = CloudManager.getInstance(getActivity());
    	//If user is not in the cloud (logged) we delete it
    	if (cloudManager.isAuthenticated()==false)
    		deleteSelected();
    	else
    		moveSelectedToFolder("BC");
    }
    
    
    /**
     * Same per-card update as moveSelectedToFolder; the restore action uses this one with "TS".
     */
    public void setSelectedFolder(String newFolder) {
	    for (int i = 0; i <= checkedItems.length - 1; i++) {
	    	if (checkedItems[i]) {
	    		Tarjeta tarjeta = items.get(i);
	    		CardRepository.setCardFolder(tarjeta.getKey(), newFolder);
	    	}
	    }	    	
	    reloadList(CardRepository.currentFolderId, null);
    }    
    
    /**
     * Does nothing unless CardRepository.startupState is 0. A non-null folderId becomes the
     * current folder. A null one keeps the current folder while loadItems shows "TT".
     */
    public void reloadList(String folderId, String strSearch){
    	if (CardRepository.startupState==0){
    		if (folderId !=null) CardRepository.currentFolderId=folderId;
    		
    		// A new adapter is built when there is none or when the last load found no cards.
    		if ((adapter == null) || (needsRebuild)){
    			adapter = new CompositeAdapter(getActivity());
    		}
	
    		// When the list already shows this adapter, its sections and headers are cleared and
    		// refilled in place.
    		if (getListView().getAdapter() == adapter) {
	        	//Refresh (adapter exists)
    			adapter.sections.clear();
	            adapter.headerAdapter.clear();
	            loadItems(folderId, strSearch);
	            getListView().getAdapter().getCount();
        	} else {
	        	// if (adapter==null) initialize it
	        	if (adapter==null){
	        		adapter = new CompositeAdapter(getActivity());
	        		loadItems(folderId, strSearch);    
	                setListAdapter(adapter);
	        	} else {
	        		// An adapter the list is not using yet is filled first, then attached, and the
	        		// last clicked row is scrolled back into view.
	        		loadItems(folderId, strSearch);
	        		setListAdapter(adapter);
	        		if (selectedPosition!= -1){
	        			getListView().setSelection(selectedPosition);
	        		}
	        	}
        	}

    		adapter.notifyDataSetChanged();
    		// On a phone the activity refreshes its folder list; on a tablet the TableListFragment
    		// in R.id.item_list_folder does so.
    		if (AppUtils.isTablet(getActivity())==false){
    			((ItemListActivity)getActivity()).reloadFolders();
    		} else {
        		TableListFragment folderListFragment = ((TableListFragment)getFragmentManager().findFragmentById(R.id.item_list_folder));
        		folderListFragment.refreshList();     		    			
    		}
    		// The activity title follows the folder that is now current.
    		getActivity().setTitle(CardRepository.getInstance().getFolderName(getActivity()));
    	}
    }    
    
    /**
     * Removes every checked card from the repository for good, then reloads.
     */
    public void deleteSelected()    { 
    	for (int i = 0; i <= checkedItems.length - 1; i++) {
	    	if (checkedItems[i]) {
	    		Tarjeta tarjeta = items.get(i);
	    		CardRepository.deleteCard(tarjeta.getKey());
	    	}
    	}
    	reloadList(CardRepository.currentFolderId, null);
    }

	void loadItems(String folderId, String strSearch) {
        if (folderId == null) {
        	// With no folder given, "TT" is loaded; loadItems labels it with the all_cards_folder
        	// string.
        	folderId = "TT";
        }

		// The old list is emptied before it is replaced, so any other holder of that list object
		// sees it empty.
		if (items != null) {
			items.clear(); 
		}
		items = CardRepository.getCardsInFolder(folderId);

		// Matching is a case-insensitive substring test on the decrypted description; for example,
		// "Bank" matches "my bank card".
		if (strSearch != null && (!strSearch.isEmpty()) && (items.size()>=0)){
			List<Tarjeta> matches = new ArrayList<>();
			for (Tarjeta item : items) {
    			String description = CardFormatter.decryptField(item.getDescripcion(),item.getIv());
    			if (description.toLowerCase().contains(strSearch.toLowerCase())) {
    				matches.add(item); 
				}
            } 
			items.clear();
			items = matches;
		}
        
        needsRebuild =true;
        // With no cards, no section is added, so after reloadList has cleared the sections the
        // empty view shows.
        if (items.size()> 0) {
        	needsRebuild=false;
            List<Map<String, ?>> data = new LinkedList<>();
            itemIcons = new String[items.size()];
            itemColors =new String[items.size()];
            itemFavorites = new Boolean[items.size()];
            itemFolders = new String[items.size()];            
            prefs= PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The default is "description". "date" keeps the repository's order, "description"
            // compares decrypted descriptions ignoring case, and any other value compares template
            // titles.
            final String sortOrder = prefs.getString("order_list_by","description");  //By selection
            
            if (sortOrder.equals("date")==false){
	            //Order alphabetically	
	            Collections.sort(items, new Comparator<Tarjeta>() {
	            	@Override
					public int compare(Tarjeta item1, Tarjeta item2) {
	            		if (sortOrder.equals("description"))
	            			return CardFormatter.decryptField(item1.getDescripcion(),item1.getIv()).compareToIgnoreCase(CardFormatter.decryptField(item2.getDescripcion(),item2.getIv()));
	            		else
	            			return TemplateFormatter.getTemplateTitle(getActivity(), item1.getCodPlantilla()).compareToIgnoreCase(TemplateFormatter.getTemplateTitle(getActivity(), item2.getCodPlantilla()));
	                }
	            });
            }    
            // Rows and arrays are filled after sorting, so row i, items.get(i) and itemIcons[i]
            // all describe the same card.
            Tarjeta[] cardsArray = items.toArray(new Tarjeta[items.size()]);
            for(int i = 0; i < cardsArray.length; i++) {
            	Tarjeta item = cardsArray[i];

        		data.add(createRowMap(CardFormatter.decryptField(item.getDescripcion(),item.getIv()), TemplateFormatter.getTemplateTitle(getActivity(), item.getCodPlantilla())));
        		itemIcons[i] = item.getImagen();
        		itemColors[i] = item.getColor();
        		// Only the flag "1" counts as a favourite; any other value stores false.
        		if (item.getFavorito().equals("1")){
        			itemFavorites[i] = true;
        		} else {
        			itemFavorites[i] = false;
        		}            	
            }            
	        SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), data, R.layout.list_complex,
	                new String[] { "title", "caption" }, new int[] { R.id.list_complex_title, R.id.list_complex_caption }); 

			// The header is the decrypted folder description, replaced by a string resource for
			// "TT", "TS", "TF" and "TP".
			Carpeta carpeta = CardRepository.getFolder(CardRepository.currentFolderId);            
            String descripcion = CardFormatter.decryptField(carpeta.getDescripcion(),carpeta.getIv());
            if (CardRepository.currentFolderId.equals("TT"))
            	descripcion = AppUtils.getStringByName(getActivity(), "all_cards_folder", "string");
            if (CardRepository.currentFolderId.equals("TS"))
            	descripcion = AppUtils.getStringByName(getActivity(), "no_folder", "string");
            if (CardRepository.currentFolderId.equals("TF"))
            	descripcion = AppUtils.getStringByName(getActivity(), "favorites_folder", "string");
            if (CardRepository.currentFolderId.equals("TP"))
            	descripcion = AppUtils.getStringByName(getActivity(), "trash_folder", "string");
            // The whole list goes under one section headed by the folder name.
            adapter.addSection(descripcion, listAdapter); 
        }
    } 

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops clicks from reaching the detached activity.
        callbacks = NO_OP_CALLBACKS;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a row was activated; restored in onViewCreated.
        if (activatedPosition != -1) {
            outState.putInt("activated_position", activatedPosition);
        }
        // The scroll state is always saved, and onViewCreated reads it back into listState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
    }

    /**
     * Long presses are handled by the listener installed in onViewCreated.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
            long id) {
        // Returning false leaves this unused path without consuming the press.
        return false;
    } 
    
    @Override
    public void onResume() {
        super.onResume();
        // With saved scroll state, the existing static adapter is reattached and the position
        // restored without reloading. Otherwise the current folder is loaded again. Clearing
        // listState makes the next resume reload.
        if (listState != null) {
            setListAdapter(adapter);
            getListView().onRestoreInstanceState(listState);
            listState = null;
        } else {
        	reloadList(CardRepository.currentFolderId, null);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
