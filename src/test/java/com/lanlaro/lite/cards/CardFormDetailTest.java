/*
 * Robolectric tests that walk the card screens the way a user does: the intent StartActivity
 * starts builds ItemListActivity, a tapped row builds ItemDetailActivity with its ViewPager, and
 * menu items start Formularios. Each form's result code and intent are handed back with
 * receiveResult. Nothing starts by itself, so every next activity is built from the intent its
 * predecessor recorded, and idle() drains the main looper after each step before anything is
 * asserted. Screens are checked through texts(), which gives the visible texts in layout order.
 */
package com.lanlaro.lite.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.TestData;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.Formularios;
import com.lanlaro.lite.main.ItemDetailActivity;
import com.lanlaro.lite.main.ItemDetailFragment;
import com.lanlaro.lite.main.ItemListActivity;
import com.lanlaro.lite.main.ItemListFragment;
import com.lanlaro.lite.main.StartActivity;
import com.lanlaro.lite.orm.Carpeta;
import com.sun.net.httpserver.HttpServer;

import imagesearchstub.ImageSearchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 15-17: add a card from a template, view it in the pager, edit it. */
@RunWith(RobolectricTestRunner.class)
public class CardFormDetailTest {

	private ItemListActivity list;

	@Before
	public void setUp() {
		TestData.createAccount(RuntimeEnvironment.getApplication());
		// Static state as a new process has it: the all-cards folder on screen, no cached pager list.
		CardRepository.currentFolderId = "TT";
		ItemDetailActivity.setCachedItems(null);
		// The launcher's route into the app: StartActivity opens the item list.
		Intent toList = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		list = Robolectric.buildActivity(ItemListActivity.class, toList).setup().get();
		idle();
	}

	@Test
	public void newCardFromTemplateIsSavedAndShownInItsFolder() {
		shadowOf(list).clickMenuItem(1); // New card
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // T01, "Web account"
		Intent open = shadowOf(list).getNextStartedActivity();
		Formularios form = Robolectric.buildActivity(Formularios.class, open).setup().get();

		// Fields in template order; the description is left empty, which the form does not refuse.
		List<String> texts = texts(form.findViewById(R.id.form_fields));
		// The generate button appears because texts() keeps every TextView subclass except
		// EditText, so buttons count and inputs do not.
		assertEquals(Arrays.asList("Description", "Username", "Password", form.getString(R.string.generate_password_button), "URL", "Notes"), texts);
		field(form, "Username").setText("jo@mail.example");
		shadowOf(form).clickMenuItem(0); // Save
		// The form finishes with result code 4, and receiveResult below hands that code and the
		// form's intent to the list as its activity result.
		assertEquals(4, shadowOf(form).getResultCode());
		assertTrue(form.isFinishing());

		shadowOf(list).receiveResult(open, 4, shadowOf(form).getResultIntent());
		idle();
		// Saved without a folder ("TS"), named after its template, and listed there.
		assertEquals("TS", shadowOf(form).getResultIntent().getStringExtra("carpeta"));
		ListView listView = ((ItemListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
		List<String> rows = new ArrayList<>();
		// Rows are built through the adapter with no recycled view, so every row is read even when
		// the list has not laid it out.
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			rows.addAll(texts(listView.getAdapter().getView(i, null, listView)));
		}
		assertTrue(rows.toString(), rows.contains("Web account"));
	}

	@Test
	public void cardOpensWithFieldsInTemplateOrderAndMaskedPassword() {
		ItemDetailActivity detail = openSampleCard("4"); // Wi-Fi sample, template T05
		ItemDetailFragment page = currentPage(detail);
		List<String> texts = texts(page.getView());
		// assertInOrder allows other texts between the expected ones, so labels and values only
		// need to keep their relative order.
		assertInOrder(texts, "WIFI Network (Sample)", "Wi-Fi network", "NETWORK NAME (SSID)", "BTHomeHub2-ABCD",
				"SECURITY", "WEP", "PASSWORD", "PROXY SETTINGS", "PROXY PORT", "8080", "IP SETTINGS", "Static", "NOTES");

		// The match is on getText, which the password mask leaves unchanged, so the field is found
		// while it is masked.
		TextView password = findText(page.getView(), "9957AF4A793605440E4C81C420");
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		shadowOf(detail).clickMenuItem(1); // show passwords
		assertNull(password.getTransformationMethod());
		shadowOf(detail).clickMenuItem(1); // hide again
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		shadowOf(detail).clickMenuItem(8); // Share: the card's text as the page built it
		// Share starts a chooser for a result, and the text to share sits in the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.startsWith("DESCRIPTION : WIFI Network (Sample)\nNETWORK NAME (SSID) : BTHomeHub2-ABCD\n"));
	}

	@Test
	public void editingChangesAFieldAndItShows() {
		ItemDetailActivity detail = openSampleCard("4");
		shadowOf(detail).clickMenuItem(3); // Edit
		Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
		Formularios form = Robolectric.buildActivity(Formularios.class, open).setup().get();
		assertEquals("WIFI Network (Sample)", field(form, "Description").getText().toString());
		assertEquals("8080", field(form, "Proxy port").getText().toString());
		field(form, "Proxy port").setText("3128");
		shadowOf(form).clickMenuItem(0); // Save

		// The form's own result code and intent are returned, as the system would return them
		// after Save.
		shadowOf(detail).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idle();
		List<String> texts = texts(currentPage(detail).getView());
		assertInOrder(texts, "PROXY PORT", "3128", "IP SETTINGS", "Static");
		// The old value must be gone from the page, not merely followed by the new one.
		assertTrue(!texts.contains("8080"));
	}

	@Test
	public void aCardMovedToAnotherFolderInTheFormLeavesThePagerOfItsOldFolder() {
		((ItemListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list)).reloadList("3", null); // the samples folder, as its drawer row opens it
		ItemDetailActivity detail = openSampleCard("4");
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		assertEquals(10, pager.getAdapter().getCount());
		shadowOf(detail).clickMenuItem(3); // Edit
		Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
		Formularios form = Robolectric.buildActivity(Formularios.class, open).setup().get();
		shadowOf(form).clickMenuItem(2); // Folder: the user folder "1"
		idle();
		List<Carpeta> folders = CardRepository.getFolders("T", 1);
		int index = 0;
		while (!folders.get(index).getKey().equals("1")) index++;
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		shadowOf(form).clickMenuItem(0); // Save

		shadowOf(detail).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idle();
		// The moved card leaves the pager, so its count goes from 10 to 9, and the pager then
		// shows another card that currentItem agrees with.
		assertEquals(9, pager.getAdapter().getCount());
		String shown = currentPage(detail).getArguments().getString("data_detail");
		assertNotEquals("4", shown);
		assertEquals(shown, detail.currentItem.getKey());
	}

	@Test
	public void aSyncThatRemovesAnEarlierCardKeepsTheShownCard() {
		ItemDetailActivity detail = openSampleCard("4");
		// Moving the list's first card to "TP" shifts the later pages down by one; the broadcast
		// with SYNC_STATUS 1 then makes the screen reload as it does after a sync.
		CardRepository.setCardFolder(ItemListFragment.items.get(0).getKey(), "TP"); // as a sync moving it to the trash would
		detail.sendBroadcast(new Intent("com.lanlaro.service.receiver").putExtra("SYNC_STATUS", 1));
		idle();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Ten cards become nine, yet both the page and currentItem must still be card "4", not
		// whatever card now sits at its old index.
		assertEquals(9, pager.getAdapter().getCount());
		assertEquals("4", currentPage(detail).getArguments().getString("data_detail"));
		assertEquals("4", detail.currentItem.getKey());
	}

	@Test
	public void theIconPickerSearchesTheWebAgainWhenTheFormIsRecreated() throws Exception {
		File folder = Files.createTempDirectory("icons").toFile();
		Files.write(new File(folder, "wifi.png").toPath(), new byte[] {1, 2, 3});
		// Port 0 lets the system pick a free port; the folder's single three-byte file should come
		// back as the one web result.
		HttpServer server = ImageSearchServer.start(folder, 0);
		try {
			// The property points the app's image search at this server; the finally block clears
			// it so no later test sees it.
			System.setProperty("image_search_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/customsearch/v1?");
			ItemDetailActivity detail = openSampleCard("4");
			shadowOf(detail).clickMenuItem(3); // Edit
			ActivityController<Formularios> form = Robolectric.buildActivity(Formularios.class, shadowOf(detail).getNextStartedActivityForResult().intent).setup();
			form.get().findViewById(R.id.form_icon).performClick();
			idle();
			assertEquals(1, TestData.webResults(form.get()).size());
			// recreate() destroys the form and rebuilds it from its saved state, and the new
			// form's picker must answer with the same single result, served under /files/.
			form.recreate(); // the device is rotated
			idle();
			assertEquals(Arrays.asList("http://127.0.0.1:" + server.getAddress().getPort() + "/files/wifi.png"), TestData.webResults(form.get()));
			form.get().finish();
			form.destroy();
			assertNull(AppSettings.iconSearchDescription); // the closed editor leaves nothing for the next search
		} finally {
			server.stop(0);
			System.clearProperty("image_search_url");
		}
	}

	/** Taps the card {@code key} in the list, as the user does, and starts the pager it opens. */
	private ItemDetailActivity openSampleCard(String key) {
		// ItemListFragment.items holds the cards in list order, so the key's index is the row
		// position; a key that is not listed ends in IndexOutOfBoundsException.
		ListView listView = ((ItemListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
		int position = 0;
		while (!ItemListFragment.items.get(position).getKey().equals(key)) position++;
		listView.performItemClick(null, position, position);
		Intent open = shadowOf(list).getNextStartedActivity();
		ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, open).setup().get();
		idle();
		return detail;
	}

	private static ItemDetailFragment currentPage(ItemDetailActivity detail) {
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// instantiateItem hands back the fragment already made for that position, so this reads
		// the page on screen instead of building a new one.
		return (ItemDetailFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
	}

	/** The form's input that follows the label {@code label}. */
	private static EditText field(Formularios form, String label) {
		ViewGroup fields = (ViewGroup) form.findViewById(R.id.form_fields);
		// The last child is skipped because a label needs an input after it; when that input is
		// wrapped in a layout, its first child is taken as the EditText.
		for (int i = 0; i < fields.getChildCount() - 1; i++) {
			View v = fields.getChildAt(i);
			if (!(v instanceof EditText) && v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
				View next = fields.getChildAt(i + 1);
				return (EditText) (next instanceof EditText ? next : ((ViewGroup) next).getChildAt(0));
			}
		}
		throw new AssertionError("no field " + label);
	}

	private static void assertInOrder(List<String> texts, String... expected) {
		// Each search starts just after the previous match: for texts [A, B, C] and expected B, C,
		// B is found at 1 so at = 1, then C is found at 0 in [C] so at = 2.
		int at = -1;
		for (String e : expected) {
			int next = texts.subList(at + 1, texts.size()).indexOf(e);
			assertTrue(e + " not in order in " + texts, next >= 0);
			at += next + 1;
		}
	}

	/** The texts of the visible views under {@code v}, in layout order (inputs and buttons too). */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// A view that is not VISIBLE hides its whole subtree, so nothing under it is collected.
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && !(v instanceof EditText)) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	private static TextView findText(View v, String text) {
		// Searches depth-first in child order; the first exact match wins, and null means there is
		// none.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so posted work is done before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
