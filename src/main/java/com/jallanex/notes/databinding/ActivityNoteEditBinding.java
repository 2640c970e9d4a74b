/*
 * Gives typed access to the note editor's views: an app bar with its toolbar, title and content
 * fields with their input layouts, and a progress bar. inflate creates the layout and passes the
 * new root to bind. bind finds all seven required children by id and builds the object only if
 * each lookup succeeds. Otherwise it throws naming the first missing id. getRoot hands back the
 * CoordinatorLayout root.
 */
package com.jallanex.notes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jallanex.notes.R;

public final class ActivityNoteEditBinding implements ViewBinding {
    /**
     * The view given to bind, cast to CoordinatorLayout; every public field is located beneath it.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final TextInputEditText etContent;

    @NonNull
    public final TextInputEditText etTitle;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextInputLayout tilContent;

    @NonNull
    public final TextInputLayout tilTitle;

    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * Private; bind checks each view for null before calling it.
     */
    private ActivityNoteEditBinding(@NonNull CoordinatorLayout rootView,
            @NonNull AppBarLayout appBar, @NonNull TextInputEditText etContent,
            @NonNull TextInputEditText etTitle, @NonNull ProgressBar progressBar,
            @NonNull TextInputLayout tilContent, @NonNull TextInputLayout tilTitle,
            @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.etContent = etContent;
        this.etTitle = etTitle;
        this.progressBar = progressBar;
        this.tilContent = tilContent;
        this.tilTitle = tilTitle;
        this.toolbar = toolbar;
    }

    /**
     * Returns the CoordinatorLayout typed as such, narrower than the View the ViewBinding
     * interface declares.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Leaves the root detached, with no parent to derive layout params from.
     */
    @NonNull
    public static ActivityNoteEditBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNoteEditBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing attach as false makes the call return the layout root instead of parent.
        View root = inflater.inflate(R.layout.activity_note_edit, parent, false);
        // parent must be non-null when this is true; addView on null throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks proceed in order from appBar to toolbar, and the first missing one ends the search.
     * Lookups cover only views below rootView, so the root's own id is never matched.
     */
    @NonNull
    public static ActivityNoteEditBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // Every success returns inside the block, so a break is the only way to reach the code
        // after it.
        missingId: {
            id = R.id.appBar;
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.etContent;
            TextInputEditText etContent = ViewBindings.findChildViewById(rootView, id);
            if (etContent == null) {
                break missingId;
            }

            id = R.id.etTitle;
            TextInputEditText etTitle = ViewBindings.findChildViewById(rootView, id);
            if (etTitle == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.tilContent;
            TextInputLayout tilContent = ViewBindings.findChildViewById(rootView, id);
            if (tilContent == null) {
                break missingId;
            }

            id = R.id.tilTitle;
            TextInputLayout tilTitle = ViewBindings.findChildViewById(rootView, id);
            if (tilTitle == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // A root that is not a CoordinatorLayout but holds all seven children throws
            // ClassCastException at this cast.
            return new ActivityNoteEditBinding((CoordinatorLayout) rootView, appBar, etContent,
                    etTitle, progressBar, tilContent, tilTitle, toolbar);
        }
        // Converts the failing numeric id into its resource name using the resources of the view
        // being bound.
        String missingId = rootView.getResources().getResourceName(id);
        // The message carries the full resource name, such as "com.jallanex.notes:id/toolbar".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
