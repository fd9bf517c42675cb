package com.zenrivio.vsm.config;

import android.content.Context;

import com.zenrivio.android.attributes.AttributeReader;
import com.zenrivio.android.attributes.ComponentAttributes;

/**
 * The build's customization: each string and feature takes the value that the VSM attributes
 * give under its name, else its default.
 */
public class DefaultCustomization extends Customization {
    private ComponentAttributes attributes;

    public DefaultCustomization(Context context) {
        super(context);
        initialize(context);
    }

    @Override
    public void initialize(Context context) {
        attributes = new AttributeReader(context).getAttributes("com.zenrivio.vsm");
    }

    @Override
    public String getString(CustomizedString key) {
        return attributes == null ? key.getDefault() : attributes.getString(key.name(), key.getDefault());
    }

    @Override
    public boolean isFeatureEnabled(CustomizedFeature key) {
        return attributes == null ? key.getDefault() : attributes.getBoolean(key.name(), key.getDefault());
    }
}
