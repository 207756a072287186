/*
 * Runs the main screen: it hosts the card list fragment, a side drawer of folders on phones (or a
 * folder fragment on tablets) and the options menu that drives card and folder actions. onCreate
 * picks the layout, builds the drawer and registers the screen receiver and lifecycle callbacks.
 * onStart opens the database, rebuilds the folder rows and lists the current folder. onResume
 * registers the list receiver and reloads settings, and onPause unregisters it. Static fields
 * (optionsMenu, adapter, dialogMode, folderRecords) carry state between the menu, the confirm
 * dialog and the drawer click handler.
 */
package com.lanlaro.lite.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.crouton.CroutonHelper;
import com.lanlaro.lite.dialogs.FolderPickerFragment;
import com.lanlaro.lite.dialogs.TemplateFormatter;
import com.lanlaro.lite.images.ImageGridActivity;
import com.lanlaro.lite.orm.Carpeta;
import com.lanlaro.lite.sync.CloudManager;
import com.lanlaro.lite.sync.PrefsHelper;
import com.lanlaro.lite.sync.SyncManager;
import com.lanlaro.lite.util.AppUtils;
import com.lanlaro.lite.util.NetworkUtils;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Actividad principal: muestra el listado de tarjetas, el menú lateral de carpetas
 * y el menú de opciones para gestionar tarjetas y carpetas.
 */
public class ItemListActivity extends BaseFragmentActivity 
	implements ItemListFragment.ItemCallbacks {
	
	/**
	 * Set to the activity in onCreate and handed out by getInstance, so it points at the most
	 * recently created instance.
	 */
	private static ItemListActivity instance;
	/**
	 * Assigned in onCreateOptionsMenu; the drawer click handler toggles item 9 through it, so it
	 * needs the menu to have been created first.
	 */
	public static Menu optionsMenu;
	/**
	 * Replaced by a new ItemAdapter each time reloadFolders runs on a phone.
	 */
	public static ItemAdapter adapter;
	/**
	 * Used for every startActivityForResult call here; onActivityResult branches on the result
	 * code only, not on this request code.
	 */
	private static int REQUEST_FORM=100;
	/**
	 * MODE_NONE, MODE_SAVE, MODE_EMPTY_TRASH and MODE_SYNC_SETUP are stored in dialogMode, which
	 * the confirm dialog's positive button reads.
	 */
	public static int MODE_NONE =1;
	public static int MODE_SAVE =2;
	public static int MODE_EMPTY_TRASH =3;
	public static int MODE_SYNC_SETUP = 4;
	/**
	 * Static and overwritten by each showConfirmDialog call, so the positive button acts on the
	 * mode of the dialog shown last.
	 */
	public static int dialogMode=0;
	
	
    /**
     * Modo de dos paneles: existe el contenedor de detalle en el layout
     */
    private boolean twoPane,homeUpEnabled=true;
    private static CardRepository dataHelper = null;
    private static AppSettings appState = null;

 /**
  * Folder records in drawer order: the TT, TS, TF and TP lists first, then user folders. Index i
  * matches drawer row i, which is how a click position is turned back into a folder key.
  */
 private static List<Carpeta> folderRecords=null;
 private SharedPreferences prefs = null;
 private Handler handler;
 private Runnable homeIndicatorToggle;
 /**
  * Index of the highlighted drawer row, -1 when none; kept across recreation through
  * onSaveInstanceState.
  */
 int activePosition = -1;
 private MenuDrawer drawer;
 /**
  * Backing list of FolderRow objects for the drawer adapter; only created on phones running
  * ICE_CREAM_SANDWICH or later.
  */
 private List<Object> rows;
 private ListView menuList;
 
 public static ItemListActivity getInstance(){
   	 
   	 return instance;
    }
  
 /**
  * Asks at most once while the user is not authenticated: the flag is cleared before the dialog
  * shows, so it is not asked again whether the user confirms or cancels. When already
  * authenticated the flag stays set and is checked again on every resume.
  */
 private void askCloudSyncSetup(){
 	boolean ask = PrefsHelper.getBoolean("preguntar_si_config_sync", true,this);
 	if(ask){
 		boolean logged = CloudManager.getInstance(this).isAuthenticated();
 		if(!logged){
 			PrefsHelper.putBoolean("preguntar_si_config_sync", false,this);
 			showConfirmDialog(this,R.string.cloud_sync_setup_msg,R.drawable.infor_alert,
 	    			AppUtils.getStringByName(this,"cloud_sync_question", "string"),R.string.ok_button,R.string.cancel_button,MODE_SYNC_SETUP);
 		 }
 	}
 }
 
 private void registerScreenReceiver(){
	 IntentFilter screenStateFilter = new IntentFilter();  
	 screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);  
	 screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);  

	 screenReceiver = new BroadcastReceiver() {  
	   
	  @Override   
	  public void onReceive(Context context, Intent intent) {    
	   if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {    
	     	 // Runs only when the session is unlocked, no outside screen is open and the screen-off
	     	 // lock is set. Clearing sessionUnlocked first means later SCREEN_OFF broadcasts do nothing
	     	 // until it is set again.
	     	 if(AppSettings.sessionUnlocked && !AppSettings.outsideScreenOpen & AppSettings.screenOffLock){
		     		AppSettings.sessionUnlocked=false;
				    // Same login launch as menu item 3: opens activity_login with "modo" 3 under
				    // REQUEST_FORM.
				    Intent i = new Intent(ItemListActivity.this, activity_login.class); 
				    Bundle bundle = new Bundle();
					bundle.putInt("modo", 3);
					i.putExtras(bundle);
			        startActivityForResult(i,REQUEST_FORM);
	     	 }
	   }
	  } 
	 }; 
	 // Registered on the application context rather than on this activity, until onDestroy.
	 getApplicationContext().registerReceiver(screenReceiver, screenStateFilter); 
 }
 
 /**
  * Reached only once write access to external storage is granted (menu item 10 or the permission
  * result). The database is backed up before the store page opens, and any exception from either
  * step is caught here.
  */
 private void openMarketPage(){

	 try {
	     AppUtils.backupDatabase(this);
	    	 Intent market = new Intent(Intent.ACTION_VIEW,
	     		     Uri.parse("market://details?id=com.lanlaro"));
	     		 market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     		 startActivity(market);
	    	 } catch (Exception e) {
	    	 e.getStackTrace();
	    	 }
}
 
 private void openImageGrid() {
	// Launch the ImageGrid activity
	 startActivity(new Intent(ItemListActivity.this, ImageGridActivity.class));
 }
 
 
 
 /**
  * Builds a dialog that can't be dismissed by back or outside touch, so one of the two buttons
  * must be pressed. Always returns false. The positive button acts only for MODE_SYNC_SETUP and
  * MODE_EMPTY_TRASH; MODE_NONE and MODE_SAVE do nothing.
  */
 public Boolean showConfirmDialog(final Context c,int title,int iconRes,
			String body,int confirmBtn,int cancelBtn,int mode) {
		
			   ItemListActivity.dialogMode=mode;
			
		       AlertDialog.Builder builder = new AlertDialog.Builder(c);
			   builder.setTitle(title);
			   builder.setIcon(iconRes);
			   builder.setCancelable(false);
			   builder.setMessage(body);
			   
			   builder.setPositiveButton(confirmBtn, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	if(ItemListActivity.dialogMode==ItemListActivity.MODE_SYNC_SETUP){
							   Intent cloudsync = new Intent(ItemListActivity.this, SyncSetupActivity.class);
							   startActivity(cloudsync);
				    	}
				    	if(ItemListActivity.dialogMode==ItemListActivity.MODE_NONE){
							   
				    	}
				    	if(ItemListActivity.dialogMode==ItemListActivity.MODE_SAVE){
							   
						}
				    	if(ItemListActivity.dialogMode==ItemListActivity.MODE_EMPTY_TRASH){
						 	   // Emptying the trash: selectAll(2) returns a count, and only when
						 	   // it is above zero are the selected cards archived and the "TP"
						 	   // list reloaded to show the result.
						 	   ItemListFragment listFragment = ((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list));
				    		   if(listFragment!=null){
						 		  int count=listFragment.selectAll(2);
				    			  if(count>0){
						 			listFragment.archiveSelected();
						 			listFragment.reloadList("TP",null);
						 		   	}
				    		   }
						}
						      // Both buttons close the dialog the same way.
						      dialog.cancel();
				    }
			   });
			   
			   builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 

					dialog.cancel();
					 }
			   });

			   builder.show();
			return false;
		}

 
	/**
	 * In two-pane mode the card id goes to a new ItemDetailFragment under "data_detail", replacing
	 * the detail container. Otherwise the fragment's static item list is handed to
	 * ItemDetailActivity and the id is sent to it in the intent.
	 */
	@Override
	public void onItemChosen(String id) {
		 
		if (twoPane) {
			
			    listFragment = ((ItemListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.item_list));
				
				Bundle data = new Bundle();
				data.putString("data_detail",id);
				ItemDetailFragment fragment = new ItemDetailFragment();
				fragment.setArguments(data);
				
				getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment)
						.commit();
	
			
		} else {
			
			 listFragment = ((ItemListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.item_list));
			 ItemDetailActivity.setCachedItems(ItemListFragment.items);
			 
			Intent detailIntent = new Intent(this, ItemDetailActivity.class);
			detailIntent.putExtra("data_detail", id);
			startActivity(detailIntent);
		}
	}


	/**
	 * template indexes TemplateFormatter.templates, so a value outside that array throws
	 * ArrayIndexOutOfBoundsException. "tipo" is "tarjeta" here and "carpeta" for the folder form
	 * in menu item 4.
	 */
	public void openFormTemplate(int template){
	    Bundle bundle = new Bundle();
		bundle.putString("template", TemplateFormatter.templates[template]);
		bundle.putString("tipo", "tarjeta");
		Intent i = new Intent(this,Formularios.class);
		i.putExtras(bundle);
        startActivityForResult(i, REQUEST_FORM);
	}
	
	/**
	 * Does nothing unless interstitialAd exists, interstitialShown is false and interstitialAd.isLoaded()
	 * returns true. interstitialShown is then set, so later resumes skip it.
	 */
	public void showInterstitialAd(){
		if(AppSettings.interstitialAd!=null){
			if(!AppSettings.interstitialShown && AppSettings.interstitialAd.isLoaded()){
		    	  
		    	  AppSettings.interstitialAd.show();
		    	  AppSettings.interstitialShown=true;
			    }
		}
	}
	
    /**
     * One clickable drawer row: display title, icon resource id and the folder key that getView
     * passes to CardRepository.countCardsInFolder.
     */
    static final class FolderRow {
        String title;
        int iconRes;

        FolderRow(String title, int iconRes, String key) {
            this.title = title;
            this.iconRes = iconRes;
			this.key = key;
        }
        String key; 
    }

    /**
     * Drawn as a category row and not clickable; loadFolderRows only adds FolderRow objects, so
     * none appears today.
     */
    private static final class SectionHeader {
        String title;
    }

    /**
     * Adapter for the drawer list. It wraps the list it is given without copying it, so rows added
     * to that list after construction show up.
     */
    class ItemAdapter extends BaseAdapter {

        private List<Object> items;

        ItemAdapter(List<Object> items) {
            this.items = items;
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
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Only folder rows accept clicks; together with areAllItemsEnabled returning false this
         * keeps headers inert.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItem(position) instanceof FolderRow;
        }

        /**
         * Type 0 for folder rows and 1 for headers, so ListView only recycles a view into a row of
         * the same kind; getViewTypeCount must stay 2 to match.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            return item instanceof FolderRow ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            View result = convertView;
            if (item instanceof SectionHeader) {
                if (result == null) {
                    result = getLayoutInflater().inflate(R.layout.menu_row_category, parent,
                            false);
                }
                TextView tv = (TextView) result;
                tv.setText(((SectionHeader) item).title);
            } else {
            	
                if (result == null) {
                    result = getLayoutInflater().inflate(R.layout.menu_row_item, parent, false);
                }
                LinearLayout layout = (LinearLayout) result.findViewById(R.id.mainlayout);
             	// The background is cleared for non-active rows because a recycled view may still
             	// carry the highlight of another position.
             	if(position ==  activePosition ){
        			layout.setBackgroundColor(Color.parseColor("#333333"));
                 } else layout.setBackground(null);
             	TextView tv = (TextView) result.findViewById(R.id.text_menu);
             	TextView countView = (TextView) result.findViewById(R.id.text_menu_count);
             	
             	// The card count is queried from CardRepository on every getView call, so
             	// scrolling re-runs the query.
             	countView.setText(Long.toString(CardRepository.countCardsInFolder(((FolderRow)item).key)));
                tv.setText(((FolderRow) item).title);
                tv.setCompoundDrawablesWithIntrinsicBounds(((FolderRow) item).iconRes, 0, 0, 0);
            	
            }
            // The position tag plus setActiveView lets MenuDrawer draw its active indicator beside
            // the highlighted row.
            result.setTag(R.id.mdActiveViewPosition, position);

            if (position == activePosition && drawer != null) {
                drawer.setActiveView(result, position);
            }
            return result;
        }
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, and only on phones.
        outState.putInt(STATE_ACTIVE_POSITION, activePosition);
    }

    private static final String STATE_ACTIVE_POSITION = "net.simonvt.menudrawer.samples.ContentSample.activePosition";

    ItemListFragment listFragment=null;
    /**
     * Set when an edit screen returns result code 8.
     */
    Boolean returnedFromEdit = false;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       
    	// Result codes: 6 and 8 relaunch this activity's intent; 4 reloads the list for the
    	// "carpeta" extra and shows a saved-card notice, so data must be non-null; 2 rebuilds the
    	// folders; 3 rebuilds them and shows a saved-folder notice.
    	if(resultCode == 6){
 		    startActivity(getIntent());
    	}
    	if(resultCode == 8){
    		returnedFromEdit=true;
    		startActivity(getIntent());
    	}
    	if(resultCode == 4){
    		 ItemListFragment fragment = ((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list));	
       		 if(fragment!=null) fragment.reloadList(data.getStringExtra("carpeta"),null);
    		 CroutonHelper.show(AppUtils.getStringByName(this,"crouton_save_trj_ok", "string"), 
     		  CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT,true,this,this);
    	}
    	
    	if(resultCode == 2){
    		reloadFolders();
    	}
    	
    	if(resultCode == 3){
    		reloadFolders();
    	   	   CroutonHelper.show(AppUtils.getStringByName(this, "crouton_save_fold_ok", "string"), 
                   CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT, true, this, this);
    	}
    }
    
    /**
     * Created in onCreateOptionsMenu; listReceiver reads its query to tell whether a search is in
     * progress.
     */
    private SearchView searchView=null;
    private Boolean searchEnabled=true;
    
    @Override
    public void onBackPressed() {
        if (drawer != null) {
            final int drawerState = drawer.getDrawerState();
            // 8: menu abierto, 4: menu abriendose
            if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
            	 drawer.closeMenu();
                return;
            }
        }
      
        // The task goes to the background instead of the activity finishing, so the back key
        // leaves this screen alive.
        moveTaskToBack(true);  
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        instance = this;
        // lifecycleCallbacks is a MyApplication instance; the same object is unregistered in
        // onDestroy.
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        
        try {
			// On SocketException AppSettings.localAddress keeps whatever value it had.
			AppSettings.localAddress=NetworkUtils.getLocalAddress();
		} catch (SocketException e) {
			e.printStackTrace();
		}
        
       
		 // Phones get a MenuDrawer overlay that wraps activity_item_list; tablets set the layout
		 // directly and have no drawer, so drawer stays null.
		 if(!AppUtils.isTablet(this)){
		        if (savedInstanceState != null) {
		            activePosition = savedInstanceState.getInt(STATE_ACTIVE_POSITION);
		        }
		        drawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY);
		        drawer.setContentView(R.layout.activity_item_list);
		        drawer.setSlideDrawable(R.drawable.ic_drawer);
		        drawer.setDrawerIndicatorEnabled(true);
		        drawer.setOffsetMenuEnabled(false);
		
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		            handler = new Handler();
		            getActionBar().setDisplayHomeAsUpEnabled(true);
		            // Once posted, this re-posts itself every 500 ms and flips the home-as-up
		            // indicator each time; the drawer listener removes it.
		            homeIndicatorToggle = new Runnable() {
		                @Override
		                public void run() {
		                    homeUpEnabled = !homeUpEnabled;
		                    getActionBar().setDisplayHomeAsUpEnabled(homeUpEnabled);
		                    handler.postDelayed(this, 500);
		                }
		            };
		                    
		            rows = new ArrayList<Object>();
		           
		            menuList = new ListView(ItemListActivity.this);
		            menuList.setOnScrollListener(new AbsListView.OnScrollListener() {
		                @Override
		                public void onScrollStateChanged(AbsListView view, int scrollState) {
		                }

		                @Override
		                public void onScroll(AbsListView view, int firstVisibleItem,
		                                     int visibleItemCount, int totalItemCount) {
		                    // Redraws the drawer while the menu scrolls so its active indicator
		                    // follows the highlighted row.
		                    drawer.invalidate();
		                }
		            });
		            
		            drawer.setMenuView(menuList);
		            drawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
		                @Override
		                public void onDrawerStateChange(int oldState, int newState) {
		                    // 8: menu abierto
		                    if (newState == MenuDrawer.STATE_OPEN) {
		                        handler.removeCallbacks(homeIndicatorToggle);
		                        if (!homeUpEnabled) {
		                            getActionBar().setDisplayHomeAsUpEnabled(true);
		                        }

		                        drawer.setOnDrawerStateChangeListener(null);
		                    }
		                }
		
		                @Override
		                public void onDrawerSlide(float openRatio, int offsetPixels) {
		                }
		            });
		        }
	        
	        } else {
	 
	        	setContentView(R.layout.activity_item_list);
	        }

		// Two-pane mode is chosen by whether the layout holds a detail container; the list then
		// allows multiple selection.
		if (findViewById(R.id.item_detail_container) != null) {
			twoPane = true;
			AppSettings.twoPane=true;
    	    ItemListFragment listFragment = ((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list));
    	    listFragment.setMultiChoice(true);
			
		}

		registerScreenReceiver();
	    // Loads defaults from R.xml.preferences into the "com.lanlaro_preferences" file; with
	    // readAgain false they are applied only if defaults have not been set before.
	    PreferenceManager.setDefaultValues(this,"com.lanlaro_preferences", Context.MODE_PRIVATE ,R.xml.preferences, false);
		CardRepository.getInstance();
		setTitle(CardRepository.getFolderName(this));
		AppUtils.showRateDialog(this);
	}
	
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    
	        // Item ids added here are the ones onOptionsItemSelected switches on: 1 new card, 2
	        // search, 11 sync, 3 lock, 4 to 6 in the folder submenu, 12 images, 9 empty trash, 7
	        // settings and 10 upgrade.
	        optionsMenu=menu;
	        searchView = new SearchView(getActionBar().getThemedContext());
	    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	    	       
	    		@Override
	            public boolean onQueryTextChange(String newText) {
	    			
	    			// Non-empty text reloads the list as "TT" filtered by the text. Empty text
	    			// returns true without reloading, so clearing the box leaves the last filtered
	    			// list until something else reloads it.
	    			boolean result = false;
	    			
					if(listFragment==null){
					      listFragment = ((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list));
	   				      
	    			}
					
					if(newText.length()!=0 ){
	    				   if(listFragment!=null){
			    			listFragment.reloadList("TT",newText);
			    			result = true;
	    				 }
					}else{
						   result = true;
						 
					}
					
	            return result;
	            
	            }
	    		
	    		@Override
	            public boolean onQueryTextSubmit(String query) {
	    
	                // Submitting only reports the query as handled when it is non-empty; the
	                // search already ran on each change.
	                return query.length() != 0;
	            }
	            });
	
	    	// Gaining focus only looks up the list fragment so the first keystroke can use it.
	    	searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
	    	        
	               @Override
	               public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					if(listFragment==null){
					      listFragment = ((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list));
					      
	    			}
				}
	               }
	    	});
	        
	        // Agrega nueva Tarjeta
	    	
	        menu.add(0, 1, 0, 
	        R.string.add_card_command)
	                .setIcon(R.drawable.nueva_tarjeta)
	                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

	        // Muestra el boton de busqueda
	        menu.add(0, 2, 0, R.string.search_hint)
	                .setIcon(R.drawable.lupa)
			        .setActionView(searchView)
			        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	     
	        // Agrega boton de sincronizacion con el cloud (si esta logueado)
		    boolean logged = CloudManager.getInstance(this).isAuthenticated();
		    // Shown only while authenticated; onResume calls invalidateOptionsMenu, so the menu is
		    // rebuilt and follows the current login state.
		    if(logged){
	        	menu.add(Menu.NONE, 11, 0, R.string.cloud_sync_msg)
	                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		    }
	        
	        // Agrega el boton de bloqueo
	        menu.add(0, 3, 0, R.string.lock_command)
	                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

	        
	        // Agrega el submenu de Carpetas
	        SubMenu subMenu1 = menu.addSubMenu(R.string.label_folders);
	        subMenu1.add(0, 4, 0, R.string.label_new_folder);
	        subMenu1.add(0, 5, 0, R.string.label_rem_folder);
	        subMenu1.add(0, 6, 0, R.string.label_mod_folder);
	        
	        
	        menu.add(0, 12, 0, R.string.options_images)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	        
	        // Agrega el boton para vaciar Papelera
		    menu.add(0, 9, 0, R.string.empty_trash_title)
		            .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

	        // Agrega el boton para Settings
		    menu.add(0, 7, 0, R.string.options_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	        MyApplication.getInstance();
	  
			if(MyApplication.isLiteVersion(this)){
				menu.add(0, 10, 0, 
				R.string.options_upgrade_pro).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
	        
	        // Hidden until a drawer click selects the folder whose key is "TP".
	        optionsMenu.findItem(9).setVisible(false); // Vaciar Papelera oculto por defecto

	        return true;
	    }
	    
	    
	    @Override
	    protected void onDestroy() {
	      // Croutons queued for this activity are cleared before teardown.
	      de.keyboardsurfer.android.widget.crouton.Crouton.clearCroutonsForActivity(this);
	      // Both were registered in onCreate.
	      getApplicationContext().unregisterReceiver(screenReceiver);
	      getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
	      super.onDestroy();
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        
	        switch (item.getItemId()) {
	        
	        case 1:  // Nueva tarjeta
	        	// The folder picker opens, tagged "SeleccionTipoTarjeta", only when checkCardLimit
	        	// returns false.
	        	if(!AppUtils.checkCardLimit(this,1)){
	        		 android.support.v4.app.DialogFragment folderPicker = new FolderPickerFragment();
					 Bundle data = new Bundle();
				     data.putString("nombre", "SeleccionTipoTarjeta");
					 folderPicker.setArguments(data);
			         folderPicker.show(getSupportFragmentManager(), "SeleccionTipoTarjeta");
	        	}
	            break;
	            
	        case 3: { // Bloquea y muestra la pantalla de inicio de sesion
	        	
	        		// Clears the unlocked flag before opening the login screen with "modo" 3,
	        		// matching the screen-off path.
	        		AppSettings.sessionUnlocked=false;
					Intent i = new Intent(this, activity_login.class); 
    				Bundle bundle = new Bundle();
				    bundle.putInt("modo", 3);
				    i.putExtras(bundle);
		            startActivityForResult(i,REQUEST_FORM);
	            break;
	        }
	            
	        case 4: { // Creando carpeta
	      
	            Bundle bundle = new Bundle();
				// Opens the folder form with the "TFD" template under REQUEST_FORM.
				bundle.putString("template", "TFD");
				bundle.putString("tipo", "carpeta");
				Intent i2 = new Intent(this,Formularios.class);
				i2.putExtras(bundle);
		        startActivityForResult(i2, REQUEST_FORM);
	            break;
	        }
	            
	        case 5: // Removiendo carpeta
	        	// getFolders("T",1) must return at least one folder for the removal picker;
	        	// otherwise a "no_folders_found" notice is shown. Menu item 6 applies the same
	        	// check before editing.
	        	List<Carpeta> folders = CardRepository.getFolders("T",1);
	        	if(folders.size()>0){
	        		android.support.v4.app.DialogFragment folderPicker = new FolderPickerFragment();
	        		Bundle bundle = new Bundle();
	        		bundle.putString("nombre", "ItemListActivityRem");
	        		folderPicker.setArguments(bundle);
	        		folderPicker.show(getSupportFragmentManager(), "ItemListActivityRem");
	        	}else{
	        		  CroutonHelper.show(AppUtils.getStringByName(this, "no_folders_found", "string"), 
			           CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT,true,this,this);
	        	}
	            break;
	            
	        case 6: // Editando carpeta
	        	if(CardRepository.getFolders("T",1).size()>0){
	        		android.support.v4.app.DialogFragment folderPicker = new FolderPickerFragment();
	        		Bundle bundle = new Bundle();
	        		bundle.putString("nombre", "ItemListActivityMod");
	        		folderPicker.setArguments(bundle);
	        		folderPicker.show(getSupportFragmentManager(), "ItemListActivityMod");
	        	}else{
	        		  CroutonHelper.show(AppUtils.getStringByName(this,"no_folders_found", "string"), 
			           CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT,true,this,this);
	        	}
	        	
	            break;
	            
	        case 7: // Configurando ajustes
	        	
				Intent intent = new Intent();
    	        intent.setClass(ItemListActivity.this, SetPreferenceActivity.class);
    	        startActivity(intent);	
	            break;
	            
	        case 9: // Vacíar papelera
	        	showConfirmDialog(this,R.string.empty_trash_title,R.drawable.alert,
	        			AppUtils.getStringByName(this,"empty_trash_query", "string"),R.string.ok_button,R.string.cancel_button,MODE_EMPTY_TRASH);
	            break;
	            
	        case 10: // Hazte premium
	        	
	        	 // Request code 1 must match the case in onRequestPermissionsResult; when
	        	 // permission is already granted the store opens at once.
	        	 int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				    	        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			        
		    	  // Request code 1 must match the case in onRequestPermissionsResult.
		    	  if (writePermission != PackageManager.PERMISSION_GRANTED) {
		    		  android.support.v4.app.ActivityCompat.requestPermissions(this,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    				  1);
		    	  }else{
		    		openMarketPage();
		    	  }
	        	 
	        	 break; 
	        	 
	        case 11:
	        	
	        	// getInstance is called before the static startSyncService.
	        	SyncManager.getInstance(this);
	        	SyncManager.startSyncService();	  
	        	break;
	        	
	        case 12:
	        	 
	        	openImageGrid();
	        	break;
	        	
	        // On tablets drawer is null, so the home button does nothing but still reports the
	        // event as handled.
	        case android.R.id.home:
	            if (drawer != null) {
	            	drawer.toggleMenu();
	            }
	            return true;
	          
	            	
	        }
	        return super.onOptionsItemSelected(item);
	    }
	    
	    @Override
	    public void onPause() {
	       	   super.onPause();
	    	   // Pairs with the registration in onResume.
	    	   unregisterReceiver(listReceiver);
	    	 
	    }
	    
	    public void reloadFolders(){
	    	
	   	// Tablets refresh the folder fragment. Phones clear rows, wrap that same list in a new
	   	// adapter, attach it and the click listener, and then fill the list.
	   	if(AppUtils.isTablet(this)){
        	    TableListFragment listFragment = ((TableListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list_folder));
        	    listFragment.refreshList();
        	}else{
        		
	      	    if(rows!=null)rows.clear();
	            adapter = new ItemAdapter(rows);
	            menuList.setAdapter(adapter);
	            menuList.setOnItemClickListener(itemClickListener);
	            loadFolderRows(rows);
        	}
	    }

	    /**
	     * Fills rows with the drawer's folder rows; the two-pane FolderListAdapter uses them too.
	     */
	    void loadFolderRows(List<Object> rows){
	        	
	    		// Builds folderRecords as TT, TS, TF and TP records, then user folders. With user
	    		// folders "Work" and "bank" sorted by name, "bank" ends up at index 4 and "Work"
	    		// at 5, after the four system entries.
	    		folderRecords = CardRepository.getFolders("TT",-1);
	    		folderRecords.addAll(CardRepository.getFolders("TS",-1));
	    		folderRecords.addAll(CardRepository.getFolders("TF",-1));
	    		folderRecords.addAll(CardRepository.getFolders("TP",-1));
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// An "order_folder_by" value of "date" keeps repository order; any other value
				// sorts user folders by decrypted description, ignoring case.
				String orderBy = prefs.getString("order_folder_by","description");
            	
		
	            List<Carpeta> folders = CardRepository.getFolders("T",-1);

				 if(folders!=null){
					 if(folders.size()>0  && !orderBy.equals("date") ){
										    Collections.sort(folders, new Comparator<Object>() {
							@Override
				        	public int compare(Object o1, Object o2) {
				           Carpeta rec = (Carpeta) o1;
				           Carpeta rec2 = (Carpeta) o2;
				           // Names are decrypted inside the comparator, so each comparison
				           // decrypts two descriptions.
				           String name1 = CardFormatter.decrypt(rec.getDescripcion(),rec.getIv());
				           String name2 = CardFormatter.decrypt(rec2.getDescripcion(),rec2.getIv());
			        	   return name1.compareToIgnoreCase(name2);
			           }
		        	});
		     }
		 }
		folderRecords.addAll(folders);
				
	            if(folderRecords.size()>=0){
	            	int cont=-1;
	            	for ( Carpeta carpeta: folderRecords) {
	                      cont++;
	                      // activePosition becomes the index of the record whose key equals
	                      // currentFolderId; if none matches it keeps its previous value.
	                      if(CardRepository.currentFolderId.equals(carpeta.getKey())){
	                    	  activePosition=cont;
	                      }
	            		String drawableFile = carpeta.getImagen();
	            		int id = AppUtils.getDrawableId(this,drawableFile,"drawable");
	            		// When the lookup yields the launcher icon id, the "folder014" drawable is
	            		// used instead.
	            		if(id==R.drawable.ic_launcher) id= AppUtils.getDrawableId(this,"folder014","drawable");

	                 // User folders ("T") show their decrypted description; TT, TS, TF and TP show
	                 // localized names; any other type gets an empty title.
	                 if(carpeta.getTipo().equals("T")){
	                    	rows.add(new FolderRow(CardFormatter.decrypt(carpeta.getDescripcion(),carpeta.getIv()), 
	                    			id, carpeta.getKey()));
	                    }else{
	                    	String title="";
	                    	if( carpeta.getTipo().equals("TT")){
	                    		title = AppUtils.getStringByName(this,"all_cards_folder", "string");
	                    	}
	                    	if( carpeta.getTipo().equals("TS")){
	                    		title = AppUtils.getStringByName(this,"no_folder", "string");
	                    		
	                    	}
	                    	if ( carpeta.getTipo().equals("TF")){
	                    		title = AppUtils.getStringByName(this,"favorites_folder", "string");
	                    	}
	                    	if( carpeta.getTipo().equals("TP")){
	                    		title = AppUtils.getStringByName(this,"trash_folder", "string");
	                    	}
	                   	  rows.add(new FolderRow(title,id, carpeta.getKey()));
	                    }
	               
	               }
	            
	           }
	    }
	    
	    
	    private BroadcastReceiver screenReceiver = null;
	    private final MyApplication lifecycleCallbacks = new MyApplication();
	    
	    /**
	     * Listens for "com.lanlaro.service.receiver" while resumed. Broadcasts without extras are
	     * ignored; otherwise folders are rebuilt and, if no search text is entered, the list is
	     * reloaded.
	     */
	    private BroadcastReceiver listReceiver = new BroadcastReceiver() {
		
	    	@Override
			public void onReceive(Context context, Intent intent) {

			  Bundle extras = intent.getExtras();
			  if (extras != null) {
						 
						 reloadFolders();
			    		 ItemListFragment listFragment = ((ItemListFragment) getSupportFragmentManager()
							.findFragmentById(R.id.item_list));
		                 if(listFragment!=null)
		                	 if(searchView.getQuery().length()==0){ // Si no hay una búsqueda en curso
		                		 String id = CardRepository.currentFolderId;
		                		 // If the current folder no longer exists, the list falls back to
		                		 // "TT"; otherwise the stored id is reloaded.
		                		 if(!CardRepository.folderExists(id))
		                			 listFragment.reloadList("TT",null);
		                		 else
		                		 listFragment.reloadList(id,null);
		                	 }
			  }	
				
			}
		};
		
	  @Override
	  public void onResume() {
	       super.onResume();
	       // Registered here and unregistered in onPause, so broadcasts are handled only while the
	       // activity is in the foreground.
	       registerReceiver(listReceiver, new IntentFilter("com.lanlaro.service.receiver"));
		   // The context must be set before loadSettings runs.
		   AppSettings.getInstance().setContext(this);
		   AppSettings.getInstance().loadSettings();
		
		   askCloudSyncSetup();
		   
			invalidateOptionsMenu();
		    
			CardRepository.getInstance();
			setTitle(CardRepository.getFolderName(this));
			
		   // If the current folder was deleted elsewhere, the list falls back to "TT".
		   if(!CardRepository.folderExists(CardRepository.currentFolderId)){
			   ItemListFragment fr = ((ItemListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.item_list));
			   if(fr!=null){
				 fr.reloadList("TT",null);
			   }
		   }
		
		   // The interstitial is tried only after ads have loaded.
		   if(AppSettings.adsLoaded){
				showInterstitialAd();
		   }
	  }
	    
	    
	 
	  /**
	   * A clicked position maps to folderRecords because loadFolderRows adds rows in the same
	   * order as the records.
	   */
	  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
	          
	        	activePosition = position;
	            adapter.notifyDataSetChanged();

	            if (folderRecords.size() >= 0) {

	            	String fid = null;
	            	Iterator<Carpeta> iterator = folderRecords.iterator();

	            	// Busca la carpeta que ocupa la posicion pulsada
	            	for (int cont = 0; iterator.hasNext() && cont <= position; cont++) {
	     	            fid = iterator.next().getKey();
	          		}
	            	 
	            	 // The empty-trash item is shown only when the clicked folder's key is "TP".
	            	 if(fid.equals("TP")){
	            		 optionsMenu.findItem(9).setVisible(true);
	            		
	            	 }else{
	            		 optionsMenu.findItem(9).setVisible(false);
	            		
	            	 }
	            	 
			    	ItemListFragment listFragment = ((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list));
		     	    listFragment.reloadList(fid,null);
		     	    CardRepository.getInstance();
		     	   setTitle(CardRepository.getFolderName(ItemListActivity.this));
	   
	              
	            } 
	           
	            // The drawer closes after every click, whichever folder was picked.
	            drawer.closeMenu();
	        }
	    };
	  
	    @Override
	    public void onStart() {
	     super.onStart();
	     
	     // The database is opened before any repository call; on phones the drawer rows are then
	     // rebuilt, and the list shows currentFolderId.
	     CardRepository.ensureDatabaseOpen(this);
	     if(!AppUtils.isTablet(this)){
	 		    reloadFolders();
	       }
    	   ItemListFragment listFragment = ((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list));
    	   listFragment.reloadList(CardRepository.currentFolderId,null);
	       // Keeps the soft keyboard hidden whenever this window is shown.
	       getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    }

	 	@Override
     public void onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
        // Only request code 1, from menu item 10, is handled; the store page opens only when the
        // first result is a grant, and denial does nothing.
        switch (requestCode) {
        	case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {       // Allowed permission
                	openMarketPage();
				}
                break;
            }
          }
        }
		
}
