package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.utils.StringFormatter;

import java.io.File;

/**
 * One media file offered for backup, with its size, an optional cached thumbnail and its upload
 * state. The state starts as IDLE.
 */
public class FileInfo {
  enum State {
    IDLE, WAITING_FOR_RESOURCE, GOT_RESOURCE, SUCCESS, FILE_NOT_FOUND
  }

  public String path, name, folder, dateText;
  public DataTypes dataType;
  public long date, fileSize;
  public int type, itemId;
  private static float thumbnailSize = 80.0f;
  Bitmap thumbnail = null;
  private State state = State.IDLE;

  public FileInfo(int nItemId, DataTypes type, String name, String path,
      String folder, long date) {
    this.path = path;
    this.type = nItemId;
    // The first decimal digit of nItemId is dropped for itemId, while type keeps the full value.
    // For example 412345 gives type 412345 and itemId 12345. A single-digit nItemId leaves an
    // empty string, and parseInt then throws NumberFormatException.
    itemId = Integer.parseInt((new String("" + nItemId)).substring(1));
    this.folder = folder;
    this.name = name;
    this.dataType = type;
    this.date = date;
    this.dateText = (String) DateFormat.format(
        "MM/dd/yyyy hh:mm:ss", date);
    // The size is read only here. Call loadSize again if the file may have changed, and note that
    // a missing file reads as 0.
    loadSize();
    Logger.debug("FileInfo", "Creating a new FileInfo Object");
    if (Logger.isLoggable("FileInfo", Log.DEBUG)) {
      Logger.debug("FileInfo", "Path = " + this.path);
      Logger.debug("FileInfo", "Name = " + this.name);
    }
  }

  public void loadSize() {
    File f = new File(path);
    fileSize = f.length();
  }

  /**
   * Frees the cached bitmap's pixels, so the next loadThumbnail decodes the file again.
   */
  public void releaseThumbnail() {
    if (thumbnail != null) {
      Logger.debug("FileInfo", "recycle() ");
      thumbnail.recycle();
      thumbnail = null;
    }
  }

  /**
   * Only the photo types have a thumbnail table. Videos and every other type get null, which means
   * no thumbnail.
   */
  private Uri thumbnailUri() {
    switch (dataType) {
      case PHOTOS:
        return MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
      case PHOTOS_MC:
        return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    }
    return null;
  }

  /**
   * Returns the cached bitmap when there is one. Otherwise it looks up the stored thumbnail by
   * image_id and falls back to the full image path when no such row exists. If the query itself
   * throws, img stays null and nothing is decoded. The result may be null.
   */
  public Bitmap loadThumbnail(Context context) {
    if (thumbnail == null) {
      Uri thumbUri = thumbnailUri();
      if (thumbUri == null) {
        return null;
      }
      Cursor cursor = null;
      String img = null;
      try {
        cursor = context.getContentResolver().query(thumbUri,
            new String[] { MediaStore.Images.ImageColumns.DATA },
            "image_id=" + itemId, null, null);

        if (cursor != null && cursor.moveToFirst()) {
          img = cursor.getString(0);
        } else {
          img = path;
        }
      } catch (Exception ex) {
        Logger.e("FileInfo", "Error in thumbnail creation", ex);
      } catch (OutOfMemoryError err) {
        thumbnail = null;
        Logger.e("FileInfo", "OutOfMemoryError ");

      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }

      if (img != null && img.length() != 0) {
        try {
          // load smaller bitmap just for thumbnail
          BitmapFactory.Options opt = new BitmapFactory.Options();
          // Subsampling during decode avoids loading a large photo at full size just to make an
          // 80-pixel thumbnail.
          opt.inSampleSize = 10;
          thumbnail = BitmapFactory.decodeFile(img, opt);

          // Resize the bitmap
          if (thumbnail != null) {
            // The longer side becomes 80 pixels and the other side keeps the aspect ratio. An
            // image 600 wide by 400 high has ratio 0.667, so it becomes 80 by 53.
            float ratio = (float) thumbnail.getHeight()
                / (float) thumbnail.getWidth();

            int height, width;
            if (ratio > 1) {
              height = (int) (thumbnailSize);
              width = (int) (thumbnailSize * 1.0f / ratio);
            } else {
              width = (int) (thumbnailSize);
              height = (int) (thumbnailSize * ratio);
            }
            // A very thin image can round one side down to 0, which createScaledBitmap rejects, so
            // no thumbnail is kept in that case.
            if (height < 1 || width < 1) {
              thumbnail = null;
            } else {
              thumbnail = Bitmap.createScaledBitmap(thumbnail, width,
                  height, true);
            }
          }

        } catch (Exception ex) {
          Logger.e("FileInfo", "Error in thumbnail creation", ex);
        } catch (OutOfMemoryError err) {
          thumbnail = null;
          Logger.e("FileInfo", "OutOfMemoryError ");

        }
      }
    }
    
    return thumbnail;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return dataType.mnType;
  }

  public long getDate() {
    return date;
  }

  public long getSize() {
    return fileSize;
  }

  public void setIdle() {
    state = State.IDLE;
  }

  public void setSuccess() {
    state = State.SUCCESS;
  }

  public void setWaitingForResource(boolean bWaiting) {
    if (bWaiting) {
      state = State.WAITING_FOR_RESOURCE;
    } else {
      state = State.GOT_RESOURCE;
    }
  }

  /**
   * FILE_NOT_FOUND, GOT_RESOURCE and IDLE all show the size text. The size is in whole kilobytes,
   * truncated, so 1,500 bytes shows as 1.
   */
  public String getStatusText(Context context) {
    switch (state) {
      case SUCCESS:
        String strCopiedMsg = context.getString(R.string.ws_fileinfo_success);
        return StringFormatter.format(strCopiedMsg, new String[] { dataType
            .toString(context) });
      case WAITING_FOR_RESOURCE:
        return context
            .getString(R.string.ws_fileinfo_waiting_for_resource);
      case GOT_RESOURCE:
      case IDLE:
      default:
        String strFileSize = context
            .getString(R.string.ws_uploadmedia_file_info);
        return StringFormatter.format(strFileSize, new String[] {
            dataType.toString(context), String.valueOf(fileSize / 1024) });
    }
  }

  public boolean isSuccess() {
    return state == State.SUCCESS;
  }

  public boolean isWaitingForResource() {
    return state == State.WAITING_FOR_RESOURCE;
  }

  public boolean isIdle() {
    return state == State.IDLE;
  }

  public void setFileNotFound() {
    state = State.FILE_NOT_FOUND;
  }

  /**
   * Only a file explicitly marked FILE_NOT_FOUND counts as missing. This method does not check the
   * disk.
   */
  public boolean exists() {
    return state != State.FILE_NOT_FOUND;
  }

  public boolean isVideo() {
    return dataType == DataTypes.VIDEOS || dataType == DataTypes.VIDEOS_MC;
  }
}
