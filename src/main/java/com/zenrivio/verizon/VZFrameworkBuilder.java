package com.zenrivio.verizon;

import android.content.Context;

import com.zenrivio.android.framework.FrameworkBuilder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The app's framework builder: its composites are the SDK framework builders, which the framework
 * builds in turn.
 */
public class VZFrameworkBuilder implements FrameworkBuilder {
    public static final String NAME = "vz.fwbuilder";

    private final Context mContext;

    public VZFrameworkBuilder(Context context) {
        mContext = context;
    }

    @Override
    public String getServiceName(String name) {
        return NAME;
    }

    @Override
    public Collection<Object> getComposites() {
        return new ArrayList<Object>();
    }
}
