/*
 * Provider used when no cloud is chosen. It forces state 0 whatever was saved, and it opens no
 * auth screen.
 */
package com.lanlaro.lite.sync;

import android.content.Context;

public class NoCloudProvider extends CloudProvider {

    public NoCloudProvider(Context context) {
        super(context);
        state = 0;
    }

    @Override
    public void launchAuthActivity(Context context) {
    }

    @Override
    public String getProviderName() {
        return "noCloud";
    }
}
