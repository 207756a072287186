package com.lanlaro.lite.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanlaro.lite.main.FileCrypto;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Create a decoder for the encrypted images
 */
public class EncryptedBitmapDecoder extends com.b.a.b.b.a {

    public EncryptedBitmapDecoder(boolean loggingEnabled) {
        super(loggingEnabled);

    }

    /**
     * Paths containing ".hc" are decrypted before decoding, others decode directly. Returns null
     * if decoding fails.
     */
    @Override
    public Bitmap a(com.b.a.b.b.c loadInfo) {
        InputStream imageStream = b(loadInfo);

        com.b.a.b.b.a.b imageSizeInfo = a(imageStream, loadInfo);

        BitmapFactory.Options decodingOptions = a(imageSizeInfo.a, loadInfo);

        imageStream = b(imageStream, loadInfo);

        Bitmap decodedBitmap;

        if (loadInfo.a().contains(".hc")) //TODO this might not be robust if path of some unencrypted image contains .hc
            decodedBitmap = decodeEncrypted(imageStream, decodingOptions);
        else
            decodedBitmap = BitmapFactory.decodeStream(imageStream, null, decodingOptions);

        // A null bitmap is logged and returned as is, without further processing.
        if (decodedBitmap == null) {
            com.b.a.c.c.d("Image can't be decoded [%s]", loadInfo.a());
        } else {
            decodedBitmap = a(decodedBitmap, loadInfo, imageSizeInfo.b.a, imageSizeInfo.b.b);
        }

        return decodedBitmap;

    }

    /**
     * Decrypts the whole stream into memory and then decodes it. A crypto or IO failure yields
     * null, and the stream is closed in every case.
     */
    public Bitmap decodeEncrypted(InputStream imageStream, BitmapFactory.Options decodingOptions) {

        Bitmap decodedBitmap;

        try {
            byte[] decodedByteArray = FileCrypto.getInstance().decryptStream(imageStream);
            decodedBitmap = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length, decodingOptions);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            decodedBitmap = null;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            decodedBitmap = null;
        } catch (IOException e) {
            e.printStackTrace();
            decodedBitmap = null;
        } finally {
            com.b.a.c.b.a((Closeable) imageStream);
        }

        return decodedBitmap;
    }
}
