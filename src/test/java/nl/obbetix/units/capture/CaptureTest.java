/*
 * Drives the photo capture unit end to end under Robolectric. It fakes a device with a chosen
 * number of cameras, starts the demo app as CoreApi serves it, opens the unit from the drawer,
 * raises the preview surface by hand and fires the shutter by calling the fragment's JPEG callback
 * with a synthetic red picture. The helpers run in the order device, openCamera, surfaceUp,
 * tapShutter, with shoot adding waits for the watermark and the preview. The tests then check the
 * cached merged photo, save, the share targets, the camera flip, the no-camera alert, and how the
 * unit's message and content change the first screen.
 */
package nl.obbetix.units.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import nl.obbetix.share.UATwitter;
import nl.obbetix.stub.CoreApi;
import nl.obbetix.volvoniham.AppTestBase;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.Template;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The capture unit "Photo booth" of the demo app: intro, camera, preview with save, share, redo. */
public class CaptureTest extends AppTestBase {

    /** What the camera sensor sees: a red scene. */
    static final int SCENE = Color.RED;

    /** The picture the camera device takes: a JPEG of its scene. */
    static byte[] picture() {
        // A 640 by 480 bitmap filled with SCENE is compressed at quality 95. Because JPEG shifts
        // colours slightly, the tests test red with thresholds (red above 200, green below 60, or
        // within 30) and never test for equality.
        Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        scene.eraseColor(SCENE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * A tap on the shutter asks Robolectric's camera to focus; the device then takes the picture
     * and hands the app's picture callback its JPEG (the plain shadow would hand over no bytes).
     */
    static void tapShutter(Template template) {
        UAFragCaptureCamera fragment = (UAFragCaptureCamera) current(template);
        template.findViewById(R.id.capture_camera_button).performClick();
        // The fragment's private camera field is read by reflection so that its shadow can confirm
        // the autofocus request and so that the same camera can be handed to the callback.
        Camera camera = ReflectionHelpers.getField(fragment, "camera");
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // The test calls the app's own picture callback directly, with the synthetic JPEG, in the
        // place of the device's capture step.
        fragment.jpegCallback.onPictureTaken(picture(), camera);
    }

    /** A device with this many cameras (0: none), back first, each with autofocus. */
    static void device(int cameras) {
        // Camera info in ShadowCamera is static, so it is cleared first. Otherwise cameras
        // registered by an earlier test or call would stay.
        ShadowCamera.clearCameraInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, cameras > 0);
        for (int i = 0; i < cameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 faces back and every later id faces front, so with device(2) the front camera
            // is id 1.
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
            // Each camera is opened once only to mark autofocus as supported in its parameters,
            // and then released again before the app opens it.
            Camera c = Camera.open(i);
            shadowOf(c.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
            c.release();
        }
    }

    /** The unit from the drawer, and a tap on the camera button. */
    static Template openCamera(int cameras) {
        device(cameras);
        Template template = startDemo();
        openUnit(template, "Photo booth");
        // The intro screen must be current and show its configured text before the next button is
        // tapped; otherwise the tap would hit a different screen.
        assertTrue(current(template) instanceof UAFragCapture);
        assertEquals("Take a photo with the Volvo frame and share it with your friends.",
                text(template, R.id.capture_text));
        template.findViewById(R.id.capture_next_button).performClick();
        // The fragment change that the click starts is allowed to settle before any caller checks
        // the current fragment.
        settle(300);
        return template;
    }

    /** The system makes the preview's surface, as it does once the camera screen is on screen. */
    static void surfaceUp(Template template) {
        SurfaceView view = (SurfaceView) template.findViewById(R.id.capture_surfaceview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Every registered callback gets surfaceCreated first and then one surfaceChanged with the
        // view's size, which is the order a real surface goes through.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }

    /** Camera screen with the watermark loaded, the surface up, and a tap on the shutter. */
    static Template shoot(final Template template) {
        assertTrue(current(template) instanceof UAFragCaptureCamera);
        // The overlay must be showing before the shutter, because the merged-photo test expects
        // the watermark in the centre of the picture.
        waitFor("the watermark", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) template.findViewById(R.id.capture_overlay)).getDrawable() != null;
            }
        });
        surfaceUp(template);
        tapShutter(template);
        waitFor("the preview", new Callable<Boolean>() {
            public Boolean call() {
                return current(template) instanceof UAFragCapturePreview;
            }
        });
        return template;
    }

    static File photo(Template template) {
        // The cached photo is the app name plus ".jpg" in the external cache. Tests read it,
        // compare its size and delete it.
        return new File(template.getExternalCacheDir(), template.getString(R.string.app_name) + ".jpg");
    }

    static AlertDialog tapShare(Template template) {
        template.findViewById(R.id.capture_share_button).performClick();
        AlertDialog dialog = latestAlert();
        // The share dialog has four items. The tests use item 0 for email, item 1 for Facebook and
        // item 2 for Twitter.
        assertEquals(4, shadowOf(dialog).getItems().length);
        return dialog;
    }

    @Test
    public void shootMergesThePhotoWithTheWatermark() throws Exception {
        final Template template = shoot(openCamera(1));
        byte[] jpeg = Files.readAllBytes(photo(template).toPath());
        Bitmap merged = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The pixel at (2,2) must still be the red scene while the centre must not be, which shows
        // that the watermark covers the middle and leaves the edge uncovered.
        int corner = merged.getPixel(2, 2);
        int centre = merged.getPixel(merged.getWidth() / 2, merged.getHeight() / 2);
        assertTrue("the scene at the corner: " + Integer.toHexString(corner), Color.red(corner) > 200 && Color.green(corner) < 60);
        assertFalse("the watermark in the middle: " + Integer.toHexString(centre), Color.red(centre) > 200 && Color.green(centre) < 60);
        waitFor("the preview image", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) template.findViewById(R.id.capture_preview)).getDrawable() != null;
            }
        });
    }

    @Test
    public void flipShootsWithTheFrontCameraAndRedoGoesBackToTheCamera() {
        Template template = openCamera(2);
        TextView flip = template.getActionButton();
        assertEquals(template.getString(R.string.icon_flip_camera), flip.getText().toString());
        surfaceUp(template);
        flip.performClick();
        // CAMERA_FACING_FRONT is 1, which is also the front camera's id under device(2), so this
        // equality checks that the flip opened id 1.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // a pause and resume remake the surface: the front camera is opened again
        SurfaceView view = (SurfaceView) template.findViewById(R.id.capture_surfaceview);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Destroying the surface and raising it again plays a pause and resume. The second
            // check proves that the flip survives it and that the back camera is not reopened.
            callback.surfaceDestroyed(shadowOf(view).getFakeSurfaceHolder());
        }
        surfaceUp(template);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        tapShutter(template);
        settle(300);
        assertTrue(current(template) instanceof UAFragCapturePreview);
        assertTrue(photo(template).isFile());
        // Redo is checked after the photo file exists, so it returns to the camera from a finished
        // shot.
        template.findViewById(R.id.capture_redo_button).performClick();
        settle(300);
        assertTrue(current(template) instanceof UAFragCaptureCamera);
    }

    @Test
    public void saveCopiesThePhotoToPicturesAndItCanStillBeShared() {
        Template template = shoot(openCamera(1));
        template.findViewById(R.id.capture_save_button).performClick();
        // The public Pictures directory must start empty in each test for the single-file count to
        // hold.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // The saved name is the app name followed by a date in yyyy-MM-dd form and a time in
        // brackets as HH:mm:ss, then ".jpg".
        assertTrue(saved[0].getName().matches("Volvo Niham\\d{4}-\\d\\d-\\d\\d\\(\\d\\d:\\d\\d:\\d\\d\\)\\.jpg"));
        // Equal lengths show that save copies the cached bytes unchanged.
        assertEquals(photo(template).length(), saved[0].length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertEquals("The photo has been saved to your pictures.", ShadowToast.getTextOfLatestToast());

        shadowOf(tapShare(template)).clickOnItem(0);
        assertEquals(Intent.ACTION_SEND, nextStarted(template).getAction());
        // a photo the camera could not write is not saved, and the user is told so
        assertTrue(photo(template).delete());
        template.findViewById(R.id.capture_save_button).performClick();
        assertEquals("Something went wrong. Please try again.", alertText(latestAlert()));
        // closing the preview deletes the cached photo only
        template.onBackPressed();
        settle(300);
        // Leaving the preview removes the cached photo, while the copy in Pictures remains.
        assertFalse(photo(template).exists());
        assertTrue(saved[0].isFile());
    }

    @Test
    public void shareByEmailAttachesThePhoto() {
        Template template = shoot(openCamera(1));
        shadowOf(tapShare(template)).clickOnItem(0);
        Intent mail = nextStarted(template);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("My photo from the Volvo Niham app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // EXTRA_STREAM is a file URI of the cached photo, so the mail app reads the same file that
        // the preview wrote.
        assertEquals("file://" + photo(template).getAbsolutePath(), String.valueOf(mail.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void shareOnFacebookUploadsThePhotoFirst() throws Exception {
        Template template = shoot(openCamera(1));
        // The count is taken before the tap so that the wait can tell a new dialog apart from one
        // left by an earlier test.
        final int dialogs = Facebook.dialogCount;
        shadowOf(tapShare(template)).clickOnItem(1);
        waitFor("the Facebook dialog", new Callable<Boolean>() {
            public Boolean call() {
                return Facebook.dialogCount > dialogs;
            }
        });
        String picture = Facebook.lastParams.getString("picture");
        // The picture parameter must point to the photos path that the test server serves for
        // capture, which shows that the upload finished before the dialog opened.
        assertTrue(picture, picture.startsWith("http://127.0.0.1:18080/capture/photos/"));
        InputStream in = new URL(picture).openStream();
        Bitmap uploaded = BitmapFactory.decodeStream(in);
        in.close();
        // The downloaded image must have the cached photo's width and height, as read by
        // photoSize.
        assertEquals(photoSize(template), uploaded.getWidth() + "x" + uploaded.getHeight());
        assertEquals("I took this photo with the Volvo Niham app.", Facebook.lastParams.getString("description"));
    }

    @Test
    public void shareOnTwitterStartsUATwitterWithThePhoto() {
        Template template = shoot(openCamera(1));
        shadowOf(tapShare(template)).clickOnItem(2);
        Intent twitter = nextStarted(template);
        assertEquals(UATwitter.class.getName(), twitter.getComponent().getClassName());
        // The image path is handed to UATwitter through the "twitter_pref" preferences, not
        // through the Intent.
        assertEquals(photo(template).getAbsolutePath(),
                template.getSharedPreferences("twitter_pref", 0).getString("twitter_image_file", null));
    }

    @Test
    public void noCameraShowsTheAlertAndGoesBack() {
        Template template = openCamera(0);
        AlertDialog alert = latestAlert();
        assertEquals("This device has no camera, so no photo can be taken.", alertText(alert));
        // The positive button must return to the intro fragment, not leave the unit.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
        assertTrue(current(template) instanceof UAFragCapture);
    }

    /** The demo app served with the capture unit's message set to this value (null: none). */
    Template startWithMessage(Object message) throws Exception {
        JSONObject app = CoreApi.app(server, "demo1");
        // org.json's put with a null value removes the key, so startWithMessage(null) serves a
        // capture unit with no message at all.
        app.getJSONObject("units").getJSONObject("capture").getJSONObject("content").put("message", message);
        return startWith(app);
    }

    /** The demo app served as given, and its capture unit opened. */
    Template startWith(JSONObject app) throws Exception {
        // The override lives in CoreApi's shared map only while the app starts. The finally block
        // removes it even when startup fails, so later tests get the default demo1 again.
        CoreApi.createdApps.put("demo1", app);
        try {
            device(1);
            Template template = startDemo();
            openUnit(template, "Photo booth");
            return template;
        } finally {
            CoreApi.createdApps.remove("demo1");
        }
    }

    @Test
    public void anEmptyMessageGoesStraightToTheCamera() throws Exception {
        // A message of only spaces counts as no message, so the intro screen is skipped.
        Template template = startWithMessage("  ");
        assertTrue(current(template) instanceof UAFragCaptureCamera);
    }

    @Test
    public void noMessageGoesStraightToTheCamera() throws Exception {
        Template template = startWithMessage(null);
        assertTrue(current(template) instanceof UAFragCaptureCamera);
    }

    /** A unit without content has no message and no watermark: the photo is kept as taken. */
    @Test
    public void noContentGoesToTheCameraAndShootsWithoutAWatermark() throws Exception {
        JSONObject app = CoreApi.app(server, "demo1");
        // Removing content removes both the message and the watermark source that the other tests
        // use.
        app.getJSONObject("units").getJSONObject("capture").remove("content");
        Template template = startWith(app);
        assertTrue(current(template) instanceof UAFragCaptureCamera);
        surfaceUp(template);
        tapShutter(template);
        settle(300);
        assertTrue(current(template) instanceof UAFragCapturePreview);
        byte[] jpeg = Files.readAllBytes(photo(template).toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // With a delta of 30 and SCENE's red of 255, the centre's red must be at least 225, which
        // shows that no overlay was merged.
        assertEquals(Color.red(SCENE), Color.red(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)), 30);
    }

    static String photoSize(Template template) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, without decoding the pixels. The result is
        // returned as "WIDTHxHEIGHT" so it can be compared with the uploaded picture.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo(template).getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }
}
