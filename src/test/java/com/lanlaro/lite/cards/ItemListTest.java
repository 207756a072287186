/*
 * Robolectric tests of the item list screen: the drawer's folder rows with their counts, the card
 * list, search, the long-press action mode and the folder form. setUp builds the list from the
 * intent StartActivity starts, on an account that createAccount has just filled with ten sample
 * cards. The helpers read the drawer and the list by building each row through its adapter. They
 * act through menu ids, dialogs and the fragment's private action mode, and drain the main looper
 * after every step so the counts are current.
 */
package com.lanlaro.lite.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.TestData;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.Formularios;
import com.lanlaro.lite.main.ItemListActivity;
import com.lanlaro.lite.main.ItemListFragment;
import com.lanlaro.lite.main.StartActivity;
import com.lanlaro.lite.main.TableListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 13, 14, 18, 19: browse folders and cards, search, card actions, folders. */
@RunWith(RobolectricTestRunner.class)
public class ItemListTest {

	private ItemListActivity list;
	private ItemListFragment fragment;

	@Before
	public void setUp() {
		TestData.createAccount(RuntimeEnvironment.getApplication());
		// The static adapter outlives a test in the same JVM, so it is dropped, as a new process
		// would not have one.
		ItemListFragment.adapter = null; // a new process
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		list = Robolectric.buildActivity(ItemListActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		idle();
		fragment = (ItemListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list);
	}

	@Test
	public void drawerListsFoldersWithCountsAndOpensAFolder() {
		List<String> rows = drawerRows();
		// The four fixed rows come first, and all ten samples are counted under all cards.
		assertEquals(Arrays.asList(s(R.string.all_cards_folder) + " 10", s(R.string.no_folder) + " 0",
				s(R.string.favorites_folder) + " 0", s(R.string.trash_folder) + " 0"), rows.subList(0, 4));
		List<String> user = new ArrayList<>(Arrays.asList(s("busines_folder") + " 0", s("private_folder") + " 0", s("samples_folder") + " 10"));
		// The user folders are expected in case-insensitive name order, so the expected names are
		// sorted the same way before they are compared with rows 4 to 6.
		java.util.Collections.sort(user, String.CASE_INSENSITIVE_ORDER);
		assertEquals(user, rows.subList(4, 7));
		assertEquals(10, cards().size());

		openFolder(s("private_folder"));
		assertEquals(0, cards().size());
		// An empty folder shows the list's empty view, and the title follows the opened folder.
		assertEquals(View.VISIBLE, fragment.getListView().getEmptyView().getVisibility());
		assertEquals(s("private_folder"), list.getTitle().toString());

		openFolder(s("samples_folder"));
		assertEquals(10, cards().size());
		assertTrue(cards().contains("Yahoo Account (Sample)"));
		assertEquals(View.GONE, fragment.getListView().getEmptyView().getVisibility());
	}

	@Test
	public void aRefreshAfterTheShownFolderIsGoneShowsAllCards() {
		openFolder(s("busines_folder"));
		// Folder "2" is put in the trash behind the list's back; the refresh broadcast must then
		// find the shown folder gone and fall back to all ten cards.
		CardRepository.moveFolderToTrash("2", list); // as a sync removing it would
		list.sendBroadcast(new Intent("com.lanlaro.service.receiver").putExtra("refresh", 1));
		idle();
		assertEquals(10, cards().size());
		assertEquals(s(R.string.all_cards_folder), list.getTitle().toString());
	}

	@Test
	public void searchFindsACardByPartOfItsNameAndNothingForAnUnknownWord() {
		SearchView search = (SearchView) ItemListActivity.optionsMenu.findItem(2).getActionView();
		// The search runs on the query text without a submit, and "yAHoo" finding "Yahoo" shows
		// that the match ignores case.
		search.setQuery("yAHoo", false);
		assertEquals(Arrays.asList("Yahoo Account (Sample)"), cards());
		search.setQuery("zebra", false);
		assertEquals(0, cards().size());
	}

	@Test
	public void actionModeActionsChangeTheLists() throws Exception {
		act("Yahoo Account (Sample)", 6); // favourite
		assertEquals(s(R.string.favorites_folder) + " 1", drawerRows().get(2));

		act("Yahoo Account (Sample)", 1); // duplicate
		assertEquals(s(R.string.all_cards_folder) + " 11", drawerRows().get(0));

		act("Facebook (Sample)", 2); // to the trash, after the confirmation
		clickOk();
		assertFalse(cards().contains("Facebook (Sample)"));
		assertEquals(s(R.string.trash_folder) + " 1", drawerRows().get(3));

		act("Note (Sample)", 4); // move to a folder
		clickDialogItem(s("busines_folder"));
		assertTrue(drawerRows().contains(s("busines_folder") + " 1"));

		openFolder(s(R.string.trash_folder));
		act("Facebook (Sample)", 7); // restore
		// Restoring sends the card back to no folder, so the trash view is empty and its count
		// drops to 0.
		assertEquals(0, cards().size());
		assertEquals(s(R.string.no_folder) + " 1", drawerRows().get(1));
		assertEquals(s(R.string.trash_folder) + " 0", drawerRows().get(3));

		openFolder(s(R.string.all_cards_folder));
		act("Yahoo Account (Sample)", 2);
		clickOk();
		openFolder(s(R.string.trash_folder));
		shadowOf(list).clickMenuItem(9); // empty the trash, after the confirmation
		clickOk();
		assertEquals(s(R.string.trash_folder) + " 0", drawerRows().get(3));
		// Counts traced: ten samples plus one duplicate make 11; Facebook went back to no folder,
		// so one Yahoo card is the only card left in the trash, and emptying it leaves 10.
		assertEquals(10, CardRepository.countCards());
	}

	@Test
	public void aFolderIsCreatedRenamedAndRemovedWithItsCardsInTheTrash() {
		shadowOf(list).clickMenuItem(4); // new folder
		saveFolderForm("Travel");
		assertTrue(drawerRows().contains("Travel 0"));
		// Card "0" goes into the new folder so the rename and the removal have a card to carry.
		CardRepository.setCardFolder("0", CardRepository.findFolderIdByName("Travel"));

		shadowOf(list).clickMenuItem(6); // edit folder
		clickDialogItem("Travel");
		saveFolderForm("Trips");
		assertTrue(drawerRows().contains("Trips 1"));
		assertFalse(drawerRows().contains("Travel 1"));

		shadowOf(list).clickMenuItem(5); // remove folder
		clickDialogItem("Trips");
		assertFalse(drawerRows().contains("Trips 1"));
		assertEquals(s(R.string.trash_folder) + " 1", drawerRows().get(3));
		// Removing the folder moves its card to "TP", which the trash row counts as 1.
		assertEquals("TP", CardRepository.getCard("0").getCodCarpeta());
	}

	@Test
	public void theLiteCardLimitCountsTheSelectedCards() throws Exception {
		act("Yahoo Account (Sample)", 1);
		act("Yahoo Account (Sample)", 1); // 12 cards: one more fits, a whole list more does not
		assertEquals(s(R.string.all_cards_folder) + " 12", drawerRows().get(0));

		act("Yahoo Account (Sample)", 5, 1); // select all, duplicate: 24 would pass the limit
		// Duplicating all 12 selected cards would make 24, so the count stays at 12 and the app
		// answers with a toast and the upgrade dialog.
		assertEquals(s(R.string.all_cards_folder) + " 12", drawerRows().get(0));
		assertEquals(s("card_limit_reached"), ShadowToast.getTextOfLatestToast());
		assertEquals(s("upgrade_title"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void twoPaneFolderListOpensAFolder() {
		// The sw600dp qualifier gives the two-pane layout, where the folders sit in their own list
		// fragment beside the cards.
		ListView folders = ((TableListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list_folder)).getListView();
		View samples = null;
		int position = 0;
		for (; position < folders.getAdapter().getCount(); position++) {
			samples = folders.getAdapter().getView(position, null, folders);
			if (((TextView) samples.findViewById(R.id.text_menu)).getText().equals(s("samples_folder"))) break;
		}
		assertEquals("10", ((TextView) samples.findViewById(R.id.text_menu_count)).getText());
		// Position 4 is the first row after the four fixed rows.
		folders.performItemClick(samples, 4, 4); // the first user folder, empty
		assertEquals(0, cards().size());
		folders.performItemClick(samples, position, position);
		assertEquals(10, cards().size());
		assertEquals(s("samples_folder"), list.getTitle().toString());

		// only the open folder's row is shown active
		idle();
		List<String> active = new ArrayList<>();
		for (int i = 0; i < folders.getChildCount(); i++) {
			View row = folders.getChildAt(i).findViewById(R.id.mainlayout);
			// A row counts as active when its background is a ColorDrawable with a non-zero
			// colour.
			if (row != null && row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() != 0) {
				active.add(((TextView) row.findViewById(R.id.text_menu)).getText().toString());
			}
		}
		assertEquals(Arrays.asList(s("samples_folder")), active);
	}

	/** Long-presses the card in the list and picks the action-mode items. */
	private void act(String card, int... actions) throws Exception {
		ListView cards = fragment.getListView();
		int position = cards().indexOf(card);
		// The long-click listener is called directly; the action mode is then read from the
		// fragment's private actionMode field and each id is run in the given order, and a renamed
		// field fails here with a reflection exception.
		cards.getOnItemLongClickListener().onItemLongClick(cards, null, position, position);
		java.lang.reflect.Field field = ItemListFragment.class.getDeclaredField("actionMode");
		field.setAccessible(true);
		ActionMode mode = (ActionMode) field.get(fragment);
		for (int action : actions) mode.getMenu().performIdentifierAction(action, 0);
		idle();
	}

	/** Fills the folder form that the list opened with a name and saves it; the list gets its answer. */
	private void saveFolderForm(String name) {
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		// The list must have asked for the folder form, template "TFD".
		assertEquals("TFD", open.getStringExtra("template"));
		Formularios form = Robolectric.buildActivity(Formularios.class, open).setup().get();
		ViewGroup fields = (ViewGroup) form.findViewById(R.id.form_fields);
		EditText description = null;
		// Walking backwards and keeping the last assignment leaves the first EditText in layout
		// order, the description; with no EditText the next line throws NullPointerException.
		for (int i = fields.getChildCount() - 1; i >= 0; i--) {
			if (fields.getChildAt(i) instanceof EditText) description = (EditText) fields.getChildAt(i);
		}
		description.setText(name);
		shadowOf(form).clickMenuItem(0);
		shadowOf(list).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idle();
	}

	private void clickOk() {
		// Presses the positive button of the newest alert dialog, then drains the looper so the
		// confirmed action is done.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void clickDialogItem(String text) {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's item labels must match the text exactly, and the index is checked before
		// the tap.
		int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(text);
		assertTrue(text, index >= 0);
		shadowOf(dialog).clickOnItem(index);
		idle();
	}

	private void openFolder(String name) {
		ListView drawer = drawerList(list.getWindow().getDecorView());
		int position = titles().indexOf(name);
		// A freshly built row view is passed along with the position taken from titles().
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		idle();
	}

	/** Each drawer row as "title count". */
	private List<String> drawerRows() {
		ListView drawer = drawerList(list.getWindow().getDecorView());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			rows.add(((TextView) row.findViewById(R.id.text_menu)).getText() + " " + ((TextView) row.findViewById(R.id.text_menu_count)).getText());
		}
		return rows;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		// lastIndexOf cuts off only the count, so names with spaces survive: "Travel 0" gives
		// "Travel".
		for (String row : drawerRows()) titles.add(row.substring(0, row.lastIndexOf(' ')));
		return titles;
	}

	private static ListView drawerList(View v) {
		// The drawer is told apart from other lists by holding the static
		// ItemListActivity.adapter, and it is found depth-first in the window's view tree.
		if (v instanceof ListView && ((ListView) v).getAdapter() == ItemListActivity.adapter) return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = drawerList(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The card titles the list shows. */
	private List<String> cards() {
		ListView cards = fragment.getListView();
		List<String> titles = new ArrayList<>();
		// A list with no adapter yet counts as showing no cards.
		for (int i = 0; cards.getAdapter() != null && i < cards.getAdapter().getCount(); i++) {
			View row = cards.getAdapter().getView(i, null, cards);
			titles.add(((TextView) row.findViewById(R.id.list_complex_title)).getText().toString());
		}
		return titles;
	}

	private String s(int id) {
		return list.getString(id);
	}

	private String s(String name) {
		// Looks a string up by its resource name; an unknown name gives identifier 0, and
		// getString then throws Resources.NotFoundException.
		return list.getString(list.getResources().getIdentifier(name, "string", list.getPackageName()));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
