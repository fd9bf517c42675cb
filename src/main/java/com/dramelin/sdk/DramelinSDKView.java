/*
 * A WebView that creates its own DramelinSDKImpl in every constructor and adds camera and photo
 * picking for page file inputs. The host calls subscribe with its activity result registry and
 * lifecycle. On create the view registers an image picker launcher and a camera permission
 * launcher, and on each resume it installs a chrome client that routes file chooser requests to
 * them. A chooser request stores the page's callback, asks for camera permission if needed, then
 * launches the picker; the picked URI, or null on refusal or cancel, is delivered once.
 */
package com.dramelin.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public class DramelinSDKView extends WebView implements DefaultLifecycleObserver {

    private DramelinSDK sdk;

    private ActivityResultRegistry activityResultRegistry;
    private ActivityResultLauncher<String> imagePickerLauncher;
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * The page's pending file chooser callback, held from the request until the picker result;
     * null when nothing is waiting.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public DramelinSDKView(@NonNull Context context) {
        super(context);
        initSdk();
    }

    public DramelinSDKView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initSdk();
    }

    public DramelinSDKView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSdk();
    }

    private void initSdk() {
        // Runs in every constructor because DramelinSDKImpl sets up JavaScript, DOM storage and the
        // bridge on this view.
        sdk =  new DramelinSDKImpl(this);
    }

    private void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    /**
     * Answers the stored callback with a one-element array, or with null to cancel, then clears it
     * so that a later result is ignored.
     */
    private void onImageSelected(Uri uri) {
        if (filePathCallback == null) {
            return;
        }
        if (uri != null) {
            filePathCallback.onReceiveValue(new Uri[]{uri});
        } else {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = null;
    }

    private void onCameraPermissionResult(Boolean isGranted) {
        // A refused permission cancels the page's file request instead of leaving it waiting.
        if (isGranted) {
            launchImagePicker();
        } else {
            onImageSelected(null);
        }
    }

    private void launchImagePicker(){
        // The MIME type becomes the file picker's type; GetImageVideoContract widens it to images
        // and video.
        imagePickerLauncher.launch("image/*");
    }

    private static boolean isPageOrigin(Uri origin, String pageUrl) {
        if (origin == null || pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(page.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(page.getHost());
    }

    private void setupChromeClient() {
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isPageOrigin(request.getOrigin(), DramelinSDKView.this.getUrl())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Stored first because every branch ends in onImageSelected, which reads it.
                setFilePathCallback(filePathCallback);
                // The picker offers camera capture, so without camera permission the system
                // permission dialog comes first.
                if (ContextCompat.checkSelfPermission(DramelinSDKView.this.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    launchImagePicker();
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA);
                }
                // Returning true tells the WebView that the app will answer filePathCallback.
                return true;
            }
        });
    }

    private void registerImagePicker(@NonNull LifecycleOwner lifecycleOwner){
        // The registry keeps this one contract instance with the launcher, so its photo URI
        // survives from launch to result.
        this.imagePickerLauncher = activityResultRegistry.register("dramelin_sdk", lifecycleOwner, new GetImageVideoContract(), uri -> {
            onImageSelected(uri);
        });
    }

    private void registerPermissionLauncher(@NonNull LifecycleOwner lifecycleOwner){
        this.permissionLauncher = activityResultRegistry.register("permision", lifecycleOwner, new ActivityResultContracts.RequestPermission(), isGranted -> {
            onCameraPermissionResult(isGranted);
        });
    }

    /**
     * Get an instance of SDK for developer usage
     * @return DramelinSDK interface
     */
    public DramelinSDK getSDK() {
        return sdk;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // Both launchers use activityResultRegistry, which subscribe sets before adding this
        // observer.
        registerImagePicker(owner);
        registerPermissionLauncher(owner);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Replaces the chrome client DramelinSDKImpl installed, so file chooser requests reach the
        // launchers. It runs again on every resume.
        setupChromeClient();
    }

    /**
     * Subscribe to activity result for camera and photo picker.
     * @param activityResultRegistry is activityResultRegistry from activity or fragment
     * @param lifecycle is lifecycle from the caller activity or fragment
     */
    public void subscribe(@NonNull ActivityResultRegistry activityResultRegistry, @NonNull Lifecycle lifecycle) {
        // Set before addObserver because adding the observer can dispatch onCreate at once when
        // the lifecycle is already created; registering launchers with an owner that has already
        // started throws, so call this before the host starts.
        this.activityResultRegistry = activityResultRegistry;
        lifecycle.addObserver(this);
    }

}
