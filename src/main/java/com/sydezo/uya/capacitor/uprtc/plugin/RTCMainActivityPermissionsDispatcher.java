/*
 * Gates the call, camera, screen-share and floating-window actions of RTCMainActivity behind their
 * Android permissions, using the PermissionsDispatcher library's request types. Each
 * *WithPermissionCheck method does one of three things. It runs the action at once when access is
 * held. It hands a request object to the activity's rationale dialog when one should be shown.
 * Otherwise it asks the system, with a runtime prompt for microphone and camera or the overlay
 * settings screen for SYSTEM_ALERT_WINDOW. The activity must forward its permission results to
 * onRequestPermissionsResult and its activity results to onActivityResult. Both route by request
 * code to the action, a denied callback or a never-ask-again dialog. The only shared state is the
 * static pending add-members request, kept across the settings round trip.
 */
package com.sydezo.uya.capacitor.uprtc.plugin;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.sydezo.uya.capacitor.uprtc.plugin.model.UserModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class RTCMainActivityPermissionsDispatcher {
    /**
     * Microphone only, for the audio call with request code 0.
     */
    private static final String[] PERMISSION_AUDIOCALL = new String[]{"android.permission.RECORD_AUDIO"};

    /**
     * Codes 0, 1, 5 and 6 go to runtime prompts and come back through onRequestPermissionsResult.
     * Codes 2, 3 and 4 open the overlay settings screen and come back through onActivityResult.
     * All must stay distinct, because both handlers pick the action by code alone.
     */
    private static final int REQUEST_AUDIOCALL = 0;

    /**
     * Holds the add-members request, with its users and group id, while the overlay settings
     * screen is open. It is set only when access is missing and reset to null after a code 3
     * result, granted or not. Because it is static, a second call before that result replaces the
     * first.
     */
    private static GrantableRequest PENDING_SHOWADDMEMBERSFLOATWIN;

    private static final String[] PERMISSION_OPENCAMERA = new String[]{"android.permission.CAMERA"};

    private static final int REQUEST_OPENCAMERA = 1;

    /**
     * These three arrays name the same overlay permission but are checked separately, for screen
     * sharing, the add-members window and the floating window.
     */
    private static final String[] PERMISSION_SHAREDESKTOP = new String[]{"android.permission.SYSTEM_ALERT_WINDOW"};
    private static final String[] PERMISSION_SHOWADDMEMBERSFLOATWIN = new String[]{"android.permission.SYSTEM_ALERT_WINDOW"};
    private static final String[] PERMISSION_SHOWFLOATWIN = new String[]{"android.permission.SYSTEM_ALERT_WINDOW"};

    private static final int REQUEST_SHAREDESKTOP = 2;
    private static final int REQUEST_SHOWADDMEMBERSFLOATWIN = 3;
    private static final int REQUEST_SHOWFLOATWIN = 4;

    /**
     * Camera and microphone for the group video call (convoCall). PERMISSION_VIDEOCALL below is the
     * same pair for the 1:1 video call.
     */
    private static final String[] PERMISSION_CONVOCALL = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    private static final String[] PERMISSION_VIDEOCALL = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    private static final int REQUEST_VIDEOCALL = 5;

    private static final int REQUEST_CONVOCALL = 6;

    private RTCMainActivityPermissionsDispatcher() {
    }

    /**
     * If granted, runs audioCall at once. Otherwise it shows a rationale first or prompts
     * directly with code 0.
     */
    static void audioCallWithPermissionCheck(@NonNull RTCMainActivity target) {
        // hasSelfPermissions is true only when every permission in the array is held.
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_AUDIOCALL)) {
            target.audioCall();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_AUDIOCALL)) {
            // The request object lets the rationale dialog either go on to the system prompt
            // (proceed) or report onMicDenied (cancel).
            target.showMicRationale(new AudioCallPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_AUDIOCALL, REQUEST_AUDIOCALL);
        }
    }

    /**
     * Handles returns from the overlay settings screen. No grant result comes back, so access is
     * re-checked with both hasSelfPermissions and Settings.canDrawOverlays. Codes other than 2, 3
     * and 4 are ignored.
     */
    static void onActivityResult(@NonNull RTCMainActivity target, int requestCode) {
        if (requestCode != REQUEST_SHAREDESKTOP) {
            if (requestCode != REQUEST_SHOWADDMEMBERSFLOATWIN) {
                if (requestCode == REQUEST_SHOWFLOATWIN) {
                    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWFLOATWIN) || Settings.canDrawOverlays(target)) {
                        target.showFloatWin();
                    } else {
                        target.onFloatWinDenied();
                    }
                }
            } else {
                if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWADDMEMBERSFLOATWIN) || Settings.canDrawOverlays(target)) {
                    // Granting runs showAddMembersFloatWin with the users and group id saved
                    // before the settings screen opened; if nothing is pending, nothing runs.
                    GrantableRequest grantableRequest = PENDING_SHOWADDMEMBERSFLOATWIN;
                    if (grantableRequest != null) {
                        grantableRequest.grant();
                    }
                } else {
                    target.onFloatWinDenied();
                }
                // Cleared on both outcomes so a later code 3 result cannot replay an old request.
                PENDING_SHOWADDMEMBERSFLOATWIN = null;
            }
        } else if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHAREDESKTOP) || Settings.canDrawOverlays(target)) {
            target.shareDesktop();
        } else {
            target.onFloatWinDenied();
        }
    }

    /**
     * Routes a runtime prompt result by code. On refusal, a false rationale check means the user
     * chose not to be asked again, so the never-ask-again dialog is shown; otherwise the plain
     * denied callback runs. Unknown codes are ignored.
     */
    static void onRequestPermissionsResult(@NonNull RTCMainActivity target, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_AUDIOCALL) {
            if (requestCode != REQUEST_OPENCAMERA) {
                if (requestCode != REQUEST_VIDEOCALL) {
                    if (requestCode == REQUEST_CONVOCALL) {
                        // verifyPermissions passes only if every entry in grantResults is granted.
                        // So for the two-permission group call, a refused microphone alone also
                        // leads to the camera callbacks.
                        if (PermissionUtils.verifyPermissions(grantResults)) {
                            target.convoCall();
                        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CONVOCALL)) {
                            target.showCameraNeverAskAgainDialog();
                        } else {
                            target.onCameraDenied();
                        }
                    }
                } else if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.videoCall();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_VIDEOCALL)) {
                    target.showMicNeverAskAgainDialog();
                } else {
                    target.onMicDenied();
                }
            } else if (PermissionUtils.verifyPermissions(grantResults)) {
                target.openCamera();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENCAMERA)) {
                target.showCameraNeverAskAgainDialog();
            } else {
                target.onCameraDenied();
            }
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
            target.audioCall();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_AUDIOCALL)) {
            target.showMicNeverAskAgainDialog();
        } else {
            target.onMicDenied();
        }
    }

    /**
     * Camera only, code 1; the rationale goes through showCameraRationale.
     */
    static void openCameraWithPermissionCheck(@NonNull RTCMainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENCAMERA)) {
            target.openCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENCAMERA)) {
            target.showCameraRationale(new OpenCameraPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA);
        }
    }

    /**
     * Overlay access counts as granted if either check passes. Without it, the rationale path
     * hands over ShareDesktopOverlayRequest; otherwise the settings screen opens with code 2 and
     * the outcome arrives in onActivityResult.
     */
    static void shareDesktopWithPermissionCheck(@NonNull RTCMainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHAREDESKTOP) || Settings.canDrawOverlays(target)) {
            target.shareDesktop();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHAREDESKTOP)) {
            target.showFloatWinRationale(new ShareDesktopOverlayRequest(target));
        } else {
            // The package: URI points the overlay settings screen at this app's own entry.
            target.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + target.getPackageName())), REQUEST_SHAREDESKTOP);
        }
    }

    static void showAddMembersFloatWinWithPermissionCheck(@NonNull RTCMainActivity target, ArrayList<UserModel> users, String groupId) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWADDMEMBERSFLOATWIN) || Settings.canDrawOverlays(target)) {
            target.showAddMembersFloatWin(users, groupId);
            return;
        }
        // Saved before either branch, because both the rationale's proceed and the direct settings
        // launch end in onActivityResult with code 3, which reads it back.
        PENDING_SHOWADDMEMBERSFLOATWIN = new AddMembersFloatWinRequest(target, users, groupId);
        if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWADDMEMBERSFLOATWIN)) {
            target.showFloatWinRationale(PENDING_SHOWADDMEMBERSFLOATWIN);
        } else {
            target.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + target.getPackageName())), REQUEST_SHOWADDMEMBERSFLOATWIN);
        }
    }

    /**
     * Same overlay flow as screen sharing. Both outcomes end in showFloatWin or
     * onFloatWinDenied via code 4.
     */
    static void showFloatWinWithPermissionCheck(@NonNull RTCMainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWFLOATWIN) || Settings.canDrawOverlays(target)) {
            target.showFloatWin();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWFLOATWIN)) {
            target.showFloatWinRationale(new ShowFloatWinOverlayRequest(target));
        } else {
            target.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + target.getPackageName())), REQUEST_SHOWFLOATWIN);
        }
    }

    /**
     * Camera and microphone for the group video call, prompted with code 6.
     */
    static void convoCallWithPermissionCheck(@NonNull RTCMainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CONVOCALL)) {
            target.convoCall();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CONVOCALL)) {
            target.showCameraRationale(new ConvoCallPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CONVOCALL, REQUEST_CONVOCALL);
        }
    }

    /**
     * Camera and microphone for the 1:1 video call, prompted with code 5.
     */
    static void videoCallWithPermissionCheck(@NonNull RTCMainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_VIDEOCALL)) {
            target.videoCall();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_VIDEOCALL)) {
            // The video call uses the microphone rationale, while the group call above uses the
            // camera rationale.
            target.showMicRationale(new VideoCallPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_VIDEOCALL, REQUEST_VIDEOCALL);
        }
    }

    /**
     * These four getters return the shared arrays themselves, not copies, so anything written into
     * them changes what later checks use.
     */
    static String[] getAudioCallPermissions() {
        return PERMISSION_AUDIOCALL;
    }

    static String[] getOpenCameraPermissions() {
        return PERMISSION_OPENCAMERA;
    }

    static String[] getVideoCallPermissions() {
        return PERMISSION_VIDEOCALL;
    }

    static String[] getConvoCallPermissions() {
        return PERMISSION_CONVOCALL;
    }

    /**
     * Given to the rationale dialog. The activity is held weakly so it can be collected while the
     * dialog waits; if it is gone, proceed and cancel do nothing.
     */
    private static final class AudioCallPermissionRequest implements PermissionRequest {
        private final WeakReference<RTCMainActivity> weakTarget;

        private AudioCallPermissionRequest(RTCMainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            // Prompts with code 0 again, so the answer reaches the audio branch of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, RTCMainActivityPermissionsDispatcher.getAudioCallPermissions(), REQUEST_AUDIOCALL);
        }

        @Override
        public void cancel() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.onMicDenied();
        }
    }

    /**
     * Same pattern as the audio request, for the camera with code 1; cancel reports
     * onCameraDenied.
     */
    private static final class OpenCameraPermissionRequest implements PermissionRequest {
        private final WeakReference<RTCMainActivity> weakTarget;

        private OpenCameraPermissionRequest(RTCMainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, RTCMainActivityPermissionsDispatcher.getOpenCameraPermissions(), REQUEST_OPENCAMERA);
        }

        @Override
        public void cancel() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.onCameraDenied();
        }
    }

    /**
     * Rationale request for screen sharing. proceed opens the overlay settings screen with code 2
     * rather than a runtime prompt.
     */
    private static final class ShareDesktopOverlayRequest implements PermissionRequest {
        private final WeakReference<RTCMainActivity> weakTarget;

        private ShareDesktopOverlayRequest(RTCMainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + target.getPackageName())), REQUEST_SHAREDESKTOP);
        }

        @Override
        public void cancel() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.onFloatWinDenied();
        }
    }

    /**
     * Unlike the other requests, this one also carries the users and group id. It adds grant so
     * that onActivityResult can run the deferred action once access arrives.
     */
    private static final class AddMembersFloatWinRequest implements GrantableRequest {
        private final String groupId;
        private final WeakReference<RTCMainActivity> weakTarget;
        private final ArrayList<UserModel> users;

        private AddMembersFloatWinRequest(RTCMainActivity target, ArrayList<UserModel> users, String groupId) {
            this.weakTarget = new WeakReference<>(target);
            this.users = users;
            this.groupId = groupId;
        }

        @Override
        public void grant() {
            RTCMainActivity target = this.weakTarget.get();
            if (target != null) {
                target.showAddMembersFloatWin(this.users, this.groupId);
            }
        }

        @Override
        public void proceed() {
            RTCMainActivity target = this.weakTarget.get();
            if (target != null) {
                target.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + target.getPackageName())), REQUEST_SHOWADDMEMBERSFLOATWIN);
            }
        }

        @Override
        public void cancel() {
            RTCMainActivity target = this.weakTarget.get();
            if (target != null) {
                target.onFloatWinDenied();
            }
        }
    }

    /**
     * Rationale request for the floating window; proceed opens the overlay settings screen with
     * code 4.
     */
    private static final class ShowFloatWinOverlayRequest implements PermissionRequest {
        private final WeakReference<RTCMainActivity> weakTarget;

        private ShowFloatWinOverlayRequest(RTCMainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + target.getPackageName())), REQUEST_SHOWFLOATWIN);
        }

        @Override
        public void cancel() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.onFloatWinDenied();
        }
    }

    /**
     * Rationale request for the group call: proceed prompts for camera and microphone with code 6,
     * and cancel reports onCameraDenied.
     */
    private static final class ConvoCallPermissionRequest implements PermissionRequest {
        private final WeakReference<RTCMainActivity> weakTarget;

        private ConvoCallPermissionRequest(RTCMainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, RTCMainActivityPermissionsDispatcher.getConvoCallPermissions(), REQUEST_CONVOCALL);
        }

        @Override
        public void cancel() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.onCameraDenied();
        }
    }

    /**
     * Rationale request for the 1:1 video call: proceed prompts with code 5, and cancel reports
     * onMicDenied.
     */
    private static final class VideoCallPermissionRequest implements PermissionRequest {
        private final WeakReference<RTCMainActivity> weakTarget;

        private VideoCallPermissionRequest(RTCMainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, RTCMainActivityPermissionsDispatcher.getVideoCallPermissions(), REQUEST_VIDEOCALL);
        }

        @Override
        public void cancel() {
            RTCMainActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.onMicDenied();
        }
    }
}
