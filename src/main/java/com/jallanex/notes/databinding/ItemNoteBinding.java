/*
 * Gives one note-list row typed references to its four TextViews: title, preview, time and pinned
 * marker. The inflate overloads build item_note and pass its root to bind, which looks up each
 * view by id and either returns the binding or throws, naming the first id it could not find.
 */
package com.jallanex.notes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallanex.notes.R;

/**
 * Holds the views of one row of the note list (item_note).
 */
public final class ItemNoteBinding implements ViewBinding {
    /**
     * The row's root is a LinearLayout, returned as that type by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvPinned;

    @NonNull
    public final TextView tvPreview;

    @NonNull
    public final TextView tvTime;

    @NonNull
    public final TextView tvTitle;

    private ItemNoteBinding(@NonNull LinearLayout rootView, @NonNull TextView tvPinned,
            @NonNull TextView tvPreview, @NonNull TextView tvTime, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.tvPinned = tvPinned;
        this.tvPreview = tvPreview;
        this.tvTime = tvTime;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemNoteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemNoteBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent while leaving attachToRoot false lets the row's layout params come
        // from the parent without adding the row to it. A RecyclerView adds rows itself and
        // refuses a child that already has a parent.
        View root = inflater.inflate(R.layout.item_note, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root must be a LinearLayout. Any other root type passes the four lookups and then fails
     * with ClassCastException at the constructor call.
     */
    @NonNull
    public static ItemNoteBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            // When several ids are missing, the first one in this order (tvPinned, tvPreview,
            // tvTime, tvTitle) is the one named in the exception.
            id = R.id.tvPinned;
            TextView tvPinned = ViewBindings.findChildViewById(rootView, id);
            if (tvPinned == null) {
                break missingId;
            }

            id = R.id.tvPreview;
            TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
            if (tvPreview == null) {
                break missingId;
            }

            id = R.id.tvTime;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            return new ItemNoteBinding((LinearLayout) rootView, tvPinned, tvPreview, tvTime,
                    tvTitle);
        }
        // The int id is turned back into its resource name so the message shows which view is
        // absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
