/*
 * Reacts to a broadcast by reading the current default locale tag and passing it to
 * ShpSdk.fetchConfig, with null as the second argument.
 */
package com.zenrivio.shp.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.shp.ShpSdk;

public class LocaleChangeReceiver extends BroadcastReceiver {

    private void updateLocale() {
        String localeTag = LocaleUtils.getLocaleTag();
        ShpSdk.fetchConfig(localeTag, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateLocale();
    }
}
