/*
 * Gives typed access to the views of the change-password screen: the old, new and confirm fields
 * and their input layouts, the submit and logout buttons, and the description and error texts.
 * Both inflate overloads build the view tree and pass it to bind. bind looks up each required
 * child by id and calls the private constructor only once all ten are found, so no instance is
 * ever created with a missing view. The ScrollView root stays private and is reached through
 * getRoot.
 */
package com.jallanex.notes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jallanex.notes.R;

public final class ActivityChangePasswordBinding implements ViewBinding {
    /**
     * Holds the view given to bind, cast to ScrollView; the public fields below are all found
     * among its descendants.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnLogout;

    @NonNull
    public final MaterialButton btnSubmit;

    @NonNull
    public final TextInputEditText etConfirm;

    @NonNull
    public final TextInputEditText etNew;

    @NonNull
    public final TextInputEditText etOld;

    @NonNull
    public final TextInputLayout tilConfirm;

    @NonNull
    public final TextInputLayout tilNew;

    @NonNull
    public final TextInputLayout tilOld;

    @NonNull
    public final TextView tvDesc;

    @NonNull
    public final TextView tvError;

    /**
     * Private, so bind is the only way in, and bind has already checked each argument for null.
     */
    private ActivityChangePasswordBinding(@NonNull ScrollView rootView,
            @NonNull MaterialButton btnLogout, @NonNull MaterialButton btnSubmit,
            @NonNull TextInputEditText etConfirm, @NonNull TextInputEditText etNew,
            @NonNull TextInputEditText etOld, @NonNull TextInputLayout tilConfirm,
            @NonNull TextInputLayout tilNew, @NonNull TextInputLayout tilOld,
            @NonNull TextView tvDesc, @NonNull TextView tvError) {
        this.rootView = rootView;
        this.btnLogout = btnLogout;
        this.btnSubmit = btnSubmit;
        this.etConfirm = etConfirm;
        this.etNew = etNew;
        this.etOld = etOld;
        this.tilConfirm = tilConfirm;
        this.tilNew = tilNew;
        this.tilOld = tilOld;
        this.tvDesc = tvDesc;
        this.tvError = tvError;
    }

    /**
     * Narrows the View return type of the ViewBinding interface to ScrollView, so callers need no
     * cast.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root is neither attached nor given layout params from a container; the
     * caller must add it to a hierarchy itself.
     */
    @NonNull
    public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates detached in every case, so the call returns the layout's own root instead of
        // parent; parent is still passed so the root's layout params are built for that container.
        View root = inflater.inflate(R.layout.activity_change_password, parent, false);
        // Attachment is done by hand here; parent must then be non-null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after attaching, so if a view is missing the exception is thrown while the
        // root is already inside parent.
        return bind(root);
    }

    /**
     * ViewBindings.findChildViewById searches the children of rootView and their subtrees, not
     * rootView itself. A view whose id holds a different widget type fails with ClassCastException
     * at the typed assignment, not through the missing-id path.
     */
    @NonNull
    public static ActivityChangePasswordBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // Success returns from inside this labeled block, so the code after it is reached only
        // through a break, that is, only for a missing view.
        missingId: {
            // id is set before each lookup, so at a break it names the view that failed. If both
            // btnLogout and tvError were absent, id would still be R.id.btnLogout and only that
            // one would be reported.
            id = R.id.btnLogout;
            MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
            if (btnLogout == null) {
                break missingId;
            }

            id = R.id.btnSubmit;
            MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
            if (btnSubmit == null) {
                break missingId;
            }

            id = R.id.etConfirm;
            TextInputEditText etConfirm = ViewBindings.findChildViewById(rootView, id);
            if (etConfirm == null) {
                break missingId;
            }

            id = R.id.etNew;
            TextInputEditText etNew = ViewBindings.findChildViewById(rootView, id);
            if (etNew == null) {
                break missingId;
            }

            id = R.id.etOld;
            TextInputEditText etOld = ViewBindings.findChildViewById(rootView, id);
            if (etOld == null) {
                break missingId;
            }

            id = R.id.tilConfirm;
            TextInputLayout tilConfirm = ViewBindings.findChildViewById(rootView, id);
            if (tilConfirm == null) {
                break missingId;
            }

            id = R.id.tilNew;
            TextInputLayout tilNew = ViewBindings.findChildViewById(rootView, id);
            if (tilNew == null) {
                break missingId;
            }

            id = R.id.tilOld;
            TextInputLayout tilOld = ViewBindings.findChildViewById(rootView, id);
            if (tilOld == null) {
                break missingId;
            }

            id = R.id.tvDesc;
            TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
            if (tvDesc == null) {
                break missingId;
            }

            id = R.id.tvError;
            TextView tvError = ViewBindings.findChildViewById(rootView, id);
            if (tvError == null) {
                break missingId;
            }

            // The cast assumes the layout root is a ScrollView; a different root type holding all
            // ten children throws ClassCastException here.
            return new ActivityChangePasswordBinding((ScrollView) rootView, btnLogout, btnSubmit,
                    etConfirm, etNew, etOld, tilConfirm, tilNew, tilOld, tvDesc, tvError);
        }
        // Turns the numeric id into its readable package:type/entry name, using the resources of
        // the view being bound.
        String missingId = rootView.getResources().getResourceName(id);
        // Fails here with a resource name such as "com.jallanex.notes:id/tvError" instead of leaving a
        // null field to fail later.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
