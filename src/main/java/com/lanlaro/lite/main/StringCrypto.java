/*
 * Decrypts hex strings with AES-CBC. initKey derives the same PBKDF2 AES key as SecureCipher from
 * a password and hex salt and creates an uninitialised cipher. decryptString then re-initialises
 * that cipher with the IV passed to it on each call, and getSecretKey returns the derived key.
 * initKey must run before decryptString or setIv.
 */
package com.lanlaro.lite.main;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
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

public class StringCrypto { 
	
	private static StringCrypto instance = null;
	
	private SecretKey secretKey = null;
	Cipher cipher = null;
	

	protected StringCrypto() {
       
       
    }

    
    public static synchronized StringCrypto getInstance() {
        if (instance == null) {
            instance = new StringCrypto();
           
        }
        return instance;
    }
	
    
    /**
     * Decode and init exceptions are printed, not thrown, so the caller gets no signal that the IV
     * was not applied.
     */
    public void setIv(String hexIv) {
		byte[] encoded = null;
		try {
			encoded = Hex.decodeHex(hexIv.toCharArray());
		} catch (DecoderException e0) {
			e0.printStackTrace();
		}
		
		
		try {
			cipher.init(Cipher.DECRYPT_MODE, secretKey,
					new IvParameterSpec(encoded));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException ex) {
			ex.printStackTrace();

		}
	}
    
    
    /**
     * Uses 4000 iterations and a 256-bit key, so the key matches one derived by SecureCipher from
     * the same password and salt; an invalid salt throws DecoderException.
     */
    public void initKey(String password, String salt) throws DecoderException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

    	
    	byte[] saltBytes = Hex.decodeHex(salt.toCharArray());
    	
    	SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		KeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, 4000, 256);
		SecretKey tmp;
		tmp = factory.generateSecret(spec);
		
		secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
              
    }

    public SecretKey getSecretKey() {
    	return secretKey;
    }


/**
 * Takes ciphertext hex and IV hex, such as the output of SecureCipher.encryptString and the IV it
 * stored. Returns null for null hex, for invalid hex, and when padding fails; the text is rebuilt
 * with the platform default charset.
 */
public  String decryptString(String hex,String hexIv)
{

    
    String ret = null;
    
    byte[] encodedBytes = null;
    if (hex != null)
    {
        char[] arrChar = hex.toCharArray();
       
        try {
			encodedBytes = Hex.decodeHex(arrChar);
        
	        try
	        {
	        	
	        	
	        	setIv(hexIv);
	        	
	            byte[] decryptedBytes = cipher.doFinal(encodedBytes);
	            ret = new String(decryptedBytes);
	        }
	        catch (IllegalBlockSizeException e)
	        {
	            e.printStackTrace();
	        }
	        catch (BadPaddingException e)
	        {
	           e.printStackTrace();
	        }
		} catch (DecoderException ex) {
			ex.printStackTrace();
		}

        
        
    }
    return ret;
}
    

}
