/*
 * Builds a chooser that offers a file picker for images and video plus camera photo and video
 * capture, and maps its result to one URI. createIntent makes a fresh temporary JPEG in the app's
 * external pictures folder, shares it through a FileProvider and remembers its URI. parseResult
 * returns the URI in the result data, or that remembered URI when the result carries none.
 */
package com.dramelin.sdk;

import static android.app.Activity.RESULT_OK;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class GetImageVideoContract extends ActivityResultContract<String, Uri> {
    /**
     * Shared between createIntent and the parseResult that follows; reset on each launch, and left
     * null if the file or its URI cannot be made.
     */
    private Uri photoUri;

    private File createImageFile(Context context) throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_" + "photo" + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts a unique number between prefix and suffix, so each launch gets a new
        // file.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        image.getAbsolutePath();
        return image;
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, String input) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        photoUri = null;
        try {
            File photoFile = createImageFile(context);
            // The authority is the package name plus .fileprovider, so the host manifest needs a
            // FileProvider declared with that authority.
            photoUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } catch (Exception ex) {
            System.out.println("error " + ex.getLocalizedMessage());
        }

        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        String[] mimeTypes = {"image/*", "video/*"};
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType(input);
        fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        Intent intent = new Intent(Intent.ACTION_CHOOSER)
                .putExtra(Intent.EXTRA_INTENT, fileIntent)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent, videoIntent});

        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // An OK result with no data URI is taken as the camera photo written to photoUri; any
        // result code other than OK gives null.
        if (intent == null && resultCode == RESULT_OK) {
            return photoUri;
        } else if (intent != null && resultCode == RESULT_OK) {
            if (intent.getData() == null) {
                return photoUri;
            } else {
                return intent.getData();
            }
        } else {
            return null;
        }
    }

}
