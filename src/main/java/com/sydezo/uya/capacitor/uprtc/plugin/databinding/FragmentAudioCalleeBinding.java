/*
 * Binds the fragment_audio_callee layout to typed references for its fourteen child views, which
 * sit under a ConstraintLayout root. inflate builds the view tree from the layout resource and
 * hands its root to bind. bind can also be called directly on a tree that was inflated elsewhere.
 * bind resolves each child ID in a fixed order and builds the binding only once all fourteen are
 * found, so a returned instance never holds a null view. The constructor is private, so instances
 * come only from these two static methods.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydezo.uya.capacitor.uprtc.plugin.R;

/**
 * ViewBinding for fragment_audio_callee.xml.
 * Layout for the callee side of an audio call.
 */
public final class FragmentAudioCalleeBinding implements ViewBinding {
    /**
     * Root passed to bind, already cast to ConstraintLayout; getRoot is the only way to reach it
     * from outside.
     */
    @NonNull
    private final ConstraintLayout rootView;
    /**
     * Each public view field is final and set once in the constructor from a lookup that bind has
     * already checked against null, so callers need no null checks.
     */
    @NonNull
    public final ImageButton answerBtn;
    @NonNull
    public final ImageView callAvatar;
    @NonNull
    public final Chronometer callChronometer;
    @NonNull
    public final TextView callName;
    @NonNull
    public final TextView callStatus;
    @NonNull
    public final LinearLayout callingBottomLayout;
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
    @NonNull
    public final ImageButton refuseBtn;
    @NonNull
    public final LinearLayout waitingBottomLayout;

    /**
     * Only bind calls this, and only after every lookup has returned a non-null view, which is
     * what makes the NonNull annotations hold.
     */
    private FragmentAudioCalleeBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ImageButton answerBtn,
            @NonNull ImageView callAvatar,
            @NonNull Chronometer callChronometer,
            @NonNull TextView callName,
            @NonNull TextView callStatus,
            @NonNull LinearLayout callingBottomLayout,
            @NonNull ImageView floatWinBtn,
            @NonNull ImageButton hangupBtn,
            @NonNull ImageButton loudspeakerBtn,
            @NonNull TextView loudspeakerText,
            @NonNull ImageButton micBtn,
            @NonNull TextView micText,
            @NonNull ImageButton refuseBtn,
            @NonNull LinearLayout waitingBottomLayout) {
        this.rootView = rootView;
        this.answerBtn = answerBtn;
        this.callAvatar = callAvatar;
        this.callChronometer = callChronometer;
        this.callName = callName;
        this.callStatus = callStatus;
        this.callingBottomLayout = callingBottomLayout;
        this.floatWinBtn = floatWinBtn;
        this.hangupBtn = hangupBtn;
        this.loudspeakerBtn = loudspeakerBtn;
        this.loudspeakerText = loudspeakerText;
        this.micBtn = micBtn;
        this.micText = micText;
        this.refuseBtn = refuseBtn;
        this.waitingBottomLayout = waitingBottomLayout;
    }

    /**
     * Narrows the ViewBinding root type to ConstraintLayout and returns the same instance on every
     * call.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Always inflates without attaching, then adds the root to parent by hand when attachToParent
     * is true. This keeps the value given to bind as the layout's own root; LayoutInflater would
     * return parent instead if asked to attach. A non-null parent still supplies layout parameters
     * to the inflated root.
     */
    @NonNull
    public static FragmentAudioCalleeBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_audio_callee, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws
        // NullPointerException before any binding happens.
        if (attachToParent) {
            parent.addView(root);
        }
        // In the attaching case the root is already inside parent when bind runs, so a bind
        // failure leaves it added.
        return bind(root);
    }

    /**
     * Resolves the views one at a time in a fixed order, with each lookup nested inside the
     * previous success, so the first missing view stops the chain. For example, if answer_btn and
     * call_avatar are found but call_chronometer is not, control falls out of the nest with id
     * still set to R.id.call_chronometer, and the exception names that resource.
     */
    @NonNull
    public static FragmentAudioCalleeBinding bind(@NonNull View rootView) {
        // Holds the ID of the most recent lookup; it is declared outside the nested blocks so the
        // error path after them can still read it.
        int id;
        id = R.id.answer_btn;
        ImageButton answerBtn = ViewBindings.findChildViewById(rootView, id);
        if (answerBtn != null) {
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
                            id = R.id.calling_bottom_layout;
                            LinearLayout callingBottomLayout = ViewBindings.findChildViewById(rootView, id);
                            if (callingBottomLayout != null) {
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
                                                        id = R.id.refuse_btn;
                                                        ImageButton refuseBtn = ViewBindings.findChildViewById(rootView, id);
                                                        if (refuseBtn != null) {
                                                            id = R.id.waiting_bottom_layout;
                                                            LinearLayout waitingBottomLayout = ViewBindings.findChildViewById(rootView, id);
                                                            if (waitingBottomLayout != null) {
                                                                // The root cast happens only after all fourteen
                                                                // children are found; a root that is not a
                                                                // ConstraintLayout throws ClassCastException here
                                                                // rather than the missing-view error.
                                                                return new FragmentAudioCalleeBinding(
                                                                        (ConstraintLayout) rootView, answerBtn, callAvatar,
                                                                        callChronometer, callName, callStatus,
                                                                        callingBottomLayout, floatWinBtn, hangupBtn,
                                                                        loudspeakerBtn, loudspeakerText, micBtn, micText,
                                                                        refuseBtn, waitingBottomLayout);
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
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName turns the integer ID into
        // its full resource name so the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
