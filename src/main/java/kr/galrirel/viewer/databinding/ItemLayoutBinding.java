/*
 * Binds one row of item_layout, exposing a card container, an icon and three text views. inflate
 * reads the layout, attaches it only when asked, and hands it to bind. bind checks the five ids in
 * order and creates the instance only if each is found, otherwise it throws naming the first
 * missing id. Fields are final, and the row's views stay fixed for as long as the binding is kept.
 */
package kr.galrirel.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.galrirel.viewer.R;

public final class ItemLayoutBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout clCardView;

    @NonNull
    public final ImageView ivType;

    @NonNull
    public final TextView tvPosition;

    @NonNull
    public final TextView tvSize;

    @NonNull
    public final TextView tvType;

    /**
     * Called only from bind after all five lookups succeeded; it stores the arguments unchanged.
     */
    private ItemLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout clCardView,
                              @NonNull ImageView ivType, @NonNull TextView tvPosition, @NonNull TextView tvSize,
                              @NonNull TextView tvType) {
        this.rootView = rootView;
        this.clCardView = clCardView;
        this.ivType = ivType;
        this.tvPosition = tvPosition;
        this.tvSize = tvSize;
        this.tvType = tvType;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                            boolean attachToParent) {
        // Inflating with the parent but attachToRoot false gives the row LayoutParams suited to
        // that parent while leaving the attach decision to attachToParent.
        View root = inflater.inflate(R.layout.item_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemLayoutBinding bind(@NonNull View rootView) {
        // Set before each lookup, so a break leaves it naming the view that failed.
        int id;
        // Leaves the block with id set to the first view that is missing
        missingId: {
            id = R.id.clCardView;
            // Returns null when no view below rootView has this id, which leads to the break and
            // the exception after the block.
            ConstraintLayout clCardView = ViewBindings.findChildViewById(rootView, id);
            if (clCardView == null) {
                break missingId;
            }

            id = R.id.ivType;
            ImageView ivType = ViewBindings.findChildViewById(rootView, id);
            if (ivType == null) {
                break missingId;
            }

            id = R.id.tvPosition;
            TextView tvPosition = ViewBindings.findChildViewById(rootView, id);
            if (tvPosition == null) {
                break missingId;
            }

            id = R.id.tvSize;
            TextView tvSize = ViewBindings.findChildViewById(rootView, id);
            if (tvSize == null) {
                break missingId;
            }

            id = R.id.tvType;
            TextView tvType = ViewBindings.findChildViewById(rootView, id);
            if (tvType == null) {
                break missingId;
            }

            // The root of item_layout must be a ConstraintLayout for this cast to succeed.
            return new ItemLayoutBinding((ConstraintLayout) rootView, clCardView, ivType, tvPosition,
                    tvSize, tvType);
        }
        // Uses the id left by the break, so with both tvSize and tvType missing the message names
        // only tvSize.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
