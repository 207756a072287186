/*
 * Exercises the card store end to end under Robolectric: each test starts from a new account
 * holding system folders, user folders and ten sample cards in folder "3", then drives
 * CardRepository and reads results back through CardFormatter, which decrypts each stored field
 * with the session key and the row's IV. One test drops and rebuilds that key by unlocking, one
 * moves cards through folders and purges them, one duplicates cards, and the last checks
 * PasswordHash and key derivation directly. The helpers need a session key, which the account
 * creation in setUp leaves in place.
 */
package com.lanlaro.lite.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;

import com.lanlaro.lite.TestData;
import com.lanlaro.lite.main.CardFormatter;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.CryptoHelper;
import com.lanlaro.lite.main.FileCrypto;
import com.lanlaro.lite.main.SecureCipher;
import com.lanlaro.lite.orm.Carpeta;
import com.lanlaro.lite.orm.Tarjeta;
import com.lanlaro.lite.util.PasswordHash;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The app's timestamps come from Robolectric's clock, which stands still until advanced, as a fast device's
// clock does within one millisecond: duplicating several cards then has to cope with one timestamp.
@Config(instrumentedPackages = "com.lanlaro.lite.main")
public class CardDatabaseTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// Gives the app's clock a realistic starting time instead of Robolectric's own; from here
		// it does not move on its own.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Every test begins with a created account: database, folders, samples and an unlocked
		// session key.
		TestData.createAccount(ctx);
	}

	/**
	 * Decrypts the card's data blob with the card's own IV, parses it as JSON and returns one
	 * member; a missing member throws JSONException and fails the test.
	 */
	private static String field(Tarjeta card, String name) throws Exception {
		return new JSONObject(CardFormatter.decryptField(card.getData(), card.getIv())).getString(name);
	}

	private static void assertSamplesReadable() throws Exception {
		List<Tarjeta> cards = CardRepository.getCardsInFolder("3");
		assertEquals(10, cards.size());
		for (Tarjeta card : cards) {
			// Each sample's description is stored twice, as its own column and inside the data
			// JSON; both must decrypt to the same text under the current key.
			assertEquals(CardFormatter.decryptField(card.getDescripcion(), card.getIv()), field(card, "field_description"));
		}
		assertEquals("V5T18P3$u31", field(CardRepository.getCard("0"), "login_password_field"));
	}

	@Test
	public void createDatabase_makesFoldersPreferencesAndSampleCards() throws Exception {
		assertTrue(CardRepository.databaseExists(ctx));
		for (String system : new String[] {"TT", "TS", "TF", "TP"}) {
			Carpeta f = CardRepository.getFolder(system);
			assertEquals(system, f.getTipo());
			assertEquals(Integer.valueOf(0), f.getOpcionBorrar());
		}
		// getFolders with "T" and 1 is expected to list three folders, the user folders beside the
		// four system ones.
		assertEquals(3, CardRepository.getFolders("T", 1).size());
		assertEquals("1", CardRepository.findFolderIdByName("Private"));
		assertEquals("3", CardRepository.findFolderIdByName("Samples"));
		Carpeta samples = CardRepository.getFolder("3");
		assertEquals("Samples", new JSONObject(CardFormatter.decryptField(samples.getData(), samples.getIv())).getString("field_description"));
		// The failed-login counter comes back as a string, "0" on a new account.
		assertEquals("0", CardRepository.getFailedLoginCount());
		assertEquals(10, CardRepository.countCards());
		assertSamplesReadable();
		assertEquals("Yahoo Account (Sample)", CardFormatter.decryptField(CardRepository.getCard("0").getDescripcion(), CardRepository.getCard("0").getIv()));
	}

	@Test
	public void unlock_afterKeysForgotten_needsTheRightPassword() throws Exception {
		// Dropping the in-memory keys imitates a cold start: the stored rows remain but cannot be
		// read until an unlock.
		TestData.forgetKeys();
		assertNull(CardFormatter.getSecretKey());
		// A wrong password must not set a key, so the next check still sees null.
		assertFalse(TestData.unlock(ctx, "Kettle-Blue-43"));
		assertNull(CardFormatter.getSecretKey());
		assertTrue(TestData.unlock(ctx, TestData.PASSWORD));
		assertNotNull(CardFormatter.getSecretKey());
		assertSamplesReadable();
		// the vault's images: encrypted by SecureCipher, decrypted by FileCrypto under the same session key
		File plain = new File(ctx.getCacheDir(), "p.jpg"), enc = new File(ctx.getCacheDir(), "e"), out = new File(ctx.getCacheDir(), "o");
		Files.write(plain.toPath(), "image bytes".getBytes());
		// Files go through the SecureCipher and FileCrypto singletons rather than CardFormatter;
		// the round trip works only if both took their key from this unlock.
		SecureCipher.getInstance().encryptFile(plain, enc);
		FileCrypto.getInstance().decryptFile(enc, out);
		assertEquals("image bytes", new String(Files.readAllBytes(out.toPath())));
		// what is written after an unlock is readable after the next one
		CardRepository.getFolders("T", 1);
		// With null and "folder" a new folder is saved and its id returned, for comparison after
		// the next unlock.
		String folder = CardRepository.saveFolderFromJson(new JSONObject("{\"field_description\":\"Bank\"}"), null, "folder");
		TestData.forgetKeys();
		assertTrue(TestData.unlock(ctx, TestData.PASSWORD));
		// Finding "Bank" under the same id after a second unlock shows that data written under one
		// session's key reads back under the next.
		assertEquals(folder, CardRepository.findFolderIdByName("Bank"));
	}

	@Test
	public void favouritesTrashAndPurge_counts() throws Exception {
		// Counts traced: favourites 0 and 1 make TF 2; moving 1 to TP drops TF to 1 and leaves TT
		// 9 and TP 1, so a card in TP leaves both; deleting it removes the row, leaving 9 of 10.
		CardRepository.setCardFavorite("0", true);
		CardRepository.setCardFavorite("1", true);
		assertEquals(2, CardRepository.countCardsInFolder("TF"));
		CardRepository.setCardFolder("1", "TP");
		assertEquals(1, CardRepository.countCardsInFolder("TF"));
		assertEquals(9, CardRepository.countCardsInFolder("TT"));
		assertEquals(1, CardRepository.countCardsInFolder("TP"));
		CardRepository.deleteCard("1");
		assertEquals(0, CardRepository.countCardsInFolder("TP"));
		assertEquals(9, CardRepository.countCards());

		// After cards 2 and 4 are moved, TT counts 8 of the 9 cards, so the test expects exactly
		// one of these moves to take its card out of the TT count.
		CardRepository.setCardFolder("2", "BC");
		CardRepository.setCardFolder("4", "gone");
		assertEquals(8, CardRepository.countCardsInFolder("TT"));
		// A 30-day purge deletes nothing yet, but the card in "gone" ends up in TS.
		CardRepository.purgeOldCards(30);
		assertEquals(9, CardRepository.countCards());
		assertEquals("TS", CardRepository.getCard("4").getCodCarpeta());
		// Real time moves on a few milliseconds before a zero-day purge, which must delete card 2
		// from BC and leave 8 cards.
		Thread.sleep(5);
		CardRepository.purgeOldCards(0);
		assertEquals(8, CardRepository.countCards());
		assertNull(CardRepository.getCard("2"));
	}

	@Test
	public void duplicateSelection_copiesEveryCard() throws Exception {
		for (String key : new String[] {"0", "1", "2", "3", "4"}) {
			// Each duplicate must return non-null even though, with the frozen clock, all five
			// copies can share one timestamp.
			assertNotNull(CardRepository.duplicateCard(key));
		}
		// Copying 5 cards into folder 3 gives 10 + 5 = 15; the Yahoo card then appears twice, as
		// the original and its copy.
		assertEquals(15, CardRepository.countCardsInFolder("3"));
		int yahoo = 0;
		for (Tarjeta card : CardRepository.getCardsInFolder("3")) {
			if ("Yahoo Account (Sample)".equals(field(card, "field_description"))) yahoo++;
		}
		assertEquals(2, yahoo);
	}

	@Test
	public void cipher2CheckAndDecryptOnWrongKey() {
		// The same password hashed with two random 10-character salts must give different strings,
		// and the check is case-sensitive.
		String stored = PasswordHash.hash("Kettle", PasswordHash.randomString(10));
		assertTrue(PasswordHash.checkPassword("Kettle", stored));
		assertFalse(PasswordHash.checkPassword("kettle", stored));
		assertFalse(stored.contains("Kettle"));
		assertNotEquals(stored, PasswordHash.hash("Kettle", PasswordHash.randomString(10)));

		// "secret" under PBKDF2("right", salt) with a fixed IV
		String salt = "0123456789abcdef", iv = "00112233445566778899aabbccddeeff", hex = "5a7192b7b1774a53004e2059f480144e";
		// The order matters: deriveKey uses whatever salt and password were set before it.
		CardFormatter.setSalt(salt);
		CardFormatter.setPassword("right");
		CardFormatter.deriveKey();
		assertEquals("secret", CardFormatter.decrypt(hex, iv));
		// CryptoHelper holds its own salt, password and key, derived here from the right password.
		CryptoHelper.setSalt(salt);
		CryptoHelper.setPassword("right");
		CryptoHelper.deriveKey();
		// Re-deriving CardFormatter with the wrong password replaces only its key: decrypt then
		// yields null, decryptField turns that failure into an empty result, and CryptoHelper
		// still decrypts.
		CardFormatter.setPassword("wrong");
		CardFormatter.deriveKey();
		assertNull(CardFormatter.decrypt(hex, iv));
		assertEquals("", CardFormatter.decryptField(hex, iv));
		assertEquals("secret", CryptoHelper.decrypt(hex, iv));
	}
}
