/*
 * Binds the fragment_convo_waiting layout to seven typed references under a ConstraintLayout root:
 * three text views, two image buttons, an image and a LinearLayout. inflate builds the tree and
 * passes its root to bind, and bind alone can wrap an existing tree. Views are looked up in a
 * fixed order, and the binding is created only when all seven are present, so none of its fields
 * is null. Otherwise an exception names the first missing ID.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * ViewBinding for fragment_convo_waiting.xml.
 * Layout for the waiting state of a conference call.
 */
public final class FragmentConvoWaitingBinding implements ViewBinding {
    /**
     * Root cast to ConstraintLayout by bind and handed out only through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;
    /**
     * Public final view references, each filled from a lookup already checked against null.
     */
    @NonNull
    public final ImageButton answerBtn;
    @NonNull
    public final ImageView callAvatar;
    @NonNull
    public final TextView callName;
    @NonNull
    public final TextView callStatus;
    @NonNull
    public final TextView memberNames;
    @NonNull
    public final ImageButton refuseBtn;
    @NonNull
    public final LinearLayout waitingBottomLayout;

    /**
     * Only bind constructs instances, and only after all seven lookups succeed.
     */
    private FragmentConvoWaitingBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ImageButton answerBtn,
            @NonNull ImageView callAvatar,
            @NonNull TextView callName,
            @NonNull TextView callStatus,
            @NonNull TextView memberNames,
            @NonNull ImageButton refuseBtn,
            @NonNull LinearLayout waitingBottomLayout) {
        this.rootView = rootView;
        this.answerBtn = answerBtn;
        this.callAvatar = callAvatar;
        this.callName = callName;
        this.callStatus = callStatus;
        this.memberNames = memberNames;
        this.refuseBtn = refuseBtn;
        this.waitingBottomLayout = waitingBottomLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentConvoWaitingBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so that bind gets the layout's root rather than parent. When
        // attachment is requested, addView does it, and addView needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_convo_waiting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run from answer_btn to waiting_bottom_layout, and a null at any step skips the rest.
     * For instance, a missing member_names leaves id equal to R.id.member_names, and the thrown
     * message names it.
     */
    @NonNull
    public static FragmentConvoWaitingBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.answer_btn;
        ImageButton answerBtn = ViewBindings.findChildViewById(rootView, id);
        if (answerBtn != null) {
            id = R.id.call_avatar;
            ImageView callAvatar = ViewBindings.findChildViewById(rootView, id);
            if (callAvatar != null) {
                id = R.id.call_name;
                TextView callName = ViewBindings.findChildViewById(rootView, id);
                if (callName != null) {
                    id = R.id.call_status;
                    TextView callStatus = ViewBindings.findChildViewById(rootView, id);
                    if (callStatus != null) {
                        id = R.id.member_names;
                        TextView memberNames = ViewBindings.findChildViewById(rootView, id);
                        if (memberNames != null) {
                            id = R.id.refuse_btn;
                            ImageButton refuseBtn = ViewBindings.findChildViewById(rootView, id);
                            if (refuseBtn != null) {
                                id = R.id.waiting_bottom_layout;
                                LinearLayout waitingBottomLayout = ViewBindings.findChildViewById(rootView, id);
                                if (waitingBottomLayout != null) {
                                    // The root cast is deferred until every child is found; a root
                                    // that is not a ConstraintLayout throws ClassCastException
                                    // here.
                                    return new FragmentConvoWaitingBinding(
                                            (ConstraintLayout) rootView, answerBtn, callAvatar, callName,
                                            callStatus, memberNames, refuseBtn, waitingBottomLayout);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Converts the last attempted ID, the one that came back null, into its resource name for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
