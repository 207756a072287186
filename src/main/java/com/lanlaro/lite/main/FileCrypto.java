/*
 * Decrypts AES-CBC data using a key derived with PBKDF2 from a password and a hex salt. initKey
 * must run first because setIv and every decrypt method use the key and cipher it sets. Encrypted
 * data is laid out as a 16-byte IV followed by ciphertext blocks, the form
 * SecureCipher.encryptFile writes. setIv re-initialises the one shared cipher in decrypt mode for
 * each input, and the public methods synchronize on the singleton so that one call's re-init
 * cannot cut into another call's decryption.
 */
package com.lanlaro.lite.main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

public class FileCrypto { 
	
	private static FileCrypto instance = null;
	
	private final int bufferSize = 1024;

	private SecretKey secretKey = null;
	Cipher cipher = null;
	

	protected FileCrypto() {
       
       
    }

    
    public static synchronized FileCrypto getInstance() {
        if (instance == null) {
            instance = new FileCrypto();
           
        }
        return instance;
    }
	
    private void log(String msg){
    	System.out.println("** Crypt ** " + msg);
    }
    
    
    /**
     * The destination file is created or truncated before the source is opened, so it exists even
     * if reading the source fails.
     */
    public synchronized void decryptFile(File srcFile, File destFile) throws IOException
    {
        long res = 0;
        final int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        
        FileOutputStream out = new FileOutputStream(destFile);
        FileInputStream in = null;
        try {
        in = new FileInputStream(srcFile);
        
        byte[] iv = new byte[16];
        // The first pass only reads the leading 16 bytes and hands them to setIv as hex; that
        // stream is then closed and the file is reopened from the start.
        in.read(iv);
        String hexIv = Hex.encodeHexString(iv);
        setIv(hexIv);
        in.close();
        
        in = new FileInputStream(srcFile);
		CipherInputStream cipherIn = new CipherInputStream(in, cipher);
		// the file is decrypted from its start; the first block (the IV) comes out as garbage and is skipped
		cipherIn.read(iv);
        int bytesRead; 
        // CipherInputStream returns -1 at end of stream, which ends the loop, and removes the
        // padding from the last block. Copying into an array of exactly bytesRead bytes keeps
        // stale buffer bytes out of the output.
        while ((bytesRead = cipherIn.read(buffer))>0)
        {
        	log("read " +bytesRead+ " bytes");
        	
            res += bytesRead;
            byte[] chunk = new byte[bytesRead];
            for (int i = 0; i < bytesRead; i++)
            {
                chunk[i] = buffer[i];
               
            }
            
            out.write(chunk);
        }
        
        out.flush();
        cipherIn.close();
        in.close();
        out.close();
        } finally {
            if (in != null) in.close();
            out.close();
        }
    }

    
    /**
     * Decode and init exceptions are printed and not passed to the caller.
     */
    public synchronized void setIv(String hexIv) {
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
    
    
    public synchronized void initKey(String password, String salt) throws DecoderException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

    	
    	// An odd-length or non-hex salt throws DecoderException to the caller before any key is
    	// set.
    	byte[] saltBytes = Hex.decodeHex(salt.toCharArray());
    	
    	SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// Uses 4000 iterations and a 256-bit key, the same settings as SecureCipher and
		// StringCrypto, so the same password and salt give the same AES key.
		KeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, 4000, 256);
		SecretKey tmp;
		tmp = factory.generateSecret(spec);
		secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

		// The cipher is left uninitialised here; setIv initialises it with the IV of each message.
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
              
    }
    
public synchronized byte[] decryptStream(InputStream in) throws IOException
{
    long res = 0;
    final int bufferSize = 1024;
    byte[] buffer = new byte[bufferSize];

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    
        byte[] iv = new byte[16];
        // readFully throws EOFException on a stream shorter than 16 bytes. Because the IV is
        // consumed here, the cipher stream starts at the first ciphertext block, and no block has
        // to be skipped the way decryptFile does.
        IOUtils.readFully(in, iv);
        String hexIv = Hex.encodeHexString(iv);
        setIv(hexIv);
               
        CipherInputStream cipherIn = new CipherInputStream(in, cipher);
        
        int bytesRead; 
        while ((bytesRead = cipherIn.read(buffer))>0)
        {
            res += bytesRead;
            byte[] chunk = new byte[bytesRead];
            for (int i = 0; i < bytesRead; i++)
            {
                chunk[i] = buffer[i];
                
            }
            
            out.write(chunk);
        }
         
        
        
        cipherIn.close();
        // The caller's stream is closed too, so it cannot be reused after this call.
        in.close();
        cipherIn = null;
        in = null;
    
    
    return out.toByteArray();
}

/**
 * Returns null for null hex, for invalid hex, and when padding fails, for example under a wrong
 * key or IV. The plaintext is built with the platform default charset, matching
 * SecureCipher.encryptString.
 */
public synchronized String decryptString(String hex,String hexIv)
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
