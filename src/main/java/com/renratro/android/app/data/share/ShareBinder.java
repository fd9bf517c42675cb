package com.renratro.android.app.data.share;

import android.os.Binder;

/**
 * The binder that ApplicationShareService gives the apps that bind to it.
 */
class ShareBinder extends Binder
{
    private final ApplicationShareService service;

    ShareBinder(ApplicationShareService service)
    {
        this.service = service;
    }
}
