/*
 * Binds the fragment_audio_caller layout to ten typed view references beneath a ConstraintLayout
 * root. inflate creates the tree from the layout resource and passes its root to bind, which can
 * also wrap a tree inflated elsewhere. bind looks up each child ID in turn and calls the private
 * constructor only when every one is present, so a returned binding never holds a null view.
 * Otherwise bind throws, naming the first ID it could not find.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydezo.uya.capacitor.uprtc.plugin.R;

/**
 * ViewBinding for fragment_audio_caller.xml.
 * Layout for the caller side of an audio call.
 */
public final class FragmentAudioCallerBinding implements ViewBinding {
    /**
     * Root view handed to bind, already cast; getRoot is its only reader outside the class.
     */
    @NonNull
    private final ConstraintLayout rootView;
    /**
     * Each public field is final and assigned once from a lookup that bind has already checked
     * against null.
     */
    @NonNull
    public final ImageView callAvatar;
    @NonNull
    public final Chronometer callChronometer;
    @NonNull
    public final TextView callName;
    @NonNull
    public final TextView callStatus;
    @NonNull
    public final ImageView floatWinBtn;
    @NonNull
    public final ImageButton hangupBtn;
    @NonNull
    public final ImageButton loudspeakerBtn;
    @NonNull
    public final TextView loudspeakerText;
    @NonNull
    public final ImageButton micBtn;
    @NonNull
    public final TextView micText;

    /**
     * Reachable only from bind, which guarantees that every argument is non-null and that the root
     * is a ConstraintLayout.
     */
    private FragmentAudioCallerBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ImageView callAvatar,
            @NonNull Chronometer callChronometer,
            @NonNull TextView callName,
            @NonNull TextView callStatus,
            @NonNull ImageView floatWinBtn,
            @NonNull ImageButton hangupBtn,
            @NonNull ImageButton loudspeakerBtn,
            @NonNull TextView loudspeakerText,
            @NonNull ImageButton micBtn,
            @NonNull TextView micText) {
        this.rootView = rootView;
        this.callAvatar = callAvatar;
        this.callChronometer = callChronometer;
        this.callName = callName;
        this.callStatus = callStatus;
        this.floatWinBtn = floatWinBtn;
        this.hangupBtn = hangupBtn;
        this.loudspeakerBtn = loudspeakerBtn;
        this.loudspeakerText = loudspeakerText;
        this.micBtn = micBtn;
        this.micText = micText;
    }

    /**
     * Narrows the ViewBinding root type to ConstraintLayout; the same instance is returned on
     * every call.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAudioCallerBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachment off even when attachToParent is true, so the returned View is
        // the layout's root. With attachment on, LayoutInflater would return parent and bind would
        // search the wrong tree. parent still supplies layout parameters when it is non-null.
        View root = inflater.inflate(R.layout.fragment_audio_caller, parent, false);
        // A true attachToParent with a null parent makes addView throw NullPointerException, so
        // callers must pass a real container in that case.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Tries call_avatar first and mic_text last, and the nesting means a null at any step skips
     * every later lookup. If all ten succeed, the binding is returned. If, say, hangup_btn is
     * absent, id still equals R.id.hangup_btn when control reaches the throw.
     */
    @NonNull
    public static FragmentAudioCallerBinding bind(@NonNull View rootView) {
        // Kept outside the nested ifs because the error message after them needs whichever ID was
        // tried last.
        int id;
        id = R.id.call_avatar;
        ImageView callAvatar = ViewBindings.findChildViewById(rootView, id);
        if (callAvatar != null) {
            id = R.id.call_chronometer;
            Chronometer callChronometer = ViewBindings.findChildViewById(rootView, id);
            if (callChronometer != null) {
                id = R.id.call_name;
                TextView callName = ViewBindings.findChildViewById(rootView, id);
                if (callName != null) {
                    id = R.id.call_status;
                    TextView callStatus = ViewBindings.findChildViewById(rootView, id);
                    if (callStatus != null) {
                        id = R.id.float_win_btn;
                        ImageView floatWinBtn = ViewBindings.findChildViewById(rootView, id);
                        if (floatWinBtn != null) {
                            id = R.id.hangup_btn;
                            ImageButton hangupBtn = ViewBindings.findChildViewById(rootView, id);
                            if (hangupBtn != null) {
                                id = R.id.loudspeaker_btn;
                                ImageButton loudspeakerBtn = ViewBindings.findChildViewById(rootView, id);
                                if (loudspeakerBtn != null) {
                                    id = R.id.loudspeaker_text;
                                    TextView loudspeakerText = ViewBindings.findChildViewById(rootView, id);
                                    if (loudspeakerText != null) {
                                        id = R.id.mic_btn;
                                        ImageButton micBtn = ViewBindings.findChildViewById(rootView, id);
                                        if (micBtn != null) {
                                            id = R.id.mic_text;
                                            TextView micText = ViewBindings.findChildViewById(rootView, id);
                                            if (micText != null) {
                                                // Casting the root is deferred until all children
                                                // are found; a root that is not a ConstraintLayout
                                                // fails here with ClassCastException.
                                                return new FragmentAudioCallerBinding(
                                                        (ConstraintLayout) rootView, callAvatar, callChronometer,
                                                        callName, callStatus, floatWinBtn, hangupBtn, loudspeakerBtn,
                                                        loudspeakerText, micBtn, micText);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Converts the numeric ID of the first missing view into its full resource name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
