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
	
    
    public void setIv(String ivSpec) {
		byte[] encoded = null;
		try {
			encoded = com.a.a.a.a.a.a(ivSpec.toCharArray());
		} catch (com.a.a.a.b e0) {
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
    
    
    public void initKey(String ctrlPassword, String salt) throws com.a.a.a.b, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

    	
    	byte[] saltBytes = com.a.a.a.a.a.a(salt.toCharArray());
    	
    	SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		KeySpec spec = new PBEKeySpec(ctrlPassword.toCharArray(), saltBytes, 4000, 256);
		SecretKey tmp;
		tmp = factory.generateSecret(spec);
		
		secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
              
    }


public  String decryptString(String InputString0,String base64iv0)
{

    
    String ret = null;
    
    byte[] encodedBytes = null;
    if (InputString0 != null)
    {
        char[] arrChar = InputString0.toCharArray();
       
        try {
			encodedBytes = com.a.a.a.a.a.a(arrChar);
        
	        try
	        {
	        	
	        	
	        	setIv(base64iv0);
	        	
	            byte[] strEncriptado = cipher.doFinal(encodedBytes);
	            String strDesencriptada = new String(strEncriptado);
	            ret = strDesencriptada;
	        }
	        catch (IllegalBlockSizeException e)
	        {
	            e.printStackTrace();
	        }
	        catch (BadPaddingException e)
	        {
	           e.printStackTrace();
	        }
		} catch (com.a.a.a.b ex) {
			ex.printStackTrace();
		}

        
        
    }
    return ret;
}
    

}
