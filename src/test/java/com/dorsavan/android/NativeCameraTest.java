/*
 * Drives the window.NativeCamera bridge through its round trips: takePhoto or pickImage starts an
 * activity for a result, the test stores a JPEG at the URI involved and feeds the result back, and
 * the bridge answers by loading a javascript: URL into the WebView. RESULT and ERROR are the fixed
 * prefixes of those calls. pageCall reads the last loaded URL, and receivedImage strips the prefix
 * and closing characters, decodes the Base64 JPEG and reads its size. Camera permission is granted
 * before each launch; single tests revoke it or install a camera app as they need.
 */
package com.dorsavan.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeCameraTest {
    /**
     * Both page callbacks are guarded by if(window...), so the call does nothing when the page
     * defines no handler.
     */
    private static final String RESULT = "javascript:if(window._onNativeCameraResult)window._onNativeCameraResult('data:image/jpeg;base64,";
    private static final String ERROR = "javascript:if(window._onNativeCameraError)window._onNativeCameraError('";

    private MainActivity activity;
    private NativeCameraPlugin camera;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Host.start();
        camera = (NativeCameraPlugin) Host.bridge(activity, "NativeCamera");
    }

    private void installCameraApp() {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        // Without an app resolving ACTION_IMAGE_CAPTURE, takePhoto reports that no camera app is
        // available, so tests that need a photo register this one first.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
    }

    /** An image of that size stored at uri, as the camera app or the gallery leaves it. */
    private void storeImage(Uri uri, int width, int height) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Only the pixel size is checked later, so the blank content and the quality of 90 do not
        // affect any result.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The supplier builds a fresh stream on each call, so the image can be read more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
    }

    private String pageCall() {
        return shadowOf(Host.webView(activity)).getLastLoadedUrl();
    }

    /** The image that the page received, decoded. */
    private BitmapFactory.Options receivedImage() {
        String call = pageCall();
        assertTrue(call, call.startsWith(RESULT) && call.endsWith("')"));
        // Cuts RESULT from the front and the two characters "')" from the end, leaving only the
        // Base64 payload.
        byte[] jpeg = Base64.decode(call.substring(RESULT.length(), call.length() - 2), Base64.DEFAULT);
        // The first two bytes must be the JPEG start marker 0xFFD8.
        assertEquals("a JPEG", 0xFFD8, ((jpeg[0] & 0xff) << 8) | (jpeg[1] & 0xff));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height without building a bitmap, which is
        // all the tests compare.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        return bounds;
    }

    @Test
    public void takePhotoSendsThePhotoScaledToAtMost1200px() {
        installCameraApp();
        camera.takePhoto();
        // The capture intent carries EXTRA_OUTPUT, the URI the camera app writes to, so the photo
        // is stored there before the result arrives.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        storeImage(photo, 2400, 1600);

        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        BitmapFactory.Options image = receivedImage();
        // 2400x1600 is scaled by 1200/2400 = 0.5 to 1200x800, keeping the 3:2 aspect ratio.
        assertEquals(1200, image.outWidth);
        assertEquals(800, image.outHeight);
    }

    @Test
    public void pickImageSendsThePickedImage() {
        camera.pickImage();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        storeImage(picked, 300, 200);

        // A picked image arrives as the result intent's data URI; at 300 wide it is under the 1200
        // limit and is sent at its own size.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(300, receivedImage().outWidth);
    }

    @Test
    public void failuresReachThePageEscaped() {
        // With no camera app installed, the error goes to the page at once and no activity is
        // started.
        camera.takePhoto();
        assertEquals(ERROR + "No camera app available')", pageCall());

        installCameraApp();
        camera.takePhoto();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(ERROR + "Camera cancelled or failed')", pageCall());

        camera.pickImage();
        Uri broken = Uri.parse("content://media/external/images/media/8");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(broken, () -> {
            // The message holds single quotes and a literal backslash-n; the expected call shows
            // each quote sent as \' and the backslash doubled, so the text cannot end the
            // JavaScript string early.
            throw new IllegalStateException("image 'eight' is gone\\n");
        });
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(broken));
        assertEquals(ERROR + "Process error: image \\'eight\\' is gone\\\\n')", pageCall());

        // A camera app is installed by now, yet takePhoto reports only the missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        camera.takePhoto();
        assertEquals(ERROR + "Camera permission not granted')", pageCall());
    }

    @Test
    public void availableWithACameraAndThePermission() {
        // isAvailable needs both FEATURE_CAMERA_ANY and the CAMERA permission; taking away either
        // one makes it false.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(camera.isAvailable());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(camera.isAvailable());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertFalse(camera.isAvailable());
    }
}
