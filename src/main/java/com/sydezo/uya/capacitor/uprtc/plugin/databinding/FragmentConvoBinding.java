/*
 * Binds the fragment_convo layout to sixteen typed references under a RelativeLayout root. Besides
 * the buttons, labels and chronometer, these include two GridLayout containers, a nested
 * RelativeLayout and a LinearLayout. inflate turns the layout resource into a view tree and
 * forwards its root to bind, and bind may also be used on a tree inflated some other way. bind
 * finds each child by ID in a fixed sequence and constructs the binding only when none is missing,
 * so every field of a returned instance is non-null. A gap stops the search and raises an
 * exception naming the missing ID.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydezo.uya.capacitor.uprtc.plugin.R;

/**
 * ViewBinding for fragment_convo.xml.
 * Conference call screen with grid layouts and call controls.
 */
public final class FragmentConvoBinding implements ViewBinding {
    /**
     * Root of the bound tree, cast to RelativeLayout inside bind and exposed only through getRoot.
     */
    @NonNull
    private final RelativeLayout rootView;
    /**
     * Typed as ImageView, so the layout may declare this ID on an ImageView or on any subclass
     * such as ImageButton.
     */
    @NonNull
    public final ImageView addMemberBtn;
    @NonNull
    public final Chronometer callChronometer;
    @NonNull
    public final ImageButton cameraEnableBtn;
    @NonNull
    public final TextView cameraEnableText;
    @NonNull
    public final ImageButton cameraSwitchBtn;
    @NonNull
    public final LinearLayout convoBottomLayout;
    @NonNull
    public final RelativeLayout convoTopLayout;
    @NonNull
    public final ImageView desktopShareBtn;
    @NonNull
    public final ImageView floatWinBtn;
    @NonNull
    public final ImageButton hangupBtn;
    @NonNull
    public final ImageButton loudspeakerBtn;
    @NonNull
    public final TextView loudspeakerText;
    /**
     * GridLayout container; bind requires its ID to exist, and a view with this ID that is not a
     * GridLayout fails the typed assignment with ClassCastException.
     */
    @NonNull
    public final GridLayout masterLayout;
    @NonNull
    public final ImageButton micBtn;
    @NonNull
    public final TextView micText;
    /**
     * Second GridLayout container, held to the same rule: it must exist and must be a GridLayout,
     * or bind fails.
     */
    @NonNull
    public final GridLayout peersLayout;

    /**
     * Private so that instances come only from bind, which passes sixteen checked, non-null
     * children.
     */
    private FragmentConvoBinding(
            @NonNull RelativeLayout rootView,
            @NonNull ImageView addMemberBtn,
            @NonNull Chronometer callChronometer,
            @NonNull ImageButton cameraEnableBtn,
            @NonNull TextView cameraEnableText,
            @NonNull ImageButton cameraSwitchBtn,
            @NonNull LinearLayout convoBottomLayout,
            @NonNull RelativeLayout convoTopLayout,
            @NonNull ImageView desktopShareBtn,
            @NonNull ImageView floatWinBtn,
            @NonNull ImageButton hangupBtn,
            @NonNull ImageButton loudspeakerBtn,
            @NonNull TextView loudspeakerText,
            @NonNull GridLayout masterLayout,
            @NonNull ImageButton micBtn,
            @NonNull TextView micText,
            @NonNull GridLayout peersLayout) {
        this.rootView = rootView;
        this.addMemberBtn = addMemberBtn;
        this.callChronometer = callChronometer;
        this.cameraEnableBtn = cameraEnableBtn;
        this.cameraEnableText = cameraEnableText;
        this.cameraSwitchBtn = cameraSwitchBtn;
        this.convoBottomLayout = convoBottomLayout;
        this.convoTopLayout = convoTopLayout;
        this.desktopShareBtn = desktopShareBtn;
        this.floatWinBtn = floatWinBtn;
        this.hangupBtn = hangupBtn;
        this.loudspeakerBtn = loudspeakerBtn;
        this.loudspeakerText = loudspeakerText;
        this.masterLayout = masterLayout;
        this.micBtn = micBtn;
        this.micText = micText;
        this.peersLayout = peersLayout;
    }

    /**
     * Returns the root narrowed to RelativeLayout; the reference never changes after construction.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached and, when asked, adds the result to parent itself, so bind always receives
     * the layout's own root; inflating attached would yield parent instead. A non-null parent
     * still lends its layout parameters to the inflated root.
     */
    @NonNull
    public static FragmentConvoBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_convo, parent, false);
        // Requires a non-null parent whenever attachToParent is true; otherwise addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // If bind throws, the root has already been added to parent in the attaching case.
        return bind(root);
    }

    /**
     * Checks IDs from add_member_btn through peers_layout, each inside the success branch of the
     * one before. If all sixteen are found, the constructor runs; the first null leaves the nest
     * with id still holding that ID. For example, if master_layout is missing, the lookups for
     * mic_btn, mic_text and peers_layout never run, and the message names master_layout.
     */
    @NonNull
    public static FragmentConvoBinding bind(@NonNull View rootView) {
        // Declared before the nest so the code after it can report the last ID attempted.
        int id;
        id = R.id.add_member_btn;
        // findChildViewById is generic, so the returned view is cast to the local's type; a view
        // whose class does not match throws ClassCastException here instead of returning null.
        ImageView addMemberBtn = ViewBindings.findChildViewById(rootView, id);
        if (addMemberBtn != null) {
            id = R.id.call_chronometer;
            Chronometer callChronometer = ViewBindings.findChildViewById(rootView, id);
            if (callChronometer != null) {
                id = R.id.camera_enable_btn;
                ImageButton cameraEnableBtn = ViewBindings.findChildViewById(rootView, id);
                if (cameraEnableBtn != null) {
                    id = R.id.camera_enable_text;
                    TextView cameraEnableText = ViewBindings.findChildViewById(rootView, id);
                    if (cameraEnableText != null) {
                        id = R.id.camera_switch_btn;
                        ImageButton cameraSwitchBtn = ViewBindings.findChildViewById(rootView, id);
                        if (cameraSwitchBtn != null) {
                            id = R.id.convo_bottom_layout;
                            LinearLayout convoBottomLayout = ViewBindings.findChildViewById(rootView, id);
                            if (convoBottomLayout != null) {
                                id = R.id.convo_top_layout;
                                RelativeLayout convoTopLayout = ViewBindings.findChildViewById(rootView, id);
                                if (convoTopLayout != null) {
                                    id = R.id.desktop_share_btn;
                                    ImageView desktopShareBtn = ViewBindings.findChildViewById(rootView, id);
                                    if (desktopShareBtn != null) {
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
                                                        id = R.id.master_layout;
                                                        GridLayout masterLayout = ViewBindings.findChildViewById(rootView, id);
                                                        if (masterLayout != null) {
                                                            id = R.id.mic_btn;
                                                            ImageButton micBtn = ViewBindings.findChildViewById(rootView, id);
                                                            if (micBtn != null) {
                                                                id = R.id.mic_text;
                                                                TextView micText = ViewBindings.findChildViewById(rootView, id);
                                                                if (micText != null) {
                                                                    id = R.id.peers_layout;
                                                                    GridLayout peersLayout = ViewBindings.findChildViewById(rootView, id);
                                                                    if (peersLayout != null) {
                                                                        // The root is cast only after every child lookup
                                                                        // succeeds; a root that is not a RelativeLayout
                                                                        // throws ClassCastException at this point.
                                                                        return new FragmentConvoBinding(
                                                                                (RelativeLayout) rootView, addMemberBtn,
                                                                                callChronometer, cameraEnableBtn,
                                                                                cameraEnableText, cameraSwitchBtn,
                                                                                convoBottomLayout, convoTopLayout,
                                                                                desktopShareBtn, floatWinBtn, hangupBtn,
                                                                                loudspeakerBtn, loudspeakerText,
                                                                                masterLayout, micBtn, micText,
                                                                                peersLayout);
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
            }
        }
        // Reached only when some lookup returned null; the numeric ID is converted to its resource
        // name so the NullPointerException message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
