/*
 * Holds the chat button settings, welcome text, visitor id, localized strings and branding, and
 * tracks changes with three dirty flags. isChanged covers the plain fields, while
 * isLocalizationChanged and isBrandingChanged cover the two objects. Each setter compares the
 * incoming value with the current one and raises its flag only on a change. A caller reads a flag
 * and clears it with the matching reset method. setButtonVisibility also pushes a tab setting to
 * StateHandler on every call.
 */
package com.evdedex.mobile.android.model;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.StateHandler;

public class LPMobileAppSettings {

  public static String DEFAULT_TEXT_COLCR ="ffffff";
  public static String DEFAULT_BUTTON_TINT = "000000";
  public static String DEFAULT_BUTTON_TEXT = "";

  String buttonText = DEFAULT_BUTTON_TEXT;
  String buttonTextColor =DEFAULT_TEXT_COLCR;
  String buttonTint = DEFAULT_BUTTON_TINT;
  /**
   * Starts at 0 until set. setButtonVisibility maps the code to a StateHandler tab setting.
   */
  private int buttonVisibility;
  String welcomeText;
  String visitorID;
  LocalizedStrings localizedStrings;
  Branding branding;

  private boolean isChanged = false;
  private boolean isLocalizationChanged= false;
  private boolean isBrandingChanged = false;
  private boolean maskCredit;
  boolean popupChatOnNewMsg = true;

  public String getButtonText() {
    return buttonText;
  }

  
  public void setButtonText(String buttonText) {
    if (different(buttonText, this.buttonText)) {
      isChanged = true;
    }
    this.buttonText = buttonText;
  }

  /**
   * Null-safe inequality: two nulls count as equal, null against any string counts as different,
   * and otherwise String.equals decides. For example, (null, "x") gives true and (null, null)
   * gives false.
   */
  private boolean different(String val, String orig) {
      if (val!=null && orig!=null) {
        return !val.equals(orig);
      }
      return val != null || orig != null;
  }

  private boolean different(int val, int orig) {
    return val!=orig;
  }

  private boolean different(boolean val, boolean orig) {
    return val!=orig;
  }
 
  public String getButtonTextColor() {
    return buttonTextColor;
  }

  public void setButtonTextColor(String buttonTextColor) {
    if (different(buttonTextColor, this.buttonTextColor)) {
      isChanged = true;
    }
    this.buttonTextColor = buttonTextColor;
  }

  public String getButtonTint() {
    return buttonTint;
  }

  public void setButtonTint(String buttonTint) {
    if (different(buttonTint, this.buttonTint)) {
      isChanged = true;
    }
    this.buttonTint = buttonTint;
  }

  public int getButtonVisibility() {
    return buttonVisibility;
  }

  public void setButtonVisibility(int buttonVisibility) {
    if (different(buttonVisibility, this.buttonVisibility)) {
      isChanged = true;
    }
    this.buttonVisibility = buttonVisibility;
    // Code 1 maps to ALWAYS, codes 2 and 3 map to IN_SESSION, and 0 or any other value maps to
    // NEVER. This runs even when the value is unchanged, so StateHandler is updated on every call.
    switch (buttonVisibility) {
      case 1:
        StateHandler.setTabSetting(StateHandler.TabSetting.ALWAYS);
        break;
      case 2:
      case 3:
        StateHandler.setTabSetting(StateHandler.TabSetting.IN_SESSION);
        break;
      case 0:
      default:
        StateHandler.setTabSetting(StateHandler.TabSetting.NEVER);
        break;
    }
  }

  public String getWelcomeText() {
    return welcomeText;
  }

  public void setWelcomeText(String welcomeText) {
    if (different(welcomeText, this.welcomeText)) {
      isChanged = true;
    }
    this.welcomeText = welcomeText;
  }

  public boolean isChanged() {
    return isChanged;
  }
  
  public void resetIsChanged() {
    isChanged = false;
  }

  public LocalizedStrings getLocalizedStrings() {
    return localizedStrings;
  }

  public void setLocalizedStrings(LocalizedStrings localizedStrings) {
    // Uses reference comparison: a new but equal LocalizedStrings object still raises the flag,
    // while passing the same instance does not.
    if (localizedStrings != this.localizedStrings) {
      isLocalizationChanged = true;
    }
    this.localizedStrings = localizedStrings;
  }

  public boolean isLocalizationChanged() {
    return isLocalizationChanged;
  }

  public void resetIsLocalizationChanged() {
    this.isLocalizationChanged = false;
  }

  public Branding getBranding() {
    return branding;
  }

  public void setBranding(Branding branding) {
    // Also compares by reference, so replacing a branding with an equal but distinct instance
    // counts as a change.
    if (branding != this.branding) {
      if (LPMobileLog.isDebug()) {
        LPMobileLog.d("Set new banding Obj, old branding: "+ (this.branding == null ? "null" : this.branding.toString()) + "\nnew branding:  "+ (branding == null ? "null" : branding.toString()));
      }
      isBrandingChanged = true;
    }
    this.branding = branding;
  }

  /**
   * Replaces the branding without touching isBrandingChanged, unlike setBranding.
   */
  public void setRetrievedBranding(Branding branding) {
    this.branding = branding;
  }

  public boolean isBrandingChanged() {
    return isBrandingChanged;
  }

  public void resetIsBrandingChanged() {
    isBrandingChanged = false;
  }

  public String getVisitorID() {
    return visitorID;
  }

  public void setVisitorID(String visitorID) {
    // Here the assignment sits inside the check; an equal value is simply not stored again.
    if (different(visitorID, this.visitorID)) {
      isChanged = true;
      this.visitorID = visitorID;
    }
  }

  @Override
  public String toString() {
    // Leaves out the visitor id, branding, localized strings, branding flag, credit masking and
    // popup setting.
    return "LPMobileAppSettings{" +
        "isChanged=" + isChanged +
        ", isLocalizationChanged=" + isLocalizationChanged +
        ", buttonText='" + buttonText + '\'' +
        ", buttonTextColor='" + buttonTextColor + '\'' +
        ", buttonTint='" + buttonTint + '\'' +
        ", buttonVisibility=" + buttonVisibility +
        ", welcomeText='" + welcomeText + '\'' +
        '}';
  }

  /**
   * maskCredit starts false, so the first call with true raises isChanged.
   */
  public void setMaskCredit(boolean maskCredit) {
    if (different(maskCredit, this.maskCredit)) {
      isChanged = true;
    }
    this.maskCredit = maskCredit;
  }

  public boolean shouldMaskCredit() {
    return maskCredit;
  }

  public boolean isPopupChatOnNewMsg() {
    return popupChatOnNewMsg;
  }

  public void setPopupChatOnNewMsg(boolean popupChatOnNewMsg) {
    // The field starts true, so only a call with false raises isChanged the first time.
    if (different(popupChatOnNewMsg, this.popupChatOnNewMsg)) {
      isChanged = true;
    }
    this.popupChatOnNewMsg = popupChatOnNewMsg;
  }
}
