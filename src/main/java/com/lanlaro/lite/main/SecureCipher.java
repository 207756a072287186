/*
 * Encrypts with AES-CBC under a key derived with PBKDF2. initKey takes its salt from
 * CardFormatter, or stores a new random salt there when AppSettings says keys are being generated.
 * It then initialises the shared cipher with a random IV and stores that IV as hex in
 * CardFormatter, and encryptString uses this cipher. encryptFile builds its own cipher with a
 * fresh IV on each call and writes the IV first, in the layout FileCrypto reads back. initKey must
 * run before either method.
 */
package com.lanlaro.lite.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class SecureCipher { 
	
	private static SecureCipher instance = null;
	private static AppSettings settings = null;
	private CardFormatter keyStore = null;
	private final int bufferSize = 1024;
	private SecretKeySpec secretKey = null;

	Cipher cipher = null;
	

	protected SecureCipher() {
       
       
    }

    
    public static synchronized SecureCipher getInstance() {
        if (instance == null) {
            instance = new SecureCipher();
           
        }
        return instance;
    }

	private synchronized byte[] generateIv () throws NoSuchAlgorithmException
	{

	    // 16 bytes matches the AES block size, which CBC requires for an IV.
	    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
	    byte[] iv = new byte[16];
	    random.nextBytes(iv);
	    return iv;
	}

    
    public synchronized void encryptFile(File srcFile, File destFile) throws IOException, BadPaddingException, IllegalBlockSizeException
    {
        long res = 0;
        final int bufferSize =  1024;
        byte[] buffer = new byte[bufferSize];

        Cipher fileCipher;
        try {
            fileCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Each file gets its own cipher and IV, separate from the string cipher whose IV is
            // stored in CardFormatter; security exceptions are wrapped in IOException.
            fileCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(generateIv()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        
        FileOutputStream out = new FileOutputStream(destFile);
       
        FileInputStream in = null;
        try {
            in = new FileInputStream(srcFile);
            // The output is the 16 IV bytes followed by the ciphertext. The ciphertext length is
            // the plaintext length rounded up to the next multiple of 16, and a full padding block
            // is added when the length is already a multiple of 16. For example, 20 bytes give 16
            // + 32 = 48 bytes, and 32 bytes give 16 + 48 = 64 bytes.
            out.write(fileCipher.getIV());
            int bytesRead;
           
            while ((bytesRead = in.read(buffer))>0)
            {
                res += bytesRead;
                byte[] chunk = new byte[bytesRead];
                for (int i = 0; i < bytesRead; i++)
                {
                    chunk[i] = buffer[i];
                    
                }
                
                // update can return null while less than one block is buffered, so only non-null
                // output is written.
                byte[] ret = fileCipher.update(chunk);
                if (ret != null) out.write(ret);
            }
            
            byte[] ret = fileCipher.doFinal();
            if (ret != null) out.write(ret);
            
            out.flush();
            in.close();
            out.close();
        } finally {
            if (in != null) in.close();
            out.close();
        }
    }


    
    
    
    
    
    
    public synchronized void initKey( String password) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

    	settings = AppSettings.getInstance();
    	keyStore = CardFormatter.getInstance();
    	
    	
		byte[] salt = null;
		// A generated salt is 512 random bytes, stored as 1024 hex characters. Otherwise the
		// stored hex is decoded, and a decode error is only printed.
		if (settings.isGeneratingKeys()){
			  salt = new byte[512];
		        new SecureRandom().nextBytes(salt);
		        keyStore.setSalt(Hex.encodeHexString(salt));
			
		}else{
    	
    	try {
			salt = Hex.decodeHex(keyStore.getSalt().toCharArray());
		} catch (DecoderException ex) {
			ex.printStackTrace();
		}
		
		}
        
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 4000, 256);
        SecretKey tmp = factory.generateSecret(spec);
        SecretKeySpec secret = new SecretKeySpec(tmp.getEncoded(), "AES");
        secretKey = secret;
        

        byte[] iv = null;
        try {
			 iv = generateIv();
		} catch (GeneralSecurityException ex) {
			ex.printStackTrace();
		}
        IvParameterSpec ivspec = new IvParameterSpec(iv);


		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        
        

		try {
			cipher.init(Cipher.ENCRYPT_MODE, secret, ivspec);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
          
        
    	// Storing this IV lets string ciphertext be decrypted later with decryptString(hex,
    	// hexIv).
    	keyStore.setIv(Hex.encodeHexString(cipher.getIV()));
        
    }
    
    
/**
 * doFinal returns the cipher to its initialised key and IV, so every string is encrypted with the
 * one IV that initKey stored. Failures are printed and give null.
 */
public synchronized String encryptString(String plain)
{
	
    
    
    String ret =  null;
        try
        {
          
        	// getBytes uses the platform default charset, the same charset the decryptors use to
        	// rebuild the String.
        	byte[] plainBytes = plain.getBytes();

        	
        	byte[] encryptedBytes = cipher.doFinal(plainBytes);
            ret = Hex.encodeHexString(encryptedBytes);
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
           e.printStackTrace();
        }

        
        
    
    return ret;
}

    

}
