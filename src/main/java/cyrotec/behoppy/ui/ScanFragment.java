/*
 * Drives the scan tab. Each time the page resumes or becomes visible, route decides whether to
 * push the tutorial, ask for permissions, push NoPermissionFragment or open the camera. A photo
 * from the shutter or from the album is copied to one cache file and uploaded by callScan, whose
 * reply opens a success, pending or not-identified screen. The camera is held only while the page
 * is resumed, visible and has an empty child back stack; pausing, hiding, losing the surface, a
 * pushed screen and a taken picture each release it. isUsingService stops a second capture or
 * album pick from starting while one is in flight.
 */
package cyrotec.behoppy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoPost;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.PermissionUtil;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;
import cyrotec.behoppy.utils.ScanUtils;

/**
 * Root of tab 2: the tutorial the first time, then the permissions, then the camera. The camera
 * runs only while this page is visible, resumed and has nothing pushed on it.
 */
public class ScanFragment extends RootFragment implements SurfaceHolder.Callback {

    /**
     * The request codes differ so that permission and album results can be told apart.
     */
    private static final int REQUEST_PERMISSIONS = 20;
    private static final int REQUEST_ALBUM = 21;

    private Context context;
    Progress progress;

    /**
     * True from the start of a capture or album pick until the upload replies or fails; blocks
     * overlapping scans.
     */
    private boolean isUsingService;
    /**
     * Set while the system permission dialog is open; route ignores calls in that time, since the
     * dialog pauses and resumes the fragment.
     */
    private boolean isAskingPermission;
    /**
     * These two flags mark that this visit already pushed the tutorial or the no-permission
     * screen, so a later route with the same condition closes the tab instead of pushing again;
     * didDisappear clears them.
     */
    private boolean pushedTutorial;
    private boolean pushedNoPermission;
    /**
     * Tracks the surface lifecycle, because the preview can start only once both the camera and
     * the surface exist; whichever comes second starts it.
     */
    private boolean hasSurface;
    private boolean isFlashOn;

    private Camera camera;

    private SurfaceView svCamera;
    private ImageButton btClose;
    private ImageButton btAlbum;
    private ImageButton btCapture;
    private ToggleButton btFlash;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_scan, container, false);

        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        progress = new Progress(context);

        // A screen pushed on the scanner covers the preview, so the camera stops
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    stopCamera();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // route returns at once unless the page is also the visible one.
        route();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Tab pages get this call when the user switches tabs, so leaving the tab releases the
        // camera even without a pause.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            route();
        } else {
            stopCamera();
        }
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        stopCamera();
        // Clearing the flags lets the next visit push the tutorial or the no-permission screen
        // again.
        pushedTutorial = false;
        pushedNoPermission = false;
    }

    private void loadComponents(View convertView) {
        svCamera = (SurfaceView) convertView.findViewById(R.id.svCamera);
        btClose = (ImageButton) convertView.findViewById(R.id.btClose);
        btAlbum = (ImageButton) convertView.findViewById(R.id.btAlbum);
        btCapture = (ImageButton) convertView.findViewById(R.id.btCapture);
        btFlash = (ToggleButton) convertView.findViewById(R.id.btFlash);

        // Registers for surface callbacks so that hasSurface follows the preview surface.
        svCamera.getHolder().addCallback(this);

        // On devices without a flash the toggle is hidden, and applyFlash checks that visibility
        // to skip any flash change.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            btFlash.setVisibility(View.GONE);
        }
    }

    private void loadActions() {
        btClose.setOnTouchListener(new ButtonHighlighterOnTouchListener(btClose));
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(ScanFragment.this, "Close");
                closeScan();
            }
        });

        btAlbum.setOnTouchListener(new ButtonHighlighterOnTouchListener(btAlbum));
        btAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(ScanFragment.this, "Album");
                openAlbum();
            }
        });

        btCapture.setOnTouchListener(new ButtonHighlighterOnTouchListener(btCapture));
        btCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(ScanFragment.this, "Scan");
                takePicture();
            }
        });

        btFlash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isFlashOn = isChecked;
                applyFlash();
            }
        });
    }

    /**
     * Decides what the visible page shows: tutorial, permission request, NoPermissionFragment or
     * the camera.
     */
    private void route() {
        // Skips while the page is off screen, paused or waiting for the permission dialog, so the
        // camera opens only on the visible page.
        if (!isResumed() || !getUserVisibleHint() || isAskingPermission) {
            return;
        }
        // Pending pushes run first so that the back-stack count below includes a screen that was
        // just requested.
        getChildFragmentManager().executePendingTransactions();
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            stopCamera();
            return;
        }

        // Back from the tutorial or NoPermissionFragment with nothing done: leave the tab
        if (!ScanUtils.showedTutorial(context)) {
            if (pushedTutorial) {
                closeScan();
            } else {
                pushedTutorial = true;
                goToFragment(new ScanTutorialFragment());
            }
        } else if (!PermissionUtil.hasAllPermissions(context)) {
            if (pushedNoPermission) {
                closeScan();
            } else if (!PermissionUtil.haveAskedForPermissions(context) || PermissionUtil.canAskForCAll(this)) {
                isAskingPermission = true;
                // Recorded before the dialog opens so later visits know a request was already
                // made.
                PermissionUtil.editHaveAskedForPermissions(context, true);
                PermissionUtil.askAllPermission(this, REQUEST_PERMISSIONS);
            } else {
                pushedNoPermission = true;
                goToFragment(new NoPermissionFragment());
            }
        } else {
            startCamera();
        }
    }

    private void closeScan() {
        ((MainActivity) getActivity()).carouselFragment.backToTab();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The isAskingPermission check drops any result that arrives when route has no request
        // pending.
        if (requestCode == REQUEST_PERMISSIONS && isAskingPermission) {
            isAskingPermission = false;
            // A refusal pushes the explanation screen at once; a grant reruns route, which goes on
            // to the camera.
            if (!PermissionUtil.hasAllPermissions(context)) {
                pushedNoPermission = true;
                goToFragment(new NoPermissionFragment());
            } else {
                route();
            }
        }
    }

    private void startCamera() {
        // An open camera means nothing to do, so repeated route calls keep a single camera.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open opens the first back-facing camera and returns null when the device has
            // none.
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            // Rotates both the preview and the saved JPEG by 90 degrees.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(90);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // Reapplies the toggle state, since a newly opened camera starts with its own flash
            // setting.
            applyFlash();
            if (hasSurface) {
                startPreview();
            }
            // The screen is tracked each time the camera opens.
            AnalyticsUtil.trackScreen(this);
        } catch (RuntimeException e) {
            Log.e("Scan", "camera: " + e);
            // Releases a half-configured camera so the next route can try to open it again.
            stopCamera();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(svCamera.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.e("Scan", "preview: " + e);
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // Stopping and releasing frees the device camera; the null marks it closed for
            // startCamera and takePicture.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void applyFlash() {
        if (camera != null && btFlash.getVisibility() == View.VISIBLE) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // Torch mode keeps the light on during the preview; devices without torch mode keep
            // their current flash mode.
            if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(isFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        }
    }

    private void takePicture() {
        if (camera == null || isUsingService) {
            return;
        }
        // Set before the call so a second tap during capture is ignored; it is reset if
        // takePicture throws.
        isUsingService = true;
        try {
            camera.takePicture(null, null, pictureCallback);
        } catch (RuntimeException e) {
            Log.e("Scan", "capture: " + e);
            isUsingService = false;
        }
    }

    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // The camera is released as soon as the JPEG arrives, and the preview stays stopped
            // while the upload runs.
            stopCamera();
            try {
                // Each capture overwrites the same cache file.
                File photo = photoFile();
                OutputStream out = new FileOutputStream(photo);
                out.write(data);
                out.close();
                callScan(photo);
            } catch (Exception e) {
                Log.e("Scan", "photo: " + e);
                isUsingService = false;
                // On a write failure the flag is cleared and route reopens the camera.
                route();
            }
        }
    };

    @Override
    public void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a content URI, made while no scan is running, is copied; a
        // cancelled pick is ignored.
        if (requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK && data != null && data.getData() != null && !isUsingService) {
            isUsingService = true;
            try {
                File photo = photoFile();
                InputStream in = context.getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(photo);
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns no more bytes.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                callScan(photo);
            } catch (Exception e) {
                Log.e("Scan", "album: " + e);
                isUsingService = false;
                Api.getInstance().createSimpleErrorMessage(context, "Não foi possível abrir esta foto.");
            }
        }
    }

    private File photoFile() {
        return new File(context.getCacheDir(), "scan.jpg");
    }

    /**
     * Uploads the photo; a beer in the reply is a match, scan_status 2 waits for analysis, anything
     * else was not identified.
     */
    private void callScan(File photo) {
        if (NetworkUtils.isOnline(context)) {
            progress.show();
            Api.getInstance().scan(context, photo, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Cleared before parsing, so any outcome allows a new scan.
                    isUsingService = false;
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    try {
                        HoPost post = HoPost.GetObjectJson(response.getJSONObject("post"));
                        JSONObject beer = response.optJSONObject("beer");
                        if (beer != null) {
                            goToScanSuccess(HoBeer.GetObjectJson(beer), post);
                        } else if (post.scanStatus == 2) {
                            goToScanError(post, true);
                        } else {
                            goToScanAnswerNo(post, true);
                        }
                    } catch (Exception e) {
                        Log.e("Scan", "reply: " + e);
                        // A malformed reply goes back to the camera through route.
                        route();
                    }
                    Api.getInstance().verifyMessages(context);
                }

                @Override
                public void onError(int errno, ArrayList<String> errs) {
                    isUsingService = false;
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    // Only the first error text is shown, then route reopens the camera.
                    Api.getInstance().createSimpleErrorMessage(context, errs.get(0));
                    route();
                }
            });
        } else {
            // When offline nothing is uploaded; the flag is cleared and the camera is reopened.
            isUsingService = false;
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            route();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Starts the preview when the camera was opened before the surface existed.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        // The camera cannot keep previewing into a destroyed surface, so it is released.
        stopCamera();
    }

    @Override
    public String gaScreenName() {
        return "Scan";
    }
}
