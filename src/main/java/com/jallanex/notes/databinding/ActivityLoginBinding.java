/*
 * Gives typed access to the login screen's views: the server, username, password and captcha
 * fields, the captcha question and login buttons, the captcha group, a loading overlay, the
 * scrolling form and an error text. inflate creates the tree and passes it to bind. bind finds
 * each of the eleven required children by id and builds the object only when none is missing.
 * Otherwise it throws with the name of the first absent id. The FrameLayout root is private and
 * exposed through getRoot.
 */
package com.jallanex.notes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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

public final class ActivityLoginBinding implements ViewBinding {
    /**
     * A FrameLayout, unlike the other screens' roots; loginForm and loadingOverlay are separate
     * children under it, not the root.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final MaterialButton btnCaptchaQuestion;

    @NonNull
    public final MaterialButton btnLogin;

    @NonNull
    public final TextInputEditText etCaptcha;

    @NonNull
    public final TextInputEditText etPassword;

    @NonNull
    public final TextInputEditText etServer;

    @NonNull
    public final TextInputEditText etUsername;

    /**
     * Typed as LinearLayout; findChildViewById is generic, so a different view type under this id
     * would fail its cast at the assignment in bind.
     */
    @NonNull
    public final LinearLayout groupCaptcha;

    @NonNull
    public final LinearLayout loadingOverlay;

    /**
     * A nested ScrollView that is looked up like any other child; it is not the root of this
     * layout.
     */
    @NonNull
    public final ScrollView loginForm;

    @NonNull
    public final TextInputLayout tilCaptcha;

    @NonNull
    public final TextView tvError;

    /**
     * Reached only from bind, after every argument has been checked for null.
     */
    private ActivityLoginBinding(@NonNull FrameLayout rootView,
            @NonNull MaterialButton btnCaptchaQuestion, @NonNull MaterialButton btnLogin,
            @NonNull TextInputEditText etCaptcha, @NonNull TextInputEditText etPassword,
            @NonNull TextInputEditText etServer, @NonNull TextInputEditText etUsername,
            @NonNull LinearLayout groupCaptcha, @NonNull LinearLayout loadingOverlay,
            @NonNull ScrollView loginForm, @NonNull TextInputLayout tilCaptcha,
            @NonNull TextView tvError) {
        this.rootView = rootView;
        this.btnCaptchaQuestion = btnCaptchaQuestion;
        this.btnLogin = btnLogin;
        this.etCaptcha = etCaptcha;
        this.etPassword = etPassword;
        this.etServer = etServer;
        this.etUsername = etUsername;
        this.groupCaptcha = groupCaptcha;
        this.loadingOverlay = loadingOverlay;
        this.loginForm = loginForm;
        this.tilCaptcha = tilCaptcha;
        this.tvError = tvError;
    }

    /**
     * Covariant override: returns the FrameLayout directly, where the ViewBinding interface
     * promises only a View.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Same as passing a null parent and false: the inflated root is detached and gets no container
     * layout params.
     */
    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflated with attach false, so the return value is the layout root rather than
        // parent, while parent still supplies layout params.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        // A true flag with a null parent reaches addView on null and throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Searches only below rootView, so the root's own id is never matched. Each lookup records its
     * id first, and the first null result ends the search.
     */
    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // Falling off the end of this block is impossible; every success returns inside it, so the
        // code after it handles only the missing case.
        missingId: {
            // The lookup order decides which id is reported. With etServer and tvError both gone,
            // the break at etServer leaves id pointing at etServer.
            id = R.id.btnCaptchaQuestion;
            MaterialButton btnCaptchaQuestion = ViewBindings.findChildViewById(rootView, id);
            if (btnCaptchaQuestion == null) {
                break missingId;
            }

            id = R.id.btnLogin;
            MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnLogin == null) {
                break missingId;
            }

            id = R.id.etCaptcha;
            TextInputEditText etCaptcha = ViewBindings.findChildViewById(rootView, id);
            if (etCaptcha == null) {
                break missingId;
            }

            id = R.id.etPassword;
            TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
            if (etPassword == null) {
                break missingId;
            }

            id = R.id.etServer;
            TextInputEditText etServer = ViewBindings.findChildViewById(rootView, id);
            if (etServer == null) {
                break missingId;
            }

            id = R.id.etUsername;
            TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
            if (etUsername == null) {
                break missingId;
            }

            id = R.id.groupCaptcha;
            LinearLayout groupCaptcha = ViewBindings.findChildViewById(rootView, id);
            if (groupCaptcha == null) {
                break missingId;
            }

            id = R.id.loadingOverlay;
            LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
            if (loadingOverlay == null) {
                break missingId;
            }

            id = R.id.loginForm;
            ScrollView loginForm = ViewBindings.findChildViewById(rootView, id);
            if (loginForm == null) {
                break missingId;
            }

            id = R.id.tilCaptcha;
            TextInputLayout tilCaptcha = ViewBindings.findChildViewById(rootView, id);
            if (tilCaptcha == null) {
                break missingId;
            }

            id = R.id.tvError;
            TextView tvError = ViewBindings.findChildViewById(rootView, id);
            if (tvError == null) {
                break missingId;
            }

            // Assumes the layout root is a FrameLayout; any other root type that has all eleven
            // children throws ClassCastException here.
            return new ActivityLoginBinding((FrameLayout) rootView, btnCaptchaQuestion, btnLogin,
                    etCaptcha, etPassword, etServer, etUsername, groupCaptcha, loadingOverlay,
                    loginForm, tilCaptcha, tvError);
        }
        // Resolves the numeric id to its full resource name through the resources of the view
        // being bound.
        String missingId = rootView.getResources().getResourceName(id);
        // Reports the first missing view by resource name, for example "Missing required view with
        // ID: com.jallanex.notes:id/loginForm".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
