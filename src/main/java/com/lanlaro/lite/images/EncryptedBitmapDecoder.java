package com.lanlaro.lite.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanlaro.lite.main.FileCrypto;

import java.io.IOException;
import java.io.InputStream;

/**
 * Create a decoder for the encrypted images
 */
public class EncryptedBitmapDecoder extends com.nostra13.universalimageloader.core.decode.BaseImageDecoder {

    public EncryptedBitmapDecoder(boolean loggingEnabled) {
        super(loggingEnabled);

    }

    /**
     * Paths containing ".hc" are decrypted before decoding, others decode directly. Returns null
     * if decoding fails; the stream is closed in every case.
     */
    @Override
    public Bitmap decode(com.nostra13.universalimageloader.core.decode.ImageDecodingInfo loadInfo) throws IOException {
        InputStream imageStream = getImageStream(loadInfo);

        com.nostra13.universalimageloader.core.decode.BaseImageDecoder.ImageFileInfo imageSizeInfo;

        Bitmap decodedBitmap;

        try {
            imageSizeInfo = defineImageSizeAndRotation(imageStream, loadInfo);

            BitmapFactory.Options decodingOptions = prepareDecodingOptions(imageSizeInfo.imageSize, loadInfo);

            imageStream = resetStream(imageStream, loadInfo);

            if (loadInfo.getImageKey().contains(".hc")) //TODO this might not be robust if path of some unencrypted image contains .hc
                decodedBitmap = decodeEncrypted(imageStream, decodingOptions);
            else
                decodedBitmap = BitmapFactory.decodeStream(imageStream, null, decodingOptions);
        } finally {
            com.nostra13.universalimageloader.utils.IoUtils.closeSilently(imageStream);
        }

        // A null bitmap is logged and returned as is, without further processing.
        if (decodedBitmap == null) {
            com.nostra13.universalimageloader.utils.L.e("Image can't be decoded [%s]", loadInfo.getImageKey());
        } else {
            decodedBitmap = considerExactScaleAndOrientatiton(decodedBitmap, loadInfo, imageSizeInfo.exif.rotation, imageSizeInfo.exif.flipHorizontal);
        }

        return decodedBitmap;

    }

    /**
     * Decrypts the whole stream into memory and then decodes it. An IO failure (a wrong key too) yields
     * null, and the stream is closed in every case.
     */
    public Bitmap decodeEncrypted(InputStream imageStream, BitmapFactory.Options decodingOptions) {

        Bitmap decodedBitmap;

        try {
            byte[] decodedByteArray = FileCrypto.getInstance().decryptStream(imageStream);
            decodedBitmap = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length, decodingOptions);
        } catch (IOException e) {
            e.printStackTrace();
            decodedBitmap = null;
        } finally {
            com.nostra13.universalimageloader.utils.IoUtils.closeSilently(imageStream);
        }

        return decodedBitmap;
    }
}
