/*
 * Lets the WebView page take a photo or choose an image and get it back as a base64 JPEG data URL.
 * takePhoto and pickImage check their preconditions, then pass an intent to MainActivity on the UI
 * thread. The public handleCameraResult and handleGalleryResult take the outcome, shrink the image
 * through uriToBase64, and report through deliverResult or deliverError, which run JavaScript
 * callbacks in the page. The photoUri field carries the capture target from takePhoto to
 * handleCameraResult, so those two must run in that order, one capture at a time.
 */
package com.dorsavan.android;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 原生相机插件 — 桥接 JavascriptInterface。
 * 处理拍照/选相册图片，压缩后返回 base64 给 WebView。
 */
public class NativeCameraPlugin {
    private static final String TAG = "NativeCamera";
    /**
     * Used for permission checks, the content resolver and posting to the UI thread. Intents are
     * launched and page callbacks delivered only when it is a MainActivity; with any other type,
     * errors reach only the log.
     */
    private AppCompatActivity activity;
    /**
     * MediaStore entry the camera app writes into; set by takePhoto, then read and cleared by
     * handleCameraResult.
     */
    private Uri photoUri;
    /**
     * Longest allowed side in pixels for the returned image; width and height are each capped by
     * it.
     */
    private int maxWidth = 1200;
    /**
     * JPEG quality on the 0–100 scale, passed to Bitmap.compress.
     */
    private int quality = 80;

    public NativeCameraPlugin(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when the device has some camera and CAMERA permission is already granted;
     * it never asks for the permission.
     */
    @JavascriptInterface
    public boolean isAvailable() {
        boolean hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        boolean hasPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "isAvailable: hasCamera=" + hasCamera + ", hasPermission=" + hasPermission);
        return hasCamera && hasPermission;
    }

    @JavascriptInterface
    public void takePhoto() {
        Log.d(TAG, "takePhoto called");
        // Checked on the calling thread before any UI work, so a missing permission fails at once
        // through the page error callback.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            deliverError("Camera permission not granted");
            return;
        }
        // JavascriptInterface calls arrive off the main thread, so the intent work is posted to
        // the UI thread and the method returns before any photo exists.
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity returns null when no installed app handles image capture.
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    deliverError("No camera app available");
                    return;
                }
                // A new MediaStore row gives the camera app a content URI to write the full-size
                // JPEG into; the timestamp keeps titles distinct between shots.
                ContentValues values = new ContentValues();
                values.put(android.provider.MediaStore.Images.Media.TITLE, "bihua_photo_" + System.currentTimeMillis());
                values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                photoUri = activity.getContentResolver().insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert leaves no target for the camera, so the capture is abandoned
                // before launch.
                if (photoUri == null) {
                    deliverError("Failed to create image URI");
                    return;
                }
                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
                // These flags let the camera app write to photoUri and read it back.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).startCameraIntent(intent);
                } else {
                    deliverError("Activity type not supported");
                }
            } catch (Exception e) {
                Log.e(TAG, "takePhoto error: " + e.getMessage(), e);
                deliverError("Camera error: " + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void pickImage() {
        Log.d(TAG, "pickImage called");
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/jpeg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).startGalleryIntent(intent);
                } else {
                    deliverError("Activity type not supported");
                }
            } catch (Exception e) {
                Log.e(TAG, "pickImage error: " + e.getMessage(), e);
                deliverError("Gallery error: " + e.getMessage());
            }
        });
    }

    /**
     * Finishes a capture started by takePhoto. On RESULT_OK with a pending photoUri, the saved
     * image is encoded and delivered. Otherwise the unused MediaStore row is deleted, so a
     * cancelled shot leaves no entry.
     */
    public void handleCameraResult(int resultCode) {
        Log.d(TAG, "handleCameraResult: resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_OK && photoUri != null) {
            try {
                String base64 = uriToBase64(photoUri);
                // uriToBase64 returns null when the stored data cannot be decoded as an image.
                if (base64 != null) {
                    deliverResult(base64);
                } else {
                    deliverError("Failed to process photo");
                }
            } catch (Exception e) {
                Log.e(TAG, "Process camera result error: " + e.getMessage(), e);
                deliverError("Process error: " + e.getMessage());
            }
        } else {
            if (photoUri != null) activity.getContentResolver().delete(photoUri, null, null);
            deliverError("Camera cancelled or failed");
        }
        // Cleared on every path, so a later result cannot reuse an old capture target.
        photoUri = null;
    }

    /**
     * The picked image arrives as the result intent's data URI, and a missing intent or URI counts
     * as a cancellation. Nothing is deleted here because the picked image belongs to the gallery.
     */
    public void handleGalleryResult(int resultCode, Intent data) {
        Log.d(TAG, "handleGalleryResult: resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                String base64 = uriToBase64(data.getData());
                if (base64 != null) {
                    deliverResult(base64);
                } else {
                    deliverError("Failed to process image");
                }
            } catch (Exception e) {
                Log.e(TAG, "Process gallery result error: " + e.getMessage(), e);
                deliverError("Process error: " + e.getMessage());
            }
        } else {
            deliverError("Gallery cancelled or failed");
        }
    }

    private String uriToBase64(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        // The stream is opened twice because the bounds pass consumes the first one.
        try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(is, null, options);
        }
        int sampleSize = 1;
        if (options.outWidth > maxWidth || options.outHeight > maxWidth) {
            int halfW = options.outWidth / 2;
            int halfH = options.outHeight / 2;
            // Doubles the sample size while both halved sides still reach maxWidth. Example: for
            // 4000x3000 with maxWidth 1200, halfW is 2000 and halfH is 1500. At 1, both are at
            // least 1200, so sampleSize becomes 2. At 2, 1000 is under 1200, so the loop stops
            // with sampleSize 2.
            while ((halfW / sampleSize) >= maxWidth && (halfH / sampleSize) >= maxWidth) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        // The second pass decodes pixels at 1/sampleSize of each side, which is about 2000x1500 in
        // the example.
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        }
        // null when the data is not a decodable image.
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // inSampleSize only takes powers of two, so an exact fit needs this scale step, and the
        // min keeps the aspect ratio. In the example, 2000x1500 gets scale min(0.6, 0.8) = 0.6 and
        // becomes 1200x900.
        if (width > maxWidth || height > maxWidth) {
            float scale = Math.min((float) maxWidth / width, (float) maxWidth / height);
            int newWidth = Math.round(width * scale);
            int newHeight = Math.round(height * scale);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            // The unscaled bitmap is recycled at once to free its pixel memory before compression.
            bitmap.recycle();
            bitmap = scaled;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        bitmap.recycle();
        // NO_WRAP keeps the base64 on one line so it can sit inside a JavaScript string literal.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    private void deliverResult(String base64) {
        // Base64 holds only letters, digits, '+', '/' and '=', so it can go into the single-quoted
        // string unescaped. The guard makes the call do nothing when the page has not registered
        // the callback.
        String js = "javascript:if(window._onNativeCameraResult)window._onNativeCameraResult('data:image/jpeg;base64," + base64 + "')";
        activity.runOnUiThread(() -> {
            try {
                // loadUrl with a javascript: URL runs the snippet in the page currently loaded.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).getBridge().getWebView().loadUrl(js);
                }
            } catch (Exception e) {
                Log.e(TAG, "deliverResult error: " + e.getMessage(), e);
            }
        });
    }

    private void deliverError(String error) {
        Log.e(TAG, "Camera error: " + error);
        // 转义后放入 JS 单引号字符串
        String escaped = error.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // An error text of a'b, for example, arrives as 'a\'b', so the quote cannot end the string
        // early.
        String js = "javascript:if(window._onNativeCameraError)window._onNativeCameraError('" + escaped + "')";
        activity.runOnUiThread(() -> {
            try {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).getBridge().getWebView().loadUrl(js);
                }
            } catch (Exception e) {
                Log.e(TAG, "deliverError error: " + e.getMessage(), e);
            }
        });
    }
}
