/*
 * Defines the typed view holder for the wifi_setting_list_item layout: an animated on/off switch,
 * two image views and two text views, plus the bindable WifiSettingModel that feeds them. Every
 * inflate overload ends in ViewDataBinding.inflateInternal with this layout's id, and both bind
 * overloads attach to a view that is already inflated. A subclass must implement setWifiItemModel,
 * which stores the model and schedules the views to be refreshed from it.
 */
package com.zenrivio.safewifi.ui.vzw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.android.mcafee.widget.ImageView;
import com.android.mcafee.widget.TextView;
import com.zenrivio.safewifi.ui.viewmodel.WifiSettingModel;
import com.zenrivio.safewifi.ui.vzw.R;

public abstract class WifiSettingListItemBinding extends ViewDataBinding {
  @NonNull
  public final LottieAnimationView autoOnOffSwitch;

  @NonNull
  public final ImageView imgCardIcon;

  @NonNull
  public final ImageView imgCardSecIcon;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final TextView itemsubText;

  /**
   * Read through getWifiItemModel; only a subclass's setWifiItemModel writes it, and it may be
   * null until a model is supplied.
   */
  @Bindable
  protected WifiSettingModel mWifiItemModel;

  protected WifiSettingListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LottieAnimationView autoOnOffSwitch, ImageView imgCardIcon, ImageView imgCardSecIcon,
      TextView itemTitle, TextView itemsubText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.autoOnOffSwitch = autoOnOffSwitch;
    this.imgCardIcon = imgCardIcon;
    this.imgCardSecIcon = imgCardSecIcon;
    this.itemTitle = itemTitle;
    this.itemsubText = itemsubText;
  }

  /**
   * Implementations store the model, mark it changed and request a rebind, so the views update on
   * the next binding pass rather than at once.
   */
  public abstract void setWifiItemModel(@Nullable WifiSettingModel wifiItemModel);

  @Nullable
  public WifiSettingModel getWifiItemModel() {
    return mWifiItemModel;
  }

  @NonNull
  public static WifiSettingListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static WifiSettingListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static WifiSettingListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated row is added to root; when false, root only supplies
    // layout parameters.
    return ViewDataBinding.<WifiSettingListItemBinding>inflateInternal(inflater, R.layout.wifi_setting_list_item, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static WifiSettingListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root and false mean the returned row is detached, and the caller must add it to a
    // parent.
    return ViewDataBinding.<WifiSettingListItemBinding>inflateInternal(inflater, R.layout.wifi_setting_list_item, null, false, component);
  }

  public static WifiSettingListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static WifiSettingListItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id lets ViewDataBinding check that the view came from wifi_setting_list_item
    // before the result is cast to this type.
    return (WifiSettingListItemBinding)bind(component, view, R.layout.wifi_setting_list_item);
  }
}
