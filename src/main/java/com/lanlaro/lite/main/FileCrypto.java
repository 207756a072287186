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
    
    
    public synchronized void decryptFile(File srcFile0, File destFile0) throws IOException
    {
        long res = 0;
        final int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        
        File destFile = destFile0;
        File srcFile = srcFile0;
        FileOutputStream out = new FileOutputStream(destFile);
        FileInputStream in = null;
        try {
        in = new FileInputStream(srcFile);
        
        byte[] iv = new byte[16];
        in.read(iv);
        String base64Iv = Hex.encodeHexString(iv);
        setIv(base64Iv);
        in.close();
        
        in = new FileInputStream(srcFile);
		CipherInputStream cipherIn = new CipherInputStream(in, cipher);
		// the file is decrypted from its start; the first block (the IV) comes out as garbage and is skipped
		cipherIn.read(iv);
        int bytesRead; 
        while ((bytesRead = cipherIn.read(buffer))>0)
        {
        	log("read " +bytesRead+ " bytes");
        	
            res += bytesRead;
            byte[] buffer0 = new byte[bytesRead];
            for (int i = 0; i < bytesRead; i++)
            {
                buffer0[i] = buffer[i];
               
            }
            
            out.write(buffer0);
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

    
    public synchronized void setIv(String ivSpec) {
		byte[] encoded = null;
		try {
			encoded = Hex.decodeHex(ivSpec.toCharArray());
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
    
    
    public synchronized void initKey(String ctrlPassword, String salt) throws DecoderException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

    	
    	byte[] saltBytes = Hex.decodeHex(salt.toCharArray());
    	
    	SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		KeySpec spec = new PBEKeySpec(ctrlPassword.toCharArray(), saltBytes, 4000, 256);
		SecretKey tmp;
		tmp = factory.generateSecret(spec);
		secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
              
    }
    
public synchronized byte[] decryptStream(InputStream inputStream0) throws IOException
{
    long res = 0;
    final int bufferSize = 1024;
    byte[] buffer = new byte[bufferSize];

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = inputStream0;
    
        byte[] iv = new byte[16];
        IOUtils.readFully(in, iv);
        String base64Iv = Hex.encodeHexString(iv);
        setIv(base64Iv);
               
        CipherInputStream cipherIn = new CipherInputStream(in, cipher);
        
        int bytesRead; 
        while ((bytesRead = cipherIn.read(buffer))>0)
        {
            res += bytesRead;
            byte[] buffer0 = new byte[bytesRead];
            for (int i = 0; i < bytesRead; i++)
            {
                buffer0[i] = buffer[i];
                
            }
            
            out.write(buffer0);
        }
         
        
        
        cipherIn.close();
        in.close();
        cipherIn = null;
        in = null;
    
    
    byte[] ret = out.toByteArray();

    return ret;
}

public synchronized String decryptString(String InputString0,String base64iv0)
{

    
    String ret = null;
    
    byte[] encodedBytes = null;
    if (InputString0 != null)
    {
        char[] arrChar = InputString0.toCharArray();
       
        try {
			encodedBytes = Hex.decodeHex(arrChar);
        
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
		} catch (DecoderException ex) {
			ex.printStackTrace();
		}

        
        
    }
    return ret;
}
    

}
