/*
 * Hosts a camera preview inside a parent fragment, captures JPEG photos and saves them rotated to
 * match the device orientation. onResume opens a camera through getCameraInstance and puts a
 * CameraPreview into the frame, and onPause and switchCamera release it through releaseCamera. The
 * capture button runs autofocus, then takePicture, and then hands the bytes to
 * BackgroundPictureSaver, which reads the orientation flags kept by the OrientationEventListener.
 * Results and close requests go to the parent fragment when it implements RCameraListener.
 * captureEnabled controls both capture and how the OK button looks.
 */
package llc.mis.progres;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import llc.mis.progres.widgets.CameraPreview;

/**
 * Camera Fragment.
 */
public class CameraFragment extends Fragment {

    private Camera mCamera;
    private CameraPreview mPreview;
    private ImageButton captureButton;
    private ImageButton flashButton;
    private ImageView switchCameraButton;
    private TextView buttonOkText;

    /**
     * Index of the first front-facing camera, or -1 when there is none; it is set once in
     * onCreateView.
     */
    private int frontCameraId;

    /**
     * Both flags are written only by the orientation listener, and BackgroundPictureSaver reads
     * them to choose the rotation of a saved photo.
     */
    private boolean isPortrait = true;
    private boolean isOnRight = false;
    /**
     * True only between a successful getCameraInstance and the next capture click or release.
     * Change it only through setCaptureEnabled, so the OK button stays in step with it.
     */
    private boolean captureEnabled = false;

    private Animation anim;
    private View lightView;

    private OrientationEventListener orientationEventListener;
    private LinearLayout okButton;

    private int maxCount;
    /**
     * Parameters of the camera last opened by getCameraInstance; each reopen replaces them.
     */
    private Camera.Parameters params;
    /**
     * Flipped by the switch-camera button before switchCamera reopens the camera, so
     * getCameraInstance knows which camera to open.
     */
    private boolean usingFrontCamera;
    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    /**
     * Runs after takePicture. It flashes lightView, which anim fades from opaque to transparent,
     * and then writes the JPEG bytes off the main thread.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            File pictureFile = getOutputMediaFile();
            if (pictureFile == null) {
                return;
            }

            lightView.setVisibility(View.VISIBLE);
            lightView.startAnimation(anim);
            new BackgroundPictureSaver(pictureFile).execute(data);
        }
    };




    /**
     * Kept outside the camera so the chosen flash mode survives a camera switch or resume;
     * getCameraInstance applies it again on each open.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;


    /**
     * Screen metrics come from the application resources, not from this fragment, so the method
     * does not need the fragment to be attached.
     */
    private Camera.Size getOptimalSize(List<Camera.Size> sizes) {
        Resources resources = ReparoApplication.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final double ASPECT_TOLERANCE= 0.1;
        double targetRatio=(double)height/width;
        // A null list gives null before any loop runs.
        if(sizes==null)return null;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        // sizes are reported in landscape, so their height is matched against the screen width
        int targetHeight=width;
        Camera.Size byHorizontal = null;
        int bestHorizontal = 0;
        // Finds the size with the greatest height; the strict comparison keeps the first of
        // several equal heights. Example: for 1920x1080 and 1280x720 it chooses 1920x1080, which
        // is returned on the next line. An empty list leaves byHorizontal null.
        for (Camera.Size size:sizes) {
            if (size.height > bestHorizontal) {
                bestHorizontal = size.height;
                byHorizontal = size;
            }
        }
        if(byHorizontal!=null) return byHorizontal;
        for(Camera.Size size:sizes){
            double ratio=(double) size.width/size.height;
            if(Math.abs(ratio-targetRatio)>ASPECT_TOLERANCE)continue;
            if(Math.abs(size.height-targetHeight)<minDiff  && size.height>=targetHeight){
                optimalSize=size;
                minDiff=Math.abs(size.height-targetHeight);
            }
        }
        if(optimalSize==null){
            minDiff=Double.MAX_VALUE;
            for(Camera.Size size:sizes){
                if(Math.abs(size.height-targetHeight)<minDiff  && size.height>=targetHeight){
                    optimalSize=size;
                    minDiff=Math.abs(size.height-targetHeight);
                }
            }
        }
        if(optimalSize==null){
            int maxHeight = 0;
            for (Camera.Size size: sizes) {
                if (size.height > maxHeight) {
                    maxHeight = size.height;
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }

    /**
     * Switches between FLASH_MODE_OFF and FLASH_MODE_ON each time it is called and changes the
     * button icon to match. The new mode is pushed to the camera only when one is open; otherwise
     * it waits in flashMode until the next open. The view must be an ImageButton.
     */
    public void onFlashModeChange(View view) {
        try {
            int resourceId;
            if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                flashMode = Camera.Parameters.FLASH_MODE_ON;
                resourceId = R.drawable.flash_on;
            } else {
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
                resourceId = R.drawable.flash_off;
            }
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(flashMode);
                mCamera.setParameters(params);
            }
            ((ImageButton) view).setImageResource(resourceId);
        } catch (Exception ignored) {

        }
    }

    /**
     * Replaces whatever the preview frame holds with the current mPreview. It needs the fragment
     * view to exist and mPreview to be set.
     */
    private void instantiatePreview() {
        FrameLayout preview = getView().findViewById(R.id.camera_preview);
        preview.removeAllViews();
        preview.addView(mPreview);

    }
    /**
     * Only enables the OK button; its color and click action come from setReadyOnClickListener.
     */
    private void syncButtonOkState() {
        okButton.setEnabled(true);

    }


    /**
     * Opens the front camera when usingFrontCamera is set, otherwise the default camera, and falls
     * back to camera 0 on a null result. It then configures the camera and turns capture on. Any
     * exception is swallowed, so the result may be null, or a camera opened but left only partly
     * configured if the failure came after opening.
     */
    public Camera getCameraInstance(){

        Camera c = null;


        try {

            if (usingFrontCamera) {
                c = Camera.open(frontCameraId);
                if(c==null){
                    usingFrontCamera=false;
                    c=Camera.open(0);
                }

            } else {
                c = Camera.open();
                if(c==null){
                    c=Camera.open(0);
                }

            }

            // Turns only the on-screen preview by 90 degrees. The captured JPEG data is not
            // turned, which is why BackgroundPictureSaver rotates the bitmap itself.
            c.setDisplayOrientation(90);

            params = c.getParameters();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (params.isAutoWhiteBalanceLockSupported()) {
                    params.setAutoWhiteBalanceLock(false);
                }

                if (params.isAutoExposureLockSupported()) {
                    params.setAutoExposureLock(false);
                }

                // Antibanding is set only when the device lists AUTO among its supported values;
                // the list may be null.
                if (params.getSupportedAntibanding()!=null && params.getSupportedAntibanding().contains(Camera.Parameters.ANTIBANDING_AUTO)) {
                    params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
                }
            }
            params.setJpegQuality(100);


            List<String> modes = params.getSupportedFocusModes();

            // Auto focus is chosen only if the device reports it, and the capture click relies on
            // autoFocus running before takePicture.
            for(String mode:modes){
                if(mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)){
                    params.setFocusMode(mode);
                }
            }

            // The flash button appears only when the camera reports any flash modes, and the
            // stored flashMode is applied then.
            if(params.getSupportedFlashModes()!=null) {
                flashButton.setVisibility(View.VISIBLE);
                params.setFlashMode(flashMode);
            }

            Camera.Size size=getOptimalSize(params.getSupportedPictureSizes());

            params.setPictureSize(size.width,size.height);
            params.setPictureFormat(ImageFormat.JPEG);
            c.setParameters(params);

            // Capture is enabled only once every parameter has been applied without an exception.
            setCaptureEnabled(true);
            if(mPreview!=null){
                mPreview.setCameraEnabled(true);
            }

        } catch(Exception e) {}

        return c;

    }

    /**
     * Shows the OK button as active, with white text and a click that asks the parent to close the
     * camera, while capture is enabled. Otherwise the text turns gray and a click does nothing. It
     * must run after buttonOkText and okButton are found, and setCaptureEnabled calls it again on
     * each change.
     */
    private void setReadyOnClickListener() {
        if (captureEnabled) {
            buttonOkText.setTextColor(getResources().getColor(R.color.white));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeCamera();
                }
            });
        } else {
            buttonOkText.setTextColor(getResources().getColor(R.color.gray_button));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.camera, container, false);
        buttonOkText = view.findViewById(R.id.button_ok_text);
        maxCount = 10;

        // The flash overlay fades from fully opaque to transparent over 250 ms, and fill-after
        // keeps it transparent once it ends.
        anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(250);
        anim.setRepeatCount(0);
        anim.setFillEnabled(true);

        anim.setFillAfter(true);
        lightView =view.findViewById(R.id.lightView);
        lightView.setVisibility(View.GONE);
        captureButton = view.findViewById(R.id.button_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Drops repeated clicks until getCameraInstance turns capture back on. Capture and
                // the preview are disabled before focusing, so no second capture can start
                // meanwhile.
                if (!captureEnabled)
                    return;
                setCaptureEnabled(false);
                mPreview.setCameraEnabled(false);
                mute(true);

                try {

                    // The picture is taken inside the autofocus callback, whether or not focusing
                    // worked. RuntimeExceptions from either call are swallowed, and capture then
                    // stays disabled.
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {

                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {

                            try {
                                mCamera.takePicture(new Camera.ShutterCallback() {

                                    @Override
                                    public void onShutter() {
                                        mute(false);
                                    }

                                }, null, mPicture);
                            } catch(RuntimeException e) {
                            }

                        }

                    });

                } catch(RuntimeException e) {
                }


            }
        });

        flashButton = view.findViewById(R.id.flash_mode);
        switchCameraButton = view.findViewById(R.id.switch_camera);
        frontCameraId = getFrontCameraId();
        // The switch button stays hidden when there is no front camera (-1) or when the front
        // camera is at index 0.
        if ( (frontCameraId != 0) && (frontCameraId != -1)) {
            switchCameraButton.setVisibility(View.VISIBLE);
            switchCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (usingFrontCamera) {
                        usingFrontCamera = false;
                        switchCamera();
                    } else {
                        usingFrontCamera = true;
                        switchCamera();
                    }
                }
            });
        }
         // Uses gaps between the thresholds so small tilts do not flip the mode. While in
         // portrait, 60–120 degrees switches to landscape with isOnRight true, and 240–300
         // switches with it false. While in landscape, a return to portrait needs a reading below
         // 30, above 330, or between 150 and 210. Example: readings of 45 then 95 keep portrait at
         // 45 and turn landscape on the right at 95.
         orientationEventListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (!isPortrait){
                    if (orientation < 30 || orientation > 330 || (orientation > 150 && orientation < 210)) {
                        isPortrait = true;
                        isOnRight = false;

                    }
                } else if (isPortrait) {
                    if ((orientation > 60 && orientation < 120) || (orientation > 240 && orientation < 300))   {
                        isOnRight = false;
                        if (orientation > 60 && orientation < 120) {
                            isOnRight = true;
                        }
                        isPortrait = false;
                    }
                }

            }
        };

        okButton = view.findViewById(R.id.button_ok);



        setReadyOnClickListener();



        return view;

    }

    /**
     * The orientation listener is enabled before the camera opens. If opening fails, the method
     * returns before creating a preview or enabling the OK button.
     */
    @Override
    public void onResume() {
        super.onResume();
        orientationEventListener.enable();
        mCamera = getCameraInstance();
        if(mCamera==null){
            return;
        }

        try
        {


            FrameLayout preview = getView().findViewById(R.id.camera_preview);

            mPreview = new CameraPreview(getContext(),mCamera,preview, null);
            mPreview.setCameraEnabled(true);
            preview.removeAllViews();
            preview.addView(mPreview);

        } catch(Exception e) {
            // When the preview cannot be built, the parent is asked to close the camera screen
            // instead.
            closeCamera();
            return;
        }
        syncButtonOkState();
    }

    @Override
    public void onPause() {

        // The camera is released before super.onPause so other apps can open it while this
        // fragment is paused.
        releaseCamera();
        orientationEventListener.disable();

        super.onPause();
    }



    /**
     * Does nothing when there is no parent fragment or it does not implement RCameraListener.
     */
    private void closeCamera() {
        if (getParentFragment() != null && getParentFragment() instanceof RCameraListener) {
            ((RCameraListener) getParentFragment()).closeCamera();
        }
    }


    private void setCaptureEnabled(boolean enabled) {
        captureEnabled = enabled;
        setReadyOnClickListener();
    }


    /**
     * Does nothing when no camera is open. It stops the preview and releases the camera, then sets
     * mCamera to null so that onResume or switchCamera opens a fresh one.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            setCaptureEnabled(false);
            // The holder callback is detached first so that later surface events do not reach the
            // preview for a released camera. The preview is null when onResume failed to create it.
            if (mPreview != null)
                mPreview.getHolder().removeCallback(mPreview);
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private void mute(final boolean state) {

    }



    /**
     * Builds a file in the app-private "camera" folder, named with the current time in
     * milliseconds plus .jpg, and makes the folder if needed. Two captures in the same millisecond
     * would get the same name.
     */
    private File getOutputMediaFile() {

        File dir = new File(getContext().getFilesDir(), "camera");
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + ".jpg");
    }

    /**
     * Releases the current camera first, since the new one is opened by getCameraInstance
     * according to usingFrontCamera. The preview is then rebuilt for that new camera.
     */
    private void switchCamera() {
        releaseCamera();
        mCamera=getCameraInstance();
        if(mCamera==null){
            return;
        }
        FrameLayout preview=getView().findViewById(R.id.camera_preview);
        mPreview=new CameraPreview(getContext(),mCamera,preview, null);
        mPreview.setCameraEnabled(true);
        preview.removeAllViews();
        preview.addView(mPreview);
    }

    /**
     * Decodes the JPEG bytes, rotates the bitmap to match the orientation at save time, and writes
     * it again as a quality-100 JPEG to destFile. It returns null when decoding fails or on an
     * IOException or OutOfMemoryError, and onPostExecute reports that null.
     */
    private class BackgroundPictureSaver extends AsyncTask<byte[], Void, File> {

        private File destFile;

        public BackgroundPictureSaver(File destFile) {
            this.destFile = destFile;

        }

        @Override
        protected File doInBackground(byte[] ... params) {
            byte[] bytes = params[0];
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(destFile);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inInputShareable = true;

                Bitmap bi = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bi == null)
                    return null;

                Matrix matrix = new Matrix();
                int width = bi.getWidth();
                int height = bi.getHeight();

                // isOnRight takes priority, then the front camera. Example: back camera held
                // upright gives 90, landscape with the top to the left gives 0, and landscape with
                // the top to the right gives 180 for either camera. The front camera held upright
                // gives 270.
                if (isOnRight) {
                    matrix.postRotate(180);
                } else if (usingFrontCamera) {
                    matrix.postRotate(270);
                } else {
                    matrix.postRotate(isPortrait ? 90 : 0);
                }


                // The rotation happens in createBitmap through the matrix; filtering is enabled.
                Bitmap rotated = Bitmap.createBitmap(bi,0,0,width,height,matrix,true);
                rotated.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                bi.recycle();


            } catch (IOException | OutOfMemoryError e) {
                return null;
            }

            return destFile;
        }

        @Override
        public void onPostExecute(File pictureFile) {
            // The file reaches the parent only when it implements RCameraListener. Any other case,
            // including a saved file with no such parent, shows the error toast if the fragment
            // still has an activity.
            if (pictureFile != null && getParentFragment() != null && getParentFragment() instanceof RCameraListener) {
                ((RCameraListener)getParentFragment()).onPictureTaken(pictureFile);
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), "Error while making photo", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Scans every camera index in order and returns the first front-facing one.
     */
    private int getFrontCameraId() {

        Camera.CameraInfo ci = new Camera.CameraInfo();

        for (int i = 0 ; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return -1; // No front-facing camera found
    }


}
