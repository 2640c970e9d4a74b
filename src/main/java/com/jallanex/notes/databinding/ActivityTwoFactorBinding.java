/*
 * Gives the two-factor screen typed references to its ten views: title, description, error text,
 * code field, confirm and back buttons, and the QR image, secret text and copy button held in
 * groupBind. The inflate overloads build activity_two_factor and pass its root to bind. bind looks
 * up every view by id in a fixed order and builds the binding only when all ten are present;
 * otherwise it throws, naming the first missing id. Which views are shown or hidden is left to the
 * code that holds the binding.
 */
package com.jallanex.notes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jallanex.notes.R;

/**
 * Holds the views of activity_two_factor. The bind group (QR image, secret and copy button) is
 * bound in verify mode too, where it stays hidden.
 */
public final class ActivityTwoFactorBinding implements ViewBinding {
    /**
     * A ScrollView root means the whole form scrolls as one unit; getRoot returns it with this
     * type.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnBack;

    @NonNull
    public final MaterialButton btnConfirm;

    @NonNull
    public final MaterialButton btnCopySecret;

    @NonNull
    public final TextInputEditText etCode;

    @NonNull
    public final LinearLayout groupBind;

    @NonNull
    public final ImageView ivQr;

    @NonNull
    public final TextView tvDesc;

    @NonNull
    public final TextView tvError;

    @NonNull
    public final TextView tvSecret;

    @NonNull
    public final TextView tvTitle;

    /**
     * Private, so bind is the only way to build one, and every field is non-null once an instance
     * exists.
     */
    private ActivityTwoFactorBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnBack,
            @NonNull MaterialButton btnConfirm, @NonNull MaterialButton btnCopySecret,
            @NonNull TextInputEditText etCode, @NonNull LinearLayout groupBind,
            @NonNull ImageView ivQr, @NonNull TextView tvDesc, @NonNull TextView tvError,
            @NonNull TextView tvSecret, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnConfirm = btnConfirm;
        this.btnCopySecret = btnCopySecret;
        this.etCode = etCode;
        this.groupBind = groupBind;
        this.ivQr = ivQr;
        this.tvDesc = tvDesc;
        this.tvError = tvError;
        this.tvSecret = tvSecret;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityTwoFactorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityTwoFactorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false even when attaching. With true, the inflater would return the
        // parent, and bind would cast the parent to ScrollView and search it instead of the new
        // root.
        View root = inflater.inflate(R.layout.activity_two_factor, parent, false);
        if (attachToParent) {
            // A null parent combined with attachToParent true throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root must be a ScrollView. Any other root type passes every lookup and then fails with
     * ClassCastException at the constructor call.
     */
    @NonNull
    public static ActivityTwoFactorBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            // The lookups run in alphabetical order of id name, so when several views are missing,
            // the one that comes first in this order is the one reported.
            id = R.id.btnBack;
            MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnConfirm;
            MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
            if (btnConfirm == null) {
                break missingId;
            }

            id = R.id.btnCopySecret;
            MaterialButton btnCopySecret = ViewBindings.findChildViewById(rootView, id);
            if (btnCopySecret == null) {
                break missingId;
            }

            id = R.id.etCode;
            TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
            if (etCode == null) {
                break missingId;
            }

            id = R.id.groupBind;
            LinearLayout groupBind = ViewBindings.findChildViewById(rootView, id);
            if (groupBind == null) {
                break missingId;
            }

            // Lookups search the root's whole subtree, so ivQr, tvSecret and btnCopySecret are
            // found from the root even though they sit inside groupBind.
            id = R.id.ivQr;
            ImageView ivQr = ViewBindings.findChildViewById(rootView, id);
            if (ivQr == null) {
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

            id = R.id.tvSecret;
            TextView tvSecret = ViewBindings.findChildViewById(rootView, id);
            if (tvSecret == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            return new ActivityTwoFactorBinding((ScrollView) rootView, btnBack, btnConfirm,
                    btnCopySecret, etCode, groupBind, ivQr, tvDesc, tvError, tvSecret, tvTitle);
        }
        // getResourceName turns the int id back into its package:type/entry name for the message.
        // It throws Resources.NotFoundException for an id the resources do not define.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
