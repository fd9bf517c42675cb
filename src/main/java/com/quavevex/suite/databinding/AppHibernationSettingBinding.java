package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevex.suite.R;

/** View binding of layout app_hibernation_setting: its root and the views the code uses. */
public final class AppHibernationSettingBinding {
    private final View rootView;
    public final TextView hibernationPointText;
    public final ImageView autoRevokeImage;
    public final Button openSettingsButton;
    public final Button closeButton;

    private AppHibernationSettingBinding(View rootView) {
        this.rootView = rootView;
        this.hibernationPointText = rootView.findViewById(R.id.hibernationPointText);
        this.autoRevokeImage = rootView.findViewById(R.id.autoRevokeImage);
        this.openSettingsButton = rootView.findViewById(R.id.openSettingsButton);
        this.closeButton = rootView.findViewById(R.id.closeButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static AppHibernationSettingBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.app_hibernation_setting, null, false);
        return new AppHibernationSettingBinding(root);
    }
}
