/*
 * Concrete row binding that finds the row's views once and then copies a WifiSettingModel's title,
 * subtitle, icon and toggle icon into them. A 64-bit dirty mask records what changed: bit 0 is set
 * by setWifiItemModel and bit 1 by invalidateAll, and executeBindings clears the mask under the
 * object lock and then reads the model. Only the four bound views and the root card are written;
 * the animated switch is exposed but never given data here. Each setter call ends in
 * requestRebind, so view updates are deferred to the next binding pass.
 */
package com.zenrivio.safewifi.ui.vzw.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenrivio.safewifi.ui.vzw.BR;
import com.zenrivio.safewifi.ui.vzw.R;

public class WifiSettingListItemBindingImpl extends WifiSettingListItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The switch is located by its id, not by a binding tag, and lands in slot 5; slots 0 to 4
        // hold the root card and the four bound views.
        sViewsWithIds.put(R.id.autoOnOffSwitch, 5);
    }
    // views
    @NonNull
    private final com.android.mcafee.widget.CardView mboundView0;

    public WifiSettingListItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root's view tree and fills a six-slot array, matching the highest
        // slot index 5 plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private WifiSettingListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.airbnb.lottie.LottieAnimationView) bindings[5]
            , (com.android.mcafee.widget.ImageView) bindings[1]
            , (com.android.mcafee.widget.ImageView) bindings[4]
            , (com.android.mcafee.widget.TextView) bindings[2]
            , (com.android.mcafee.widget.TextView) bindings[3]
            );
        // The tags used to find these views are cleared once each view has been mapped into its
        // field.
        this.imgCardIcon.setTag(null);
        this.imgCardSecIcon.setTag(null);
        this.itemTitle.setTag(null);
        this.itemsubText.setTag(null);
        this.mboundView0 = (com.android.mcafee.widget.CardView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Forces a first binding pass, so the views are filled even before a model is set; with no
        // model they get null text and drawables.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing is enough, because either bit passes the 0x3 test
                // in executeBindings and both bits lead to the same full rebind.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for any variable id this layout does not declare, so the caller can tell that
     * the value was ignored.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.wifiItemModel == variableId) {
            setWifiItemModel((com.zenrivio.safewifi.ui.viewmodel.WifiSettingModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setWifiItemModel(@Nullable com.zenrivio.safewifi.ui.viewmodel.WifiSettingModel WifiItemModel) {
        // The field is written before the dirty bit so that the pass triggered below reads the new
        // model.
        this.mWifiItemModel = WifiItemModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.wifiItemModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the local field count is 0), so there is never a
        // field change to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the mask under the lock means a model set while views are being
            // written raises a fresh bit and causes another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String wifiItemModelWifiSettingSubTitle = null;
        android.graphics.drawable.Drawable wifiItemModelWifiSettingToggleIcon = null;
        com.zenrivio.safewifi.ui.viewmodel.WifiSettingModel wifiItemModel = mWifiItemModel;
        java.lang.String wifiItemModelWifiSettingTitle = null;
        android.graphics.drawable.Drawable wifiItemModelWifiSettingIcon = null;

        // For example, a mask of 0x1 after setWifiItemModel gives 0x1 & 0x3 = 1, so all four
        // values are read again.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null model the locals stay null, so the adapters below clear both images
                // and both texts.
                if (wifiItemModel != null) {
                    // read wifiItemModel.wifiSettingSubTitle
                    wifiItemModelWifiSettingSubTitle = wifiItemModel.getWifiSettingSubTitle();
                    // read wifiItemModel.wifiSettingToggleIcon
                    wifiItemModelWifiSettingToggleIcon = wifiItemModel.getWifiSettingToggleIcon();
                    // read wifiItemModel.wifiSettingTitle
                    wifiItemModelWifiSettingTitle = wifiItemModel.getWifiSettingTitle();
                    // read wifiItemModel.wifiSettingIcon
                    wifiItemModelWifiSettingIcon = wifiItemModel.getWifiSettingIcon();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.imgCardIcon, wifiItemModelWifiSettingIcon);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.imgCardSecIcon, wifiItemModelWifiSettingToggleIcon);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemTitle, wifiItemModelWifiSettingTitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemsubText, wifiItemModelWifiSettingSubTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): wifiItemModel
        flag 1 (0x2L): null
    flag mapping end*/
}
