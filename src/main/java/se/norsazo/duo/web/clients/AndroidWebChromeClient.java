/*
 * Connects a WebView's chrome events to the host activity and to one registered listener. Page
 * progress goes to the listener set by addWebHostListener, which destroy clears again. Console
 * messages are logged unless they contain "Sync difference", and web permission requests are
 * passed straight to the activity. File chooser requests become a direct camera capture or a
 * system chooser offering camera apps beside a content picker. When the camera grant is missing,
 * the activity is asked for it once, and the request is then rebuilt with askedForPermission set
 * to true.
 */
package se.norsazo.duo.web.clients;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.web.interfaces.IWebChromeClient;
import se.norsazo.duo.web.interfaces.IWebCommunicate;

import timber.log.Timber;

public class AndroidWebChromeClient extends WebChromeClient implements IWebChromeClient {
    private static final String LOG_TAG = AndroidWebChromeClient.class.getSimpleName();

    /**
     * Stays null until addWebHostListener runs and again after destroy, which is why
     * onProgressChanged checks it before forwarding.
     */
    private IWebCommunicate mSubAppListener;
    private final DuoMainActivity activity;

    public AndroidWebChromeClient(DuoMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);
        if (mSubAppListener != null) {
            mSubAppListener.handleOnProgressChanged(progress);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        //Hide to much logs
        if(!consoleMessage.message().contains("Sync difference")) {
            // Messages containing the filtered text are only left out of the log; they still reach
            // super below.
            Timber.tag(LOG_TAG).d("### AndroidWebChromeClient : JS-CONSOLE : message =  " + consoleMessage.message());
        }

        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * Reads the grant at call time, so the retry after a prompt sees the user's answer.
     */
    private boolean hasCameraPermission(Context context){
        int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        return permission == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * The accepted flag is only logged and onResult runs either way; the retried
     * openFileChooserInternal re-checks the grant itself.
     */
    private void askForCameraPermission(OnCameraPermissionResult onResult){
        activity.handlePermissionRequest(new String[]{Manifest.permission.CAMERA}, accepted -> {
            Timber.tag(LOG_TAG).d("got permission callback : accepted = %s", accepted);
            onResult.apply();
        });
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                     final FileChooserParams fileChooserParams) {
        // Starts with askedForPermission false, so each chooser request prompts for the camera at
        // most once.
        return openFileChooserInternal(webView.getContext(), filePathCallback, fileChooserParams, false);
    }

    private boolean openFileChooserInternal(Context context, final ValueCallback<Uri[]> filePathCallback,
                                            final FileChooserParams fileChooserParams, boolean askedForPermission){

        // Capture mode goes straight to a camera app, with no chooser.
        if (fileChooserParams.isCaptureEnabled()){
            if (!hasCameraPermission(context)){
                if (!askedForPermission) {
                    askForCameraPermission(() -> openFileChooserInternal(context, filePathCallback, fileChooserParams, true));
                } else {
                    // This is the second pass and the grant is still missing, so the page gets a
                    // null answer instead of waiting forever.
                    filePathCallback.onReceiveValue(null);
                }
                // Returning true keeps the callback owned by this client so it can be answered
                // after the permission prompt. The retry passes askedForPermission, so a second
                // refusal answers the callback with no files.
                return true;
            }

            if (fileChooserParams.getAcceptTypes().length > 0 && fileChooserParams.getAcceptTypes()[0].startsWith("video")) {
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                activity.showFileChooser(filePathCallback, takeVideoIntent);
            } else {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                activity.showFileChooser(filePathCallback, takePictureIntent);
            }
        } else {
            // Without capture, a refusal does not stop the chooser; the retry falls through and
            // opens it, and the camera entries are simply left out by the checks below.
            if (!hasCameraPermission(context) && !askedForPermission) {
                askForCameraPermission(() -> openFileChooserInternal(context, filePathCallback, fileChooserParams, true));
                return true;
            }

            List<Intent> cameraIntents = new ArrayList<>();
            boolean acceptsVideo = false;
            boolean acceptsImages = false;
            for(String mimeType : fileChooserParams.getAcceptTypes()){
                if(mimeType.startsWith("video")) {
                    acceptsVideo = true;
                }
                if(mimeType.startsWith("image")){
                    acceptsImages = true;
                }
                if(mimeType.equals("*/*")){
                    acceptsImages = true;
                    acceptsVideo = true;
                }
            }

            // When no type names image or video, for example an empty list or only extensions like
            // ".pdf", both camera kinds are offered.
            if (!acceptsImages && !acceptsVideo){
                acceptsImages = true;
                acceptsVideo = true;
            }

            if (acceptsImages && hasCameraPermission(context)) {
                Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                List<ResolveInfo> listCamera = context.getPackageManager().queryIntentActivities(captureImageIntent, 0);
                // Builds one explicit intent per resolved camera activity, so each appears as its
                // own entry in the chooser.
                for (ResolveInfo res : listCamera) {
                    String packageName = res.activityInfo.packageName;
                    Intent intent = new Intent(captureImageIntent);
                    intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    cameraIntents.add(intent);
                }
            }

            if(acceptsVideo && hasCameraPermission(context)) {
                Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                List<ResolveInfo> listCamera = context.getPackageManager().queryIntentActivities(captureVideoIntent, 0);
                for (ResolveInfo res : listCamera) {
                    String name = res.activityInfo.packageName;
                    Intent intent = new Intent(captureVideoIntent);
                    intent.setComponent(new ComponentName(name, res.activityInfo.name));
                    intent.setPackage(name);
                    cameraIntents.add(intent);
                }
            }

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);

            String mimeType = "*/*";
            if(fileChooserParams.getAcceptTypes().length == 1) {
                mimeType = toMimeType(fileChooserParams.getAcceptTypes()[0]);
            }

            if (!mimeType.equals("")) {
                i.setType(mimeType);
            } else {
                i.setType("*/*");
            }

            if(fileChooserParams.getAcceptTypes().length > 0) {
                // One type sends the converted value, while several are sent as given, so
                // extension entries among them stay unconverted.
                i.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes().length == 1
                        ? new String[]{mimeType} : fileChooserParams.getAcceptTypes());
            }

            Intent chooserIntent = Intent.createChooser(i, context.getString(R.string.web_file_chooser_title));

            // EXTRA_INITIAL_INTENTS takes a Parcelable array; it lists the camera apps beside the
            // content picker.
            Parcelable[] intentArray = new Parcelable[cameraIntents.size()];
            for (int ii=0,n=cameraIntents.size(); ii<n; ii++) {
                intentArray[ii] = cameraIntents.get(ii);
            }

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            activity.showFileChooser(filePathCallback, chooserIntent);
        }

        // Every path returns true, so the callback always stays with this client and is answered
        // by the activity or with null.
        return true;
    }

    private static String toMimeType(String acceptType) {
        if (!acceptType.startsWith(".")) {
            return acceptType;
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(acceptType.substring(1).toLowerCase(Locale.ROOT));
        return mime != null ? mime : "*/*";
    }

    @Override
    public void addWebHostListener(IWebCommunicate listener) {
        // Holds a single listener, so a later call replaces the earlier one.
        mSubAppListener = listener;
    }

    @Override
    public void destroy() {
        mSubAppListener = null;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // This client neither grants nor denies the request; that is left to the activity.
        activity.handleWebPermissionRequest(request);
    }

    /**
     * Work to resume once the camera permission prompt has been answered.
     */
    private interface OnCameraPermissionResult {
        void apply();
    }
}
