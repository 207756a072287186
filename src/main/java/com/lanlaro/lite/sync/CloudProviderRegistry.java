package com.lanlaro.lite.sync;

import android.content.Context;

import com.lanlaro.lite.R;

/**
 * Static lookup arrays for cloud provider icons, labels,
 * and keys used in the sync settings UI.
 */
public class CloudProviderRegistry {

    /** Logos shown for each provider when it is the selected one */
    public static final int[] logoOnIds = {R.drawable.ic_gdrive_logo_on, R.drawable.ic_dropbox_logo_on,
                                           R.drawable.ic_skydrive_logo_on, R.drawable.ic_nocloud};

    /** Logos shown for each provider when it is not the selected one */
    public static final int[] logoOffIds = {R.drawable.ic_gdrive_logo_off, R.drawable.ic_dropbox_logo_off,
                                            R.drawable.ic_skydrive_logo_off, R.drawable.ic_nocloud_off};

    /** Provider keys */
    public static final String[] providerKeys = {"gDrive", "dropbox", "SkyDrive", "noCloud"};

    /** String resource IDs for provider names */
    public static final int[] providerLabelIds = {R.string.gdrive_name, R.string.dropbox_name,
                                                  R.string.skydrive_name, R.string.none_label};

    /** Create a CloudProvider instance for the given key */
    public static CloudProvider createProvider(String key, Context context) {
        // The four arrays are parallel: index i describes the same provider in each, so reordering
        // one means reordering all. Keys must match these strings exactly and case-sensitively. An
        // unknown key returns null, and a null key throws NullPointerException.
        if (key.equals("gDrive")) return new GoogleDriveProvider(context);
        if (key.equals("dropbox")) return new DropboxProvider(context);
        if (key.equals("SkyDrive")) return new SkyDriveProvider(context);
        if (key.equals("noCloud")) return new NoCloudProvider(context);
        return null;
    }
}
