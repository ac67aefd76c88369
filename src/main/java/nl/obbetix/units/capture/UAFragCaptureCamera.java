/*
 * Camera screen of the capture flow. It shows a live preview with a watermark overlay, takes a
 * photo, burns the watermark into it and saves it as a JPEG before opening UAFragCapturePreview.
 * Without a camera feature it shows an alert and pops back. Otherwise the SurfaceHolder callbacks
 * drive the camera: surfaceCreated opens the selected camera and sets its orientation,
 * surfaceChanged sets size, focus and flash and starts the preview, and surfaceDestroyed stops and
 * releases it. A sticky action-bar button switches between the back and front cameras and is
 * removed once a photo is taken or the fragment is destroyed.
 */
package nl.obbetix.units.capture;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import nl.obbetix.custom.CaptureImageView;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class UAFragCaptureCamera extends Unit implements SurfaceHolder.Callback {

    private static final String TAG = UAFragCaptureCamera.class.getName();
    private UAModelCapture captureModel;
    private Fontastic cameraButton;
    private Fontastic cameraFlipButton;
    private RelativeLayout cameraButtonWrapper;
    private Camera camera;
    /**
     * Set true only in flipcamera after it starts a preview; surfaceChanged starts the preview
     * without changing this flag.
     */
    private boolean inPreview;
    private SurfaceHolder mHolder;
    private SurfaceView captureSurfaceView;
    private CaptureImageView overlay;
    private PackageManager pkgManager;
    /**
     * Holds one of the CameraInfo facing constants, is passed to Camera.open as the camera id, and
     * starts as back-facing.
     */
    private int currentCameraId;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.capture_camera, container, false);
        captureModel = (UAModelCapture) this.getUnitModel();
        initCaptureCamera();
        return rootView;
    }

    private void initCaptureCamera() {
        pkgManager = getActivity().getPackageManager();
        if (!hasCamera()) {
            noCamera();
        } else {
            inPreview = false;
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            captureSurfaceView = (SurfaceView) rootView.findViewById(R.id.capture_surfaceview);
            mHolder = captureSurfaceView.getHolder();
            // The camera is opened and released in the surface callbacks, so camera stays null
            // until surfaceCreated runs.
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            setCameraButton();
            setCameraOverlay();
            setCameraFlipButton();
        }
    }

    private void setCameraFlipButton() {
        // The flip button is requested sticky so it survives onPause; devices with a single camera
        // get no button.
        if (Camera.getNumberOfCameras() > 1) {
            cameraFlipButton = (Fontastic) getRightActionBarButton(true);
            cameraFlipButton.setText(getResources().getString(R.string.icon_flip_camera));

            cameraFlipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    flipcamera();
                }
            });
        }
    }

    private boolean hasCamera() {
        return pkgManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private void setCameraOverlay() {
        overlay = (CaptureImageView) rootView.findViewById(R.id.capture_overlay);
        // Clears Picasso's cache first so the watermark is fetched fresh rather than reused from
        // an earlier load.
        PicassoTools.clearCache(Picasso.with(getActivity()));
        Picasso.with(getActivity()).load(captureModel.getWatermark()).into(overlay);
    }

    private void setCameraButton() {
        cameraButton = (Fontastic) rootView.findViewById(R.id.capture_camera_button);
        cameraButtonWrapper =
                (RelativeLayout) rootView.findViewById(R.id.capture_camera_button_wrapper);

        cameraButtonWrapper.setBackgroundColor(csModel.getHeaderBGColour());
        cameraButton.setText(getResources().getString(R.string.icon_camera));
        cameraButton.setTextSize(50);
        cameraButton.setTextColor(csModel.getHeaderFGColour());

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The focus result is ignored: the picture is taken whether or not focusing
                // succeeded.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(final boolean b, final Camera c) {
                        c.takePicture(shutterCallback, rawCallback, jpegCallback);
                    }
                });
            }
        });
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
            final int height) {
        // Runs after surfaceCreated has opened the camera. The size is chosen from the supported
        // picture sizes to match the surface view's current dimensions, then fixed on the holder.
        final Camera.Parameters parameters = camera.getParameters();
        parameters.set("orientation", "portrait");
        final Camera.Size previewSize =
                getOptimalPreviewSize(parameters.getSupportedPictureSizes(),
                        captureSurfaceView.getWidth(), captureSurfaceView.getHeight());
        captureSurfaceView.getHolder().setFixedSize(previewSize.width, previewSize.height);

        // Auto focus is requested only when the camera lists it as supported.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // cameras without a flash report no flash modes at all
        final List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }

        camera.setParameters(parameters);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Reopens the camera the user had chosen, so a flip to the front camera survives a pause.
        camera = Camera.open(currentCameraId);
        setCameraOrientation();
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Releases the device so that a later surfaceCreated, or another app, can open it again.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * The shutter and raw callbacks do nothing; only jpegCallback processes the capture.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // empty
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            // empty
        }
    };

    /**
     * Rotates with filtering, and createBitmap sizes the result to fit, so a 90 or 270 degree turn
     * swaps width and height; for example, 4000x3000 becomes 3000x4000.
     */
    public static Bitmap rotate(final Bitmap in, final int angle) {
        final Matrix mat = new Matrix();
        mat.postRotate(angle);
        return Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), mat, true);
    }

    /**
     * Scales the photo to the surface view's size, then draws the watermark scaled to the overlay
     * view's measured size and centred. For example, a 1080x1440 surface and a 1080x1080 overlay
     * give an offset of (0, 180).
     */
    public Bitmap combineImages(final Bitmap c) {
        final Bitmap finalCanvas =
                Bitmap.createScaledBitmap(c, captureSurfaceView.getWidth(),
                        captureSurfaceView.getHeight(), false);
        Log.e("TAG", "" + captureSurfaceView.getWidth());
        Log.e("TAG", "" + captureSurfaceView.getHeight());
        Log.e("TAG", "" + overlay.getMeasuredWidth());
        Log.e("TAG", "" + overlay.getMeasuredHeight());

        final Canvas comboImage = new Canvas(finalCanvas);

        final Drawable ic = overlay.getDrawable();
        // This assumes the overlay holds a BitmapDrawable. If the watermark has not loaded (yet),
        // getDrawable is null and the photo is kept without it.
        if (ic != null) {
            final BitmapDrawable bd = (BitmapDrawable) ic;
            final Bitmap overlaySource = bd.getBitmap();
            final Bitmap overlayImage =
                    Bitmap.createScaledBitmap(overlaySource, overlay.getMeasuredWidth(),
                            overlay.getMeasuredHeight(), false);

            // The offsets go negative when the overlay is larger than the surface, so it is
            // clipped evenly on both sides.
            final int centreX = (comboImage.getWidth() - overlayImage.getWidth()) / 2;
            final int centreY = (comboImage.getHeight() - overlayImage.getHeight()) / 2;

            comboImage.drawBitmap(overlayImage, centreX, centreY, null);
        }

        return finalCanvas;
    }

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            // Uses one fixed file name in the external cache, so each capture overwrites the
            // previous photo.
            final File photo =
                    new File(getActivity().getExternalCacheDir(), getString(R.string.app_name)
                            + ".jpg");
            try {
                final FileOutputStream outStream = new FileOutputStream(photo);
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);

                Bitmap bSurface = null;
                // Back-camera images are turned 90 degrees and front-camera images 270 degrees,
                // giving a portrait bitmap in both cases.
                if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    bSurface = rotate(b, 90);
                } else {
                    if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        bSurface = rotate(b, 270);
                    }
                }

                final Bitmap cFinal = combineImages(bSurface);

                cFinal.compress(Bitmap.CompressFormat.JPEG, 90, outStream);

                // Flush and close failures are only logged; the flow still continues to the
                // preview.
                try {
                    outStream.flush();
                    outStream.close();
                } catch (final IOException e) {
                    UALogger.logException(TAG, e);
                }
            } catch (final FileNotFoundException e) {
                UALogger.logException(TAG, e);
            }
            // Runs even when the file could not be opened; navigateTo adds this unit's model to
            // the empty bundle.
            final UAFragCapturePreview uaFragCapturePreview = new UAFragCapturePreview();
            final Bundle bundle = new Bundle();
            navigateTo(uaFragCapturePreview, bundle, true);
            // The flip button is no longer needed, and because it is sticky, onPause would not
            // hide it.
            killStickyIcon();
        }
    };

    /**
     * In any orientation other than landscape, the preview is rotated 90 degrees for portrait; in
     * landscape it is not rotated. If setPreviewDisplay throws an IOException, the camera is
     * released after the error is logged.
     */
    private void setCameraOrientation() {
        final Camera.Parameters p = camera.getParameters();

        try {
            if (this.getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_LANDSCAPE) {
                p.set("orientation", "portrait");
                camera.setPreviewDisplay(mHolder);
                camera.setDisplayOrientation(90);
            } else {
                p.set("orientation", "landscape");
                camera.setDisplayOrientation(0);
            }

            camera.setParameters(p);
            camera.setPreviewDisplay(mHolder);
        } catch (final IOException e) {
            UALogger.logException(TAG, e);
            camera.release();
        }
    }

    /**
     * Stops the preview only if inPreview says one is running. It releases the current camera
     * before opening the other, because Camera.open throws while the device is held. It then
     * reapplies orientation and restarts the preview.
     */
    private void flipcamera() {
        if (inPreview) {
            camera.stopPreview();
            inPreview = false;
        }
        camera.release();

        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        camera = Camera.open(currentCameraId);

        setCameraOrientation();

        try {
            camera.setPreviewDisplay(mHolder);
        } catch (final IOException exception) {
            UALogger.logException(TAG, exception);
        }

        camera.startPreview();
        inPreview = true;
    }

    /**
     * Keeps sizes whose width/height ratio is within 0.1 of h/w and, among them, picks the height
     * closest to h; ties keep the first. For example, w=1080 and h=1920 give a target of 1.778.
     * From 1920x1080, 1280x720 and 640x480, the 640x480 size (ratio 1.333) is skipped, and
     * 1920x1080 wins with a height gap of 840 against 1200.
     */
    private Camera.Size getOptimalPreviewSize(final List<Camera.Size> sizes, final int w, final int h) {
        final double ASPECT_TOLERANCE = 0.1;
        final double targetRatio = (double) h / w;

        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (final Camera.Size size : sizes) {
            final double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // When no size fits the ratio, this falls back to the closest height alone; an empty list
        // still yields null.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (final Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    private void noCamera() {
        // The handler runs when the alert's button message arrives and pops this fragment off the
        // back stack. Returning false lets the Handler's own handleMessage run as well.
        UAMessage.displayGeneralAlert(getActivity(), getLanguageString(
                UALanguage.UALang.capture_camera_functionality_alert_title), getLanguageString(
                        UALanguage.UALang.capture_camera_functionality_alert_text),
                        getLanguageString(UALanguage.UALang.capture_camera_functionality_alert_button_ok),
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(final Message message) {
                                // Go back to the Unit view
                                getFragmentManager().popBackStack();
                                return false;
                            }
                        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sticky icons survive onPause, so the flip button is removed here when the screen goes
        // away.
        killStickyIcon();
    }

}
