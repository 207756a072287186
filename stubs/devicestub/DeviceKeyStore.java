/*
 * Stand-in for the device's key store (the "AndroidKeyStore" security provider), which Robolectric, the host
 * here, lacks: AES keys generated for an alias and held in memory under it, as FingerprintAuth asks for them.
 * The host installs it (Security.addProvider(new DeviceKeyStore())): StartApp, and the fingerprint test.
 */
package devicestub;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DeviceKeyStore extends Provider {
	/**
	 * Keys live only in this process's memory and are shared by every store instance, unlike the
	 * device's key store, which keeps them across runs.
	 */
	static final Map<String, Key> KEYS = new HashMap<>();

	public DeviceKeyStore() {
		super("AndroidKeyStore", 1.0, "stand-in for the device key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	public static class Generator extends KeyGeneratorSpi {
		private String a;

		@Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
			a = ((KeyGenParameterSpec) spec).getKeystoreAlias();
		}
		@Override protected void engineInit(SecureRandom random) { }
		@Override protected void engineInit(int size, SecureRandom random) { }
		/**
		 * Always a 256-bit key whatever size or spec options were given, and its bytes can be read
		 * back, unlike device keys.
		 */
		@Override protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(a, key);
			return key;
		}
	}

	public static class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
		@Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
		@Override public void engineLoad(InputStream s, char[] p) { }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
		@Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
		@Override public void engineSetKeyEntry(String a, Key key, char[] p, Certificate[] c) { KEYS.put(a, key); }
		@Override public void engineSetKeyEntry(String a, byte[] key, Certificate[] c) { }
		@Override public void engineSetCertificateEntry(String a, Certificate c) { }
		@Override public Certificate[] engineGetCertificateChain(String a) { return null; }
		@Override public Certificate engineGetCertificate(String a) { return null; }
		@Override public Date engineGetCreationDate(String a) { return null; }
		@Override public boolean engineIsCertificateEntry(String a) { return false; }
		@Override public String engineGetCertificateAlias(Certificate c) { return null; }
		@Override public void engineStore(OutputStream s, char[] p) { }
	}
}
