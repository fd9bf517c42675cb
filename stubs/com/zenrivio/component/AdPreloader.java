// Stand-in for the ads service's preloader (its SDK cannot be had): there is nothing to preload.
package com.zenrivio.component;

import android.content.Context;

public class AdPreloader {
    public AdPreloader(Context context) {
    }

    public void preload() {
    }
}
