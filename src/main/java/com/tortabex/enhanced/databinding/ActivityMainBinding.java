/*
 * Turns the main screen's view tree into one object whose final fields point at each widget, so
 * callers look each one up only once. A caller either uses an inflate method, which builds the
 * tree from the main layout and passes it on, or hands an existing tree straight to bind. bind
 * looks up all fifteen required children in a fixed order and builds the binding only when every
 * one is found. The first absent id stops the search and throws an exception naming that id.
 */
package com.tortabex.enhanced.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortabex.enhanced.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Top view of the bound tree, narrowed to LinearLayout in bind and handed back by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout adContainer;

    @NonNull
    public final TextView instructions;

    @NonNull
    public final SeekBar lengthSeek;

    @NonNull
    public final TextView lengthValue;

    @NonNull
    public final EditText linkInput;

    @NonNull
    public final Button loadLinkButton;

    @NonNull
    public final Button previewButton;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final TextView rangeValue;

    @NonNull
    public final Button saveButton;

    @NonNull
    public final SeekBar startSeek;

    @NonNull
    public final TextView startValue;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final Button trimShareButton;

    @NonNull
    public final VideoView videoView;

    /**
     * Private, so bind is the only way in, and it calls this only after every lookup has returned
     * a non-null view.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout adContainer,
            @NonNull TextView instructions, @NonNull SeekBar lengthSeek, @NonNull TextView lengthValue,
            @NonNull EditText linkInput, @NonNull Button loadLinkButton, @NonNull Button previewButton,
            @NonNull ProgressBar progress, @NonNull TextView rangeValue, @NonNull Button saveButton,
            @NonNull SeekBar startSeek, @NonNull TextView startValue, @NonNull TextView statusText,
            @NonNull Button trimShareButton, @NonNull VideoView videoView) {
        this.rootView = rootView;
        this.adContainer = adContainer;
        this.instructions = instructions;
        this.lengthSeek = lengthSeek;
        this.lengthValue = lengthValue;
        this.linkInput = linkInput;
        this.loadLinkButton = loadLinkButton;
        this.previewButton = previewButton;
        this.progress = progress;
        this.rangeValue = rangeValue;
        this.saveButton = saveButton;
        this.startSeek = startSeek;
        this.startValue = startValue;
        this.statusText = statusText;
        this.trimShareButton = trimShareButton;
        this.videoView = videoView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Gives back the same view that was passed to bind, so a caller can place the whole layout
        // with it.
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the new tree is not attached to anything.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with false and adding the view by hand keeps root as the layout's own top
        // view; LayoutInflater would return the parent instead if asked to attach, and bind would
        // then search the wrong tree.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a break it still names the view that
        // was absent.
        int id;
        // Every break leaves this labelled block and skips the return, which sends control to the
        // error path below it.
        missingId: {
            id = R.id.adContainer;
            // findChildViewById returns null when no view under rootView has this id. A view with
            // the id but of another class fails with ClassCastException at this assignment
            // instead.
            FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
            if (adContainer == null) {
                break missingId;
            }

            id = R.id.instructions;
            TextView instructions = ViewBindings.findChildViewById(rootView, id);
            if (instructions == null) {
                break missingId;
            }

            id = R.id.lengthSeek;
            SeekBar lengthSeek = ViewBindings.findChildViewById(rootView, id);
            if (lengthSeek == null) {
                break missingId;
            }

            id = R.id.lengthValue;
            TextView lengthValue = ViewBindings.findChildViewById(rootView, id);
            if (lengthValue == null) {
                break missingId;
            }

            id = R.id.linkInput;
            EditText linkInput = ViewBindings.findChildViewById(rootView, id);
            if (linkInput == null) {
                break missingId;
            }

            id = R.id.loadLinkButton;
            Button loadLinkButton = ViewBindings.findChildViewById(rootView, id);
            if (loadLinkButton == null) {
                break missingId;
            }

            id = R.id.previewButton;
            Button previewButton = ViewBindings.findChildViewById(rootView, id);
            if (previewButton == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.rangeValue;
            TextView rangeValue = ViewBindings.findChildViewById(rootView, id);
            if (rangeValue == null) {
                break missingId;
            }

            id = R.id.saveButton;
            Button saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.startSeek;
            SeekBar startSeek = ViewBindings.findChildViewById(rootView, id);
            if (startSeek == null) {
                break missingId;
            }

            id = R.id.startValue;
            TextView startValue = ViewBindings.findChildViewById(rootView, id);
            if (startValue == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.trimShareButton;
            Button trimShareButton = ViewBindings.findChildViewById(rootView, id);
            if (trimShareButton == null) {
                break missingId;
            }

            id = R.id.videoView;
            // Last check: if only the video view were absent, id would still be R.id.videoView
            // after this break, and the message would carry that view's resource name.
            VideoView videoView = ViewBindings.findChildViewById(rootView, id);
            if (videoView == null) {
                break missingId;
            }

            // Assumes the layout's top view is a LinearLayout; any other root type throws
            // ClassCastException here, even when every child was found.
            return new ActivityMainBinding((LinearLayout) rootView, adContainer, instructions, lengthSeek,
                    lengthValue, linkInput, loadLinkButton, previewButton, progress, rangeValue, saveButton,
                    startSeek, startValue, statusText, trimShareButton, videoView);
        }
        // The resource name gives a readable message such as "com.tortabex.enhanced:id/videoView" in
        // place of a bare integer id.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as an exception rather than a null binding, so callers never
        // receive a half-filled object.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
