/*
 * Gives the note list screen typed references to the six views it needs, so callers never look
 * them up by id themselves. Both inflate overloads build the activity_note_list tree and pass its
 * root to bind, and bind can also be called on a tree that already exists. bind finds each
 * required child by id in a fixed order and either returns a binding holding all six, or throws an
 * exception naming the first id it could not find. A binding keeps only the references found at
 * bind time.
 */
package com.jallanex.notes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jallanex.notes.R;

/**
 * Holds the views of activity_note_list: the toolbar with its menu, the pull-to-refresh list,
 * the empty text, the progress bar and the new-note button.
 */
public final class ActivityNoteListBinding implements ViewBinding {
    /**
     * Stored with its concrete type so getRoot can return a CoordinatorLayout rather than a plain
     * View.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final FloatingActionButton fabNew;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final MaterialToolbar toolbar;

    @NonNull
    public final TextView tvEmpty;

    /**
     * Private, so bind is the only way to build one, and every field is non-null once an instance
     * exists.
     */
    private ActivityNoteListBinding(@NonNull CoordinatorLayout rootView,
            @NonNull FloatingActionButton fabNew, @NonNull ProgressBar progressBar,
            @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull MaterialToolbar toolbar, @NonNull TextView tvEmpty) {
        this.rootView = rootView;
        this.fabNew = fabNew;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.swipeRefresh = swipeRefresh;
        this.toolbar = toolbar;
        this.tvEmpty = tvEmpty;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * With a null parent the inflater has no container to resolve the root's layout_ attributes
     * against, and nothing gets attached.
     */
    @NonNull
    public static ActivityNoteListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNoteListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false even when attaching. With true, the inflater would return the
        // parent instead of the new root, and bind would then cast and search the wrong view.
        View root = inflater.inflate(R.layout.activity_note_list, parent, false);
        if (attachToParent) {
            // A null parent combined with attachToParent true throws NullPointerException here, so
            // callers who want the view attached must pass a container.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root must be a CoordinatorLayout that contains all six ids. A root of another type
     * passes every lookup and then fails with ClassCastException at the constructor call.
     */
    @NonNull
    public static ActivityNoteListBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            // The order of these checks decides which id is reported. If both fabNew and toolbar
            // are absent, the message names fabNew only.
            id = R.id.fabNew;
            FloatingActionButton fabNew = ViewBindings.findChildViewById(rootView, id);
            if (fabNew == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvEmpty;
            TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
            if (tvEmpty == null) {
                break missingId;
            }

            return new ActivityNoteListBinding((CoordinatorLayout) rootView, fabNew, progressBar,
                    recyclerView, swipeRefresh, toolbar, tvEmpty);
        }
        // getResourceName turns the int id back into its package:type/entry name for the message.
        // It throws Resources.NotFoundException if the resources do not know the id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
