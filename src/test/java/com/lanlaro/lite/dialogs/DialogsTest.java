/*
 * Drives the card list and card form through Robolectric as a user would: setUp follows the
 * launcher's chain of started activities until the list is up, long presses reach a card's action
 * mode, and each form is built from the intent the list started. The icon tests read the GridView
 * inside ImageSearchDialog, whose adapter is swapped as the user moves from icons to colours or as
 * web results arrive, so every check re-reads getAdapter. Web search goes to a local
 * ImageSearchServer named through the image_search_url system property. Main-looper work runs only
 * on idle(), so every action is followed by it.
 */
package com.lanlaro.lite.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.TestData;
import com.lanlaro.lite.main.CardFormatter;
import com.lanlaro.lite.main.Formularios;
import com.lanlaro.lite.main.InitActivity;
import com.lanlaro.lite.main.ItemListActivity;
import com.lanlaro.lite.main.ItemListFragment;
import com.lanlaro.lite.orm.Tarjeta;
import com.sun.net.httpserver.HttpServer;

import imagesearchstub.ImageSearchServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 20 (icon picker, with web results from the search stand-in) and 21 (password generator). */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * The list activity and its fragment reached in setUp; the fragment's card list and its icon
	 * and colour arrays are static.
	 */
	private ItemListActivity list;
	private ItemListFragment fragment;

	@Before
	public void setUp() throws Exception {
		TestData.createAccount(RuntimeEnvironment.getApplication());
		// from the launcher: InitActivity -> StartActivity -> ItemListActivity
		Activity a = Robolectric.buildActivity(InitActivity.class).setup().get();
		// Each activity is built from the intent its predecessor started, then the looper is
		// drained so that its own start gets recorded; a chain that stops early hands a null
		// intent to the next step and fails.
		while (!(a instanceof ItemListActivity)) {
			Intent next = shadowOf(a).getNextStartedActivity();
			a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			idle();
		}
		list = (ItemListActivity) a;
		fragment = (ItemListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int indexOf(String description) {
		// Searches the shared list by decrypted description and fails, naming the description,
		// when it is absent.
		for (int i = 0; i < ItemListFragment.items.size(); i++) {
			Tarjeta t = ItemListFragment.items.get(i);
			if (description.equals(CardFormatter.decryptField(t.getDescripcion(), t.getIv()))) return i;
		}
		throw new AssertionError(description);
	}

	/** Long press on the card, then the action mode's menu item. */
	private void cardAction(int index, int menuId) throws Exception {
		// The listener is called directly with a null view; the action mode it starts is private,
		// so it is read by reflection to fire a menu item by id.
		fragment.getListView().getOnItemLongClickListener().onItemLongClick(fragment.getListView(), null, index, index);
		java.lang.reflect.Field f = ItemListFragment.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		((ActionMode) f.get(fragment)).getMenu().performIdentifierAction(menuId, 0);
		idle();
	}

	/** Action mode "edit" on the card: the form the list starts. */
	private Formularios openForm(String description) throws Exception {
		// Menu id 0 is the edit action; the form intent it records is then built by hand.
		cardAction(indexOf(description), 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		Formularios form = Robolectric.buildActivity(Formularios.class, intent).setup().get();
		idle();
		return form;
	}

	private static GridView grid(ImageSearchDialog d) {
		return (GridView) d.getDialog().findViewById(R.id.photogridview);
	}

	private static void click(GridView g, int position) {
		// Clicks with a null view, the position doubling as row id.
		g.performItemClick(null, position, position);
		idle();
	}

	@Test
	public void iconAndColourChosenFromTheList_changeTheCardInTheList() throws Exception {
		int index = indexOf("Note (Sample)");
		String key = ItemListFragment.items.get(index).getKey();
		// Menu id 3 opens the picker as a dialog tagged "ItemListFragment".
		cardAction(index, 3);
		ImageSearchDialog d = (ImageSearchDialog) list.getSupportFragmentManager().findFragmentByTag("ItemListFragment");
		GridView g = grid(d);
		ImageAdapter icons = (ImageAdapter) g.getAdapter();
		// The first click picks an icon by its asset path; the grid then shows colours instead,
		// one cell per entry of colors.
		int pos = icons.items.indexOf("images/yahoo.png");
		click(g, pos);
		ImageAdapter colours = (ImageAdapter) g.getAdapter();
		assertEquals(colours.colors.length, colours.getCount());
		int colour = colours.colors[3];
		// Position 3 chooses colors[3].
		click(g, 3);

		// The card is found again by key, not by the earlier index; itemIcons and itemColors run
		// parallel to items, and the colour is kept as the decimal string of its int.
		for (int i = 0; i < ItemListFragment.items.size(); i++) {
			if (ItemListFragment.items.get(i).getKey().equals(key)) {
				assertEquals("images/yahoo.png", ItemListFragment.itemIcons[i]);
				assertEquals(Integer.toString(colour), ItemListFragment.itemColors[i]);
				return;
			}
		}
		fail("card gone from the list");
	}

	/** Opens the form's icon picker and waits for the web search to answer; the grid's icons. */
	private ImageAdapter webIcons(Formularios form) throws Exception {
		form.findViewById(R.id.form_icon).performClick();
		idle();
		// Opened from the form, the picker is tagged "FormActivity".
		ImageSearchDialog d = (ImageSearchDialog) form.getSupportFragmentManager().findFragmentByTag("FormActivity");
		GridView g = grid(d);
		// the answer is kept in searchResults and shown in a new grid
		TestData.webResults(form);
		return (ImageAdapter) g.getAdapter();
	}

	@Test
	public void iconPicker_searchesTheWebByTheCardsNameOrElseItsAddress() throws Exception {
		// Two files in a temporary folder become the server's results; port 0 lets the system pick
		// a free port, read back from the server's address.
		File folder = Files.createTempDirectory("icons").toFile();
		Files.write(new File(folder, "yahoo.png").toPath(), new byte[] {1, 2, 3});
		Files.write(new File(folder, "acme.png").toPath(), new byte[] {4, 5, 6});
		HttpServer server = ImageSearchServer.start(folder, 0);
		String files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
		try {
			// Points the app's image search at the local server; cleared in finally so it does not
			// leak into later tests.
			System.setProperty("image_search_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/customsearch/v1?");
			ImageAdapter found = webIcons(openForm("Yahoo Account (Sample)"));
			// A named card puts the server's matching file first and still offers the built-in
			// notepad template.
			assertEquals(files + "yahoo.png", found.items.get(0));
			assertTrue(found.items.contains("templates/notepad.png"));

			ImageAdapter none = webIcons(openForm("Note (Sample)"));
			// Searching by the note card's name is expected to bring no web result, only built-in
			// entries.
			for (String item : none.items) assertFalse(item, item.startsWith("http"));
			assertTrue(none.items.contains("templates/notepad.png"));

			// no name yet, only the web address: searched by the address's domain, with its favicon
			Formularios form = openForm("Wikipedia URL (Sample)");
			// formViews is declared on AppConfig and read from the form, so the form is an
			// AppConfig; it maps field names to their EditText views.
			java.lang.reflect.Field views = com.lanlaro.lite.activities.AppConfig.class.getDeclaredField("formViews");
			views.setAccessible(true);
			java.util.Map<?, ?> fields = (java.util.Map<?, ?>) views.get(form);
			((EditText) fields.get("field_description")).setText("");
			((EditText) fields.get("url_url_field")).setText("www.acme.example");
			ImageAdapter byAddress = webIcons(form);
			assertEquals(java.util.Arrays.asList(files + "acme.png", "http://www.acme.example/favicon.ico"), byAddress.items.subList(0, 2));
		} finally {
			server.stop(0);
			System.clearProperty("image_search_url");
		}
	}

	private static Button buttonWithText(ViewGroup v, String text) {
		// Depth-first search of the view tree for a Button whose text equals the label; null when
		// none matches.
		for (int i = 0; i < v.getChildCount(); i++) {
			View c = v.getChildAt(i);
			if (c instanceof Button && text.contentEquals(((Button) c).getText())) return (Button) c;
			if (c instanceof ViewGroup && buttonWithText((ViewGroup) c, text) != null) return buttonWithText((ViewGroup) c, text);
		}
		return null;
	}

	@Test
	public void generator_givesTheChosenLengthFromTheChosenSets_intoTheFormField() throws Exception {
		Formularios form = openForm("Yahoo Account (Sample)");
		// The generate button is found by its label among the form's fields; its parent's first
		// child is the field it fills.
		Button generate = buttonWithText((ViewGroup) form.findViewById(R.id.form_fields), form.getString(R.string.generate_password_button));
		EditText field = (EditText) ((ViewGroup) generate.getParent()).getChildAt(0);
		generate.performClick();
		idle();
		AlertDialog d = (AlertDialog) ((PasswordGenerateDialog) form.getSupportFragmentManager()
				.findFragmentByTag("PasswordGenerateDialog")).getDialog();
		((CheckBox) d.findViewById(R.id.check_09)).performClick();
		((CheckBox) d.findViewById(R.id.check_SIM)).performClick();
		((SeekBar) d.findViewById(R.id.seekBar1)).setProgress(12); // 4 + 12
		TextView shown = (TextView) d.findViewById(R.id.text_gen_pass);
		assertTrue(shown.getText().toString(), shown.getText().toString().matches("[A-Za-z]{16}"));

		// nothing chosen: digits
		((CheckBox) d.findViewById(R.id.check_AZMA)).performClick();
		((CheckBox) d.findViewById(R.id.check_AZMI)).performClick();
		assertTrue(shown.getText().toString().matches("[0-9]{16}"));

		((CheckBox) d.findViewById(R.id.check_AZMI)).performClick();
		String password = shown.getText().toString();
		assertTrue(password.matches("[a-z]{16}"));
		// OK copies the shown password into the form field.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(password, field.getText().toString());
	}
}
