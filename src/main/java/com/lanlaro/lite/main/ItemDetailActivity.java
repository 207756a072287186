/*
 * Shows the cards of the current folder as swipeable detail pages and acts on the shown card from
 * the action bar. onCreate loads the folder's card list, from the static cache or from
 * CardRepository, finds the page of the requested key, and the pager's page-change listener keeps
 * currentIndex, currentItem and favorite in step with the shown page. Menu actions change the
 * repository, then patch itemIds and itemCount locally and call notifyDataSetChanged, which
 * rebuilds every page. onActivityResult and the sync broadcast receiver reload the list from the
 * repository when the folder's card count differs or a sync reports success, then go back to the
 * shown card's page.
 */
package com.lanlaro.lite.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.lanlaro.lite.R;
import com.lanlaro.lite.crouton.CroutonHelper;
import com.lanlaro.lite.dialogs.FolderPickerFragment;
import com.lanlaro.lite.orm.Carpeta;
import com.lanlaro.lite.orm.Tarjeta;
import com.lanlaro.lite.sync.CloudManager;
import com.lanlaro.lite.sync.SyncManager;
import com.lanlaro.lite.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the cards of folder CardRepository.currentFolderId, one ItemDetailFragment per
 * key in itemIds. itemIds and the static itemCount must change together, because the pager's page
 * count comes from itemCount, not from itemIds.size().
 */
public class ItemDetailActivity extends BaseFragmentActivity {

	private ViewPager pager;
	private android.support.v4.view.PagerAdapter adapter;
	/**
	 * Static, so its value outlives the activity and is shared by every instance; onCreate and
	 * loadItems reset it from the card list.
	 */
	private static int itemCount = 1;
	private List<String> itemIds = null;
	/**
	 * Reused by onCreate and loadItems whenever it is non-null; setting it to null makes the next
	 * load query CardRepository for the current folder.
	 */
	private static List<Tarjeta> cachedItems = null;
	private String currentId = null;
	/**
	 * Index in itemIds of the key given to loadItems; stays 0 when that key is not in the list.
	 */
	private int startPosition = 0;
	public Tarjeta currentItem = null;
	/**
	 * Page shown now; menu actions read the card at itemIds.get(currentIndex), so it must stay
	 * below itemIds.size().
	 */
	private int currentIndex = 0;
	/**
	 * Set only when the folder picker opens; moveToFolder compares the chosen folder code with it.
	 */
	private String folderCode = null;
	private ItemDetailFragment currentFragment = null;
	private ViewPager pagerView = null;
	private Boolean favorite = false;
	/**
	 * Static and null until onCreateOptionsMenu runs; onActivityResult and onResume check for null
	 * before changing icons.
	 */
	public static Menu optionsMenu = null;
	/**
	 * Toggled by menu item 1 and applied to each page's fragment when that page is selected or the
	 * screen resumes.
	 */
	public Boolean showPasswords = false;
	private Uri[] uris = new Uri[10];

	public ItemDetailActivity() {
	}

	/**
	 * Lets a caller supply the list to page through before this activity starts; passing null
	 * makes the next load query CardRepository.
	 */
	public static void setCachedItems(List<Tarjeta> items) {
		cachedItems = items;
	}

	/**
	 * Rebuilds itemIds from cachedItems in list order and finds the page of the given key.
	 * Example: keys [a, b, c] with tarjeta b give itemCount 3 and startPosition 1; an unknown key
	 * leaves startPosition 0. tarjeta must be non-null, since equals is called on it.
	 */
	private void loadItems(String tarjeta) {

		if (cachedItems == null)
			cachedItems = CardRepository.getCardsInFolder(CardRepository.currentFolderId);

		itemIds = new ArrayList<String>();
		itemCount = cachedItems.size();
		currentId = tarjeta;
		startPosition = 0;

		int i = 0;

		for (Tarjeta t : cachedItems) {

			itemIds.add(t.getKey());

			if (currentId.equals(t.getKey())) {
				startPosition = i;
			}
			i++;
		}

	}

	/**
	 * Sends the decrypted description as subject and AppUtils.findRecentEntry of the card key as
	 * text through a chooser; does nothing when no card is shown. outsideScreenOpen is cleared
	 * again in onActivityResult when request code 10100 comes back.
	 */
	private void shareItem() {

		if (currentItem != null) {
			AppSettings.outsideScreenOpen = true;
			Intent sh = new Intent(android.content.Intent.ACTION_SEND);
			sh.setType("text/plain");
			sh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			sh.putExtra(
					Intent.EXTRA_SUBJECT,
					CardFormatter.decrypt(currentItem.getDescripcion(),
							currentItem.getIv()));
			sh.putExtra(Intent.EXTRA_TEXT,
					AppUtils.findRecentEntry(currentItem.getKey()));

			startActivityForResult(
					Intent.createChooser(sh,
							getString(R.string.share_tarjeta_txt)), 10100);
		}

	}

    /**
     * Stores the new folder, then drops the page only when the chosen code differs from folderCode
     * and the current folder is not TF; folderCode must have been set by opening the folder picker
     * first.
     */
    public void moveToFolder (String code) {
        CardRepository.setCardFolder(currentItem.getKey(), code);

        if (!folderCode.equals(code) && !CardRepository.currentFolderId.equals("TF")) {
            // Removing the key and decrementing itemCount together keeps getCount equal to
            // itemIds.size().
            itemIds.remove(currentIndex);
            itemCount--;
            if (itemCount < 1) finish();
            adapter.notifyDataSetChanged();
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result from the share chooser, and any cancelled result, clears the outsideScreenOpen
		// flag.
		if (requestCode == 10100 || resultCode == RESULT_CANCELED) {
			AppSettings.outsideScreenOpen = false;
		}

		// A count that differs from the repository means the screen that just closed added,
		// deleted or moved cards.
		if (itemCount != CardRepository.countCardsInFolder(CardRepository.currentFolderId)) {
			// refresca la lista de tarjetas si cambió la cantidad de
			// tarjetas en la carpeta
			cachedItems = null;
			// Reloads around the key shown before the other screen opened, so startPosition is its
			// new page, or 0 when it left the folder.
			loadItems(currentItem.getKey());
			if (itemCount < 1) {
				finish();
				return;
			}
			adapter.notifyDataSetChanged();
			pager.setCurrentItem(startPosition);
		}

		// Runs even without a reload; getItemPosition returns POSITION_NONE, so every page is
		// recreated and an edit that kept the count is still shown.
		adapter.notifyDataSetChanged();
		// After a reload the pager's listener moved currentIndex to the card's new place (the
		// first page when the card left the folder).
		currentItem = CardRepository.getCard(itemIds.get(currentIndex));
		favorite = currentItem.getFavorito().equals("1");

		// Item 4 is not added in folder TP, hence the second check.
		if (optionsMenu != null) {
			if (optionsMenu.findItem(4) != null)
				optionsMenu.findItem(4).setIcon(
						favorite ? R.drawable.favo_2 : R.drawable.nofavo_2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);

		Carpeta folder;
		String text;

		// Same loading steps loadItems repeats below; a list handed over through setCachedItems is
		// used instead of a query.
		if (cachedItems == null)
			cachedItems = CardRepository.getCardsInFolder(CardRepository.currentFolderId);

		itemIds = new ArrayList<String>();
		itemCount = cachedItems.size();

		if (getIntent().getExtras() != null) {
			AppSettings.detailCardKey = getIntent().getStringExtra("data_detail");
		}

		// An intent without extras leaves the previous detailCardKey in place as the key to open.
		loadItems(AppSettings.detailCardKey);

		// The title is the decrypted folder description, replaced by a fixed string for the
		// special folder types TT, TS, TF and TP.
		folder = CardRepository.getFolder(CardRepository.currentFolderId);
		text = CardFormatter.decrypt(folder.getDescripcion(), folder.getIv());
		if (folder.getTipo().equals("TT")) {
			text = AppUtils.getStringByName(this, "all_cards_folder", "string");
		}
		if (folder.getTipo().equals("TS")) {
			text = AppUtils.getStringByName(this, "no_folder", "string");
		}
		if (folder.getTipo().equals("TF")) {
			text = AppUtils.getStringByName(this, "favorites_folder", "string");
		}
		if (folder.getTipo().equals("TP")) {
			text = AppUtils.getStringByName(this, "trash_folder", "string");
		}
		setTitle(text);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		pager = (ViewPager) findViewById(R.id.pager);

		adapter = new DetailPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		// invalidateOptionsMenu at the end makes onCreateOptionsMenu run again, so the favorite
		// icon follows the newly shown card.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			/**
			 * This method will be called once the fragment in page selected
			 */
			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				currentItem = CardRepository.getCard(itemIds.get(position));
				favorite = currentItem.getFavorito().equals("1");
				pagerView = (ViewPager) findViewById(R.id.pager);
				android.support.v4.app.FragmentStatePagerAdapter pagerAdapter = (android.support.v4.app.FragmentStatePagerAdapter) pagerView.getAdapter();
				// instantiateItem returns the fragment the adapter already holds for that position
				// or creates it, which gives the page's fragment here.
				currentFragment = (ItemDetailFragment) pagerAdapter.instantiateItem(pagerView,currentIndex);

				if (showPasswords) {
					if (currentFragment != null)
						currentFragment.setPasswordVisible(1);
				} else {
					if (currentFragment != null)
						currentFragment.setPasswordVisible(0);
				}

				invalidateOptionsMenu();
			}
		});

		// The state below is set directly as well, so it matches startPosition whether or not the
		// listener runs.
		pager.setCurrentItem(startPosition);
		currentItem = CardRepository.getCard(itemIds.get(startPosition));
		favorite = currentItem.getFavorito().equals("1");

		currentIndex = startPosition;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		StartupDialog startupDialog = new StartupDialog(this);

		if (startupDialog.shouldShow()) {
			startupDialog.buildDialog().show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so later code can change the eye and favorite icons without rebuilding the menu.
		optionsMenu = menu;

		menu.add(0, 1, 0, R.string.show_passwords_command)
				.setIcon(
						showPasswords ? R.drawable.eye_open
								: R.drawable.eye_closed)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// In folder TP only show passwords, delete, sync when signed in, options and lock are
		// offered.
		if (!CardRepository.currentFolderId.contentEquals("TP")) {
			menu.add(0, 4, 0, R.string.favorite_field)
					.setIcon(
							favorite ? R.drawable.favo_2 : R.drawable.nofavo_2)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		if (!CardRepository.currentFolderId.contentEquals("TP")) {
			menu.add(0, 3, 0, R.string.edit_command)
					.setIcon(R.drawable.editar)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		menu.add(0, 5, 0, R.string.delete_command).setIcon(R.drawable.borrar)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		if (CloudManager.getInstance(this).isAuthenticated()) {
			menu.add(0, 11, 0, R.string.cloud_sync_msg).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		if (!CardRepository.currentFolderId.contentEquals("TP")) {
			menu.add(0, 6, 0, R.string.duplicate_command).setIcon(R.drawable.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		if (!CardRepository.currentFolderId.contentEquals("TP")) {
			menu.add(0, 8, 0, R.string.share_command).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		menu.add(0, 9, 0, R.string.options_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, 10, 0, R.string.lock_command).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;

	}

	@Override
	protected void onDestroy() {
		de.keyboardsurfer.android.widget.crouton.Crouton.clearCroutonsForActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		android.support.v4.app.DialogFragment dialogFragment;

		// Ids match those passed to menu.add in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case 1: // mostrar contraseñas
			showPasswords = !showPasswords;
			if (showPasswords) {
				optionsMenu.findItem(1).setIcon(R.drawable.eye_open);

				if (currentFragment != null)
					currentFragment.setPasswordVisible(1);
			} else {
				optionsMenu.findItem(1).setIcon(R.drawable.eye_closed);

				if (currentFragment != null)
					currentFragment.setPasswordVisible(0);
			}
			break;

		case 2: // mostrar selector de carpetas
			// folderCode is saved before the picker opens, so moveToFolder can tell whether the
			// chosen folder differs.
			currentItem = CardRepository.getCard(itemIds.get(currentIndex));
			folderCode = currentItem.getCodCarpeta();

			dialogFragment = new FolderPickerFragment();

			Bundle args = new Bundle();
			args.putString("nombre", "ItemDetailActivity");
			args.putString("cod_carpeta", currentItem.getCodCarpeta());
			dialogFragment.setArguments(args);
			dialogFragment.show(getSupportFragmentManager(), "ItemDetailActivity");
			break;

		case 3: // editar tarjeta
			String txt;

			currentItem = CardRepository.getCard(itemIds.get(currentIndex));
			// The card data is decrypted with its iv and sent with the card's other fields to
			// Formularios; the result returns to onActivityResult with request code 100.
			txt = CardFormatter.decrypt(currentItem.getData(),currentItem.getIv());

			Bundle bundle = new Bundle();

			bundle.putString("datos", txt);
			bundle.putString("template", currentItem.getCodPlantilla());
			bundle.putString("_id", currentItem.getKey());
			bundle.putString("_favorito", currentItem.getFavorito());
			bundle.putString("_carpeta", currentItem.getCodCarpeta());
			bundle.putString("_icono", currentItem.getImagen());
			bundle.putString("_color", currentItem.getColor());

			bundle.putString("tipo", "tarjeta");

			Intent editIntent = new Intent(ItemDetailActivity.this, Formularios.class);
			editIntent.putExtras(bundle);

			startActivityForResult(editIntent, 100);
			break;

		case 4: // "quitar de / agregar a" favoritos
			currentItem = CardRepository.getCard(itemIds.get(currentIndex));
			// Reads the stored flag again rather than trusting the field, then writes the opposite
			// value and icon.
			favorite = currentItem.getFavorito().equals("1");
			if (!favorite) {
				CardRepository.setCardFavorite(currentItem.getKey(), true);
				optionsMenu.findItem(4).setIcon(R.drawable.favo_2);
				favorite = true;
			} else {
				CardRepository.setCardFavorite(currentItem.getKey(), false);
				optionsMenu.findItem(4).setIcon(R.drawable.nofavo_2);
				favorite = false;
			}
			break;

		case 5: // eliminar tarjeta
			// In folder TP the confirmation text changes, and the OK action moves the card to BC
			// instead of TP.
			int resid = R.string.delete_selected_cards_query;
			if (CardRepository.currentFolderId.equals("TP")) {
				// elimina definitivamente; cambia el mensaje y cambia la acción
				// en el botón ok.
				resid = R.string.delete_selected_cards_permanently_query;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.atencion_title);
			builder.setIcon(R.drawable.alert);
			builder.setMessage(resid);

			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					currentItem = CardRepository.getCard(itemIds.get(currentIndex));

					if (CardRepository.currentFolderId.equals("TP")) {
						// está en la papelera, se eliminará definitivamente
						CardRepository.setCardFolder(currentItem.getKey(),"BC");
					} else {
						// se enviará a la papelera
						CardRepository.setCardFolder(currentItem.getKey(), "TP");
					}

					// RESULT_OK with datos_modificados set to 1 is returned to the activity that
					// opened this one.
					Intent data = new Intent();

					data.putExtra("datos_modificados", 1);

					setResult(RESULT_OK, data);

					// The page is dropped locally without reloading from the repository; the guard
					// keeps itemCount from going below zero.
					if (itemCount > 0) {
						itemIds.remove(currentIndex);
						itemCount--;
						if (itemCount < 1)
							finish();
					}

					adapter.notifyDataSetChanged();

					CroutonHelper.show(
							AppUtils.getStringByName(ItemDetailActivity.this,
									"crouton_del_ok", "string"),
							CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT, true,
							ItemDetailActivity.this, ItemDetailActivity.this);
				}
			});
			builder.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.show();
			break;

		case 6: // duplicar
			String newId;
			currentItem = CardRepository
					.getCard(itemIds.get(currentIndex));
			// The copy's new key is inserted at currentIndex. Example: itemIds [a, b] with
			// currentIndex 1 becomes [a, copy, b], so the original moves one page right.
			newId = CardRepository.duplicateCard(
					currentItem.getKey());
			itemIds.add(currentIndex, newId);
			itemCount++;

			adapter.notifyDataSetChanged();
			break;

		case 8: // compartir
			shareItem();
			break;

		case 9: // Opciones
			Intent settingsIntent = new Intent();
			settingsIntent.setClass(ItemDetailActivity.this, SetPreferenceActivity.class);
			startActivity(settingsIntent);

			break;
		case 10: // Bloquear
			// The session is locked before the lock screen. The login activity opens in mode 3 with
			// request code 100, the same code as the edit form.
			AppSettings.sessionUnlocked = false;
			Intent lockIntent = new Intent(ItemDetailActivity.this,
					activity_login.class);
			Bundle extras = new Bundle();
			extras.putInt("modo", 3);
			lockIntent.putExtras(extras);
			startActivityForResult(lockIntent, 100);
			break;
		case 11: // Sincronizar con la nube
			// getInstance(this) is called, with its result unused, before the static
			// startSyncService.
			SyncManager.getInstance(this);
			SyncManager.startSyncService();
			break;
		}

		// Every case except home also returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	private class DetailPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

		public DetailPagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// refresca el ViewPager cuando es llamado a traves de
			// notifyDataSetChanged()
			return android.support.v4.view.PagerAdapter.POSITION_NONE;
		}

		@Override
		public Fragment getItem(int arg0) {
			// Page arg0 shows the card with key itemIds.get(arg0), so itemIds must hold at least
			// itemCount keys.
			return ItemDetailFragment.newInstance(itemIds.get(arg0));
		}

		@Override
		public int getCount() {
			return itemCount;
		}

	}

	/**
	 * Pairs with the registration in onResume, so syncReceiver only gets broadcasts while the
	 * screen is resumed.
	 */
	public void onPause() {
		super.onPause();
		unregisterReceiver(syncReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		pagerView = (ViewPager) findViewById(R.id.pager);
		android.support.v4.app.FragmentStatePagerAdapter pagerAdapter = (android.support.v4.app.FragmentStatePagerAdapter) pagerView
				.getAdapter();
		// The page fragment is looked up again, since pages may have been recreated while the
		// screen was away.
		currentFragment = (ItemDetailFragment) pagerAdapter.instantiateItem(
				pagerView, currentIndex);

		// Both the eye icon and the page's password state are applied only after the menu exists.
		if (optionsMenu != null) {
			if (showPasswords) {
				optionsMenu.findItem(1).setIcon(R.drawable.eye_open);

				if (currentFragment != null)
					currentFragment.setPasswordVisible(1);
			} else {
				optionsMenu.findItem(1).setIcon(R.drawable.eye_closed);

				if (currentFragment != null)
					currentFragment.setPasswordVisible(0);
			}
		}

		// Settings are loaded again with this activity as their context each time it resumes.
		AppSettings.getInstance().setContext(this);
		AppSettings.getInstance().loadSettings();
		registerReceiver(syncReceiver,new IntentFilter("com.lanlaro.service.receiver"));
	}


	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Bundle.getInt returns 0 when SYNC_STATUS is absent, so a broadcast with extras but
			// no status does not reload the list.
			int syncStatus = 1;
			Bundle data = intent.getExtras();
			if (data != null) {
				syncStatus = data.getInt("SYNC_STATUS");
				// Closes the screen when the current folder is gone, or has no cards, after the
				// sync.
				if (!CardRepository.folderExists(CardRepository.currentFolderId)) {
					finish();
				} else {
					long count = CardRepository.countCardsInFolder(CardRepository.currentFolderId);
					if (count > 0) {
						if (syncStatus > 0) {
							cachedItems = null;
							// Reloads around the card shown before the sync; it needs currentItem
							// to be non-null.
							loadItems(currentItem.getKey());
							adapter.notifyDataSetChanged();
							// Back on the shown card's page (the first one when it is gone), as onCreate does.
							pager.setCurrentItem(startPosition);
							currentItem = CardRepository.getCard(itemIds.get(startPosition));
							favorite = currentItem.getFavorito().equals("1");
							currentIndex = startPosition;
							pagerView = (ViewPager) findViewById(R.id.pager);
			                android.support.v4.app.FragmentStatePagerAdapter pagerAdapter = (android.support.v4.app.FragmentStatePagerAdapter) pagerView.getAdapter();
			                currentFragment = (ItemDetailFragment) pagerAdapter.instantiateItem(pagerView, currentIndex);
						}
					} else
						finish();
				}
			}
		}
	};
}
