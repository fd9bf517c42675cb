/*
 * Holds one branding configuration: the raw JSON text with its hash, the parsed "engagement"
 * object, and the font and images that JSON names. The constructors parse the JSON and call init,
 * which loads the font from app assets and starts background downloads of the logo and loading
 * images into volatile fields. Only brandingHash and brandingStr are serialized the default way.
 * writeObject also saves the bitmaps as PNG files in the app's private data directory. readObject
 * reparses the JSON and reloads the images from those files, downloading an image again when its
 * file cannot be decoded.
 */
package com.evdedex.mobile.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.chat.BrandingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Branding implements Serializable {

  /**
   * Top-level key whose object becomes engagementJson; the dotted paths below are looked up
   * through BrandingHandler with this instance.
   */
  final String ENGAGEMENT_KEY = "engagement";
  final String LOGO_JSON_PATH = "logo.image.url";
  final String LOADING_IMG_JSON_PATH = "loading_screen.image.url";

  /**
   * Fixed file names, so each saved logo or loading image replaces the one saved before it,
   * whatever branding it came from.
   */
  final String LOGO_IMG_FILE_NAME = "logoImg";
  final String LOADING_IMG_FILE_NAME = "loadingImg";
  public static final String FONT_JSON_PATH = "font.family";
  
  /**
   * Both start empty, so equals, hashCode and serialization see non-null values when no JSON is
   * given or parsing fails.
   */
  String brandingHash = "";
  String brandingStr = "";
  
  /**
   * Transient fields get no initializer on deserialization, so after readObject font starts as
   * null, not SANS_SERIF, until readObject assigns it.
   */
  transient JSONObject engagementJson = null;
  transient Typeface font = Typeface.SANS_SERIF;
  /**
   * Volatile because background threads assign these; the getters return null until a download or
   * file read finishes.
   */
  transient volatile Bitmap logoImage;
  transient volatile Bitmap loadingImage;

  static final long serialVersionUID = 12121213L;  

  
  
  /**
   * brandingStr is kept even when the engagement key is missing, but brandingHash is taken from
   * the argument only after parsing and init succeed; on failure it stays empty. A null JSON
   * leaves the object in the same state as the no-arg constructor.
   */
  public Branding(String brandingHash, JSONObject engagementJson) {
    if (engagementJson!=null) {
      brandingStr = engagementJson.toString();
      try {
        this.engagementJson = engagementJson.getJSONObject(ENGAGEMENT_KEY);
        init();
      } catch (JSONException e) {
        if (LPMobileLog.isDebug()) {
          LPMobileLog.d("Failed to build branding obj from string");
          LPMobileLog.d(e);
        }
        return;
      }
      this.brandingHash = brandingHash;
    }
  }

  /**
   * Both strings stay empty, engagementJson stays null and font stays SANS_SERIF.
   */
  public Branding() {
  }

  /**
   * Same flow as the other constructor, but the hash is the MD5 of the JSON text, so two instances
   * built from identical text are equal.
   */
  public Branding(String brandingJson) {
    if (!ServiceHelper.isEmpty(brandingJson)) {
      brandingStr = brandingJson;
      try {
        this.engagementJson = new JSONObject(brandingJson).getJSONObject(ENGAGEMENT_KEY);
        init();
      } catch (JSONException e) {
        if (LPMobileLog.isDebug()) {
          LPMobileLog.d("Failed to build branding obj from string");
          LPMobileLog.d(e);
        }
        return;
      }

      brandingHash = ServiceHelper.md5(brandingJson);
    }
  }

  /**
   * The font file is looked up as fonts/<name>.ttf in the foreground activity's assets; for
   * example, the name Brand gives fonts/Brand.ttf. Any Throwable, including one from a null
   * activity, is caught and SANS_SERIF is kept.
   */
  private void init() {
    String fontName = BrandingHandler.getFieldStrFromJson(FONT_JSON_PATH, this);

    if (!ServiceHelper.isEmpty(fontName)) {
      Activity mainActivity = ApplicationLifecycleHandler.getCurrentForeGroundActivity();

      try {
        font = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/" + fontName + ".ttf");
      } catch(Throwable t) {
        LPMobileLog.e("Failed to find the requested branding font file in the assets/fonts folder - using default font");
        LPMobileLog.e(t);
      }
    }


    final String logoUrl = BrandingHandler.getFieldStrFromJson(LOGO_JSON_PATH, this);
    final String loadingUrl = BrandingHandler.getFieldStrFromJson(LOADING_IMG_JSON_PATH, this);

    // Threads start only if at least one URL is set, and each image is fetched only when its own
    // URL is non-empty. The constructor returns before the images arrive.
    if (!ServiceHelper.isEmpty(logoUrl) || !ServiceHelper.isEmpty(loadingUrl)) {
      // download the images in the background
      new Thread(new Runnable() {
        @Override
        public void run() {
          new Thread(new Runnable() {
            @Override
            public void run() {
              if (!ServiceHelper.isEmpty(logoUrl)) {
                logoImage = ServiceHelper.getBitmapFromURL(logoUrl);
              }
              if (!ServiceHelper.isEmpty(loadingUrl)) {
                loadingImage = ServiceHelper.getBitmapFromURL(loadingUrl);
              }
            }
          }).start();
        }
      }).start();

    }


    if (LPMobileLog.isDebug()) {
      LPMobileLog.d("<Branding.init> fontName: " + fontName + ", logoUrl: " + logoUrl + ", loadingUrl: " + loadingUrl);
    }
  }


  public String getBrandingHash() {
    return brandingHash;
  }
  
  /**
   * Rebuilds the parsed object from brandingStr when it is null. If brandingStr is empty or lacks
   * the engagement key, parsing fails and null is returned, so callers must handle null.
   */
  public JSONObject getEngagementJson() {
    if (engagementJson==null) {
      try {
        engagementJson = new JSONObject(brandingStr).getJSONObject(ENGAGEMENT_KEY);
      } catch (JSONException e) {
        if (LPMobileLog.isDebug()) {
          LPMobileLog.d("Failed to build branding obj from string");
          LPMobileLog.d(e);
        }
      }
    }
    return engagementJson;
  }
  
  public String getBrandingStr() {
    return brandingStr;
  }
  

  // set logo image in local storage
  private void writeObject(ObjectOutputStream out) throws IOException {
    // After the two strings are written, each configured image is fetched on the calling thread if
    // the background download has not filled it yet, then saved as a PNG file. The stream itself
    // carries no image data.
    out.defaultWriteObject();

    final String logoUrl = BrandingHandler.getFieldStrFromJson(LOGO_JSON_PATH, this);

    if (!ServiceHelper.isEmpty(logoUrl)) {
      if (LPMobileLog.isDebug()) {
        LPMobileLog.d("<Branding.writeObject> Write the logo image to local storage, logoUrl: " + logoUrl);
      }

      // get bitmap from URL
      if (logoImage == null) {
        logoImage = ServiceHelper.getBitmapFromURL(logoUrl);
      }

      // if logo loading exists
      if (logoImage != null) {
        writeImageToLocalStorage(logoImage, LOGO_IMG_FILE_NAME, logoUrl);
      // use default logo
      } else {
        if (LPMobileLog.isDebug()) {
          LPMobileLog.d("<Branding.writeObject>Show Default logo image, Failed to get Bitmap From URL " + logoUrl);
        }
      }
    }

    final String loadingUrl = BrandingHandler.getFieldStrFromJson(LOADING_IMG_JSON_PATH, this);

    if (!ServiceHelper.isEmpty(loadingUrl)) {

      // get bitmap from URL
      if (loadingImage == null) {
        loadingImage = ServiceHelper.getBitmapFromURL(loadingUrl);
      }
      // if loading image exists
      if (loadingImage != null) {
        writeImageToLocalStorage(loadingImage, LOADING_IMG_FILE_NAME, loadingUrl);

        // use default loading image
      } else {
        if (LPMobileLog.isDebug()) {
          LPMobileLog.d("<Branding.writeObject>Show Default loading image, Failed to get Bitmap From URL " + loadingUrl);
        }
      }
    }

  }

  /**
   * Writes into the activity's private "data" directory under a fixed name, and writes nothing
   * when there is no foreground activity. Compression errors are logged and swallowed, but a
   * failure of flush or close in the finally block reaches the caller as IOException.
   */
  final void writeImageToLocalStorage (Bitmap bmp, String filename, String url) throws IOException {
    Activity activity = ApplicationLifecycleHandler.getCurrentForeGroundActivity();
    if (activity == null) {
      LPMobileLog.e("<Branding.writeObject> No foreground activity, the " + filename + " image is not written to local storage, URL: " + url);
      return;
    }
    File file = new File(activity.getDir("data", Context.MODE_PRIVATE), filename);
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      // PNG is lossless, so the quality value 100 does not change the output.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (Exception e) {
      LPMobileLog.e("<Branding.writeObject> Failed to write the" + filename + " image to local storage, URL: " + url);
      LPMobileLog.e(e);
    } finally {
      if (out != null) {
        out.flush();
        out.close();
      }
    }
  }


  // read logo image from local storage
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Restores the transient state after the two strings are read. If the JSON cannot be parsed,
    // or there is no foreground activity, the method returns early: the images stay null and font
    // stays null.
    in.defaultReadObject();
    try {
      this.engagementJson = new JSONObject(brandingStr).getJSONObject(ENGAGEMENT_KEY);
    } catch (JSONException e) {
      LPMobileLog.e("<Branding.readObject> Failed to read the branding json from local storage");
      LPMobileLog.e(e);
      return;
    }

    Activity activity = ApplicationLifecycleHandler.getCurrentForeGroundActivity();
    if (activity == null) {
      LPMobileLog.e("<Branding.readObject> No foreground activity, the branding images and font are not loaded");
      return;
    }
    Context appContext = activity.getApplicationContext();

    final String logoUrl = BrandingHandler.getFieldStrFromJson(LOGO_JSON_PATH, this);
    if (!ServiceHelper.isEmpty(logoUrl)) {
      if (LPMobileLog.isDebug()) {
        LPMobileLog.d("<Branding.readObject> Read the logo image from local storage, logoUrl: " + logoUrl);
      }
      // Same directory and file name that writeImageToLocalStorage uses, so this reads the file
      // saved by writeObject or by an earlier fallback download.
      File logofile = new File(appContext.getDir("data", Context.MODE_PRIVATE), LOGO_IMG_FILE_NAME);
      String logoPath = logofile.getPath();

      // read the image from file
      logoImage = BitmapFactory.decodeFile(logoPath);

      // decodeFile gives null when the file is missing or cannot be decoded. The image is then
      // downloaded off this thread and written back to the cache, so getLogoImage returns null
      // until that finishes.
      if (logoImage ==null) {
        // read from internet and save to file
        new Thread(new Runnable() {

          @Override
          public void run() {
            new Thread(new Runnable() {

              @Override
              public void run() {
                if (LPMobileLog.isDebug()) {
                  LPMobileLog.d("<Branding.readObject> Failed to read the logo image from local storage, get the logo image from Url: " + logoUrl);
                }
                logoImage = ServiceHelper.getBitmapFromURL(logoUrl);
                if (logoImage!=null) {
                  try {
                    writeImageToLocalStorage(logoImage, LOGO_IMG_FILE_NAME, logoUrl);
                  } catch (IOException e) {
                    if (LPMobileLog.isDebug()) {
                      LPMobileLog.d("<Branding.readObject> Failed to write the logo image to local storage");
                      LPMobileLog.d(e);
                    }
                  }
                }
              }
            }).start();
          }
        }).start();
      }
    }




    final String loadingUrl = BrandingHandler.getFieldStrFromJson(LOADING_IMG_JSON_PATH, this);
    if (!ServiceHelper.isEmpty(loadingUrl)) {
      if (LPMobileLog.isDebug()) {
        LPMobileLog.d("<Branding.readObject> Read the loading image from local storage, loadingUrl: " + loadingUrl);
      }
      File loadingfile = new File(appContext.getDir("data", Context.MODE_PRIVATE), LOADING_IMG_FILE_NAME);
      String loadingPath = loadingfile.getPath();

      // Mirrors the logo steps, using the loading image's own file name and URL.
      loadingImage = BitmapFactory.decodeFile(loadingPath);

      if (loadingImage== null) {
        // read from internet and save to file
        new Thread(new Runnable() {

          @Override
          public void run() {
            new Thread(new Runnable() {

              @Override
              public void run() {
                if (LPMobileLog.isDebug()) {
                  LPMobileLog.d("<Branding.readObject> Failed to read the loading image from local storage, get the loading image from Url: " + loadingUrl);
                }
                loadingImage = ServiceHelper.getBitmapFromURL(loadingUrl);
                if (loadingImage!=null) {
                  try {
                    writeImageToLocalStorage(loadingImage, LOADING_IMG_FILE_NAME, loadingUrl);
                  } catch (IOException e) {
                    if (LPMobileLog.isDebug()) {
                      LPMobileLog.d("<Branding.readObject> Failed to write the loading image to local storage");
                      LPMobileLog.d(e);
                    }
                  }
                }
              }
            }).start();
          }
        }).start();
      }
    }

    // The font is loaded last, from app assets. When no font name is configured or loading throws,
    // font keeps its deserialized value of null.
    String fontName = BrandingHandler.getFieldStrFromJson(FONT_JSON_PATH, this);

    if (!ServiceHelper.isEmpty(fontName)) {
      try {
        if (LPMobileLog.isDebug()) {
          LPMobileLog.d("<Branding.readObject> Read font " + fontName + " from assets/fonts");
        }
        font = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fontName + ".ttf");

      } catch(Throwable t) {
        LPMobileLog.e("<Branding.readObject> Failed to find the requested branding font file in the assets/fonts folder - using default font");
        LPMobileLog.e(t);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Branding)) return false;

    Branding branding = (Branding)o;

    // Uses the same two fields as hashCode: brandingHash and brandingStr.
    if (brandingHash != null ? !brandingHash.equals(branding.brandingHash) : branding.brandingHash != null) return false;
    // Returns true only when brandingStr matches too; two null values count as equal.
    return !(brandingStr != null ? !brandingStr.equals(branding.brandingStr) : branding.brandingStr != null);
  }

  @Override
  public int hashCode() {
    int result = brandingHash != null ? brandingHash.hashCode() : 0;
    // For a default-constructed instance both strings are empty and "".hashCode() is 0, giving 31
    // * 0 + 0 = 0.
    result = 31 * result + (brandingStr != null ? brandingStr.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Shows only the two serialized strings; the images, font and parsed JSON are left out.
    return "Branding{" +
        "brandingHash='" + brandingHash + '\'' +
        ", brandingStr='" + brandingStr + '\'' +
        '}';
  }

  /**
   * Null while a download is pending, after a failed download, or when no URL is configured.
   */
  public Bitmap getLogoImage() {
    return logoImage;
  }

  public Bitmap getLoadingImage() {
    return loadingImage;
  }

  /**
   * SANS_SERIF unless a branded font was loaded, except after deserialization, where it can be
   * null.
   */
  public Typeface getFont() {
    return font;
  }
}
