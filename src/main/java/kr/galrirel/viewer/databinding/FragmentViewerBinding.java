/*
 * Gives typed access to the 13 child views of the viewer fragment's layout, among them a
 * ViewPager2, a page-entry EditText and the top bar controls. inflate reads
 * R.layout.fragment_viewer, attaches it if asked, and passes it to bind. bind resolves every id in
 * order and returns a filled instance, or throws naming the first view it could not find. tvMenu
 * is held as an ImageView, so callers use image methods on it, not text ones.
 */
package kr.galrirel.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import kr.galrirel.viewer.R;

public final class FragmentViewerBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot; it is the same view that bind searched.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout clOverlay;

    @NonNull
    public final EditText etPage;

    @NonNull
    public final ImageView ivHideLayoutTopBar;

    @NonNull
    public final ImageView ivLeft;

    @NonNull
    public final ImageView ivRestart;

    @NonNull
    public final ImageView ivRight;

    @NonNull
    public final ImageView ivSetting;

    @NonNull
    public final ConstraintLayout layoutTopBar;

    @NonNull
    public final TextView tvDownloading;

    /**
     * Typed as ImageView here and in bind, so setText is not available through this field.
     */
    @NonNull
    public final ImageView tvMenu;

    @NonNull
    public final TextView tvMgrID;

    @NonNull
    public final TextView tvTotalPage;

    @NonNull
    public final ViewPager2 viewPager;

    /**
     * Reachable only from bind, which has ruled out nulls; the arguments are stored unchanged in
     * the order given.
     */
    private FragmentViewerBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout clOverlay, @NonNull EditText etPage, @NonNull ImageView ivHideLayoutTopBar, @NonNull ImageView ivLeft, @NonNull ImageView ivRestart, @NonNull ImageView ivRight, @NonNull ImageView ivSetting, @NonNull ConstraintLayout layoutTopBar, @NonNull TextView tvDownloading, @NonNull ImageView tvMenu, @NonNull TextView tvMgrID, @NonNull TextView tvTotalPage, @NonNull ViewPager2 viewPager) {
        this.rootView = rootView;
        this.clOverlay = clOverlay;
        this.etPage = etPage;
        this.ivHideLayoutTopBar = ivHideLayoutTopBar;
        this.ivLeft = ivLeft;
        this.ivRestart = ivRestart;
        this.ivRight = ivRight;
        this.ivSetting = ivSetting;
        this.layoutTopBar = layoutTopBar;
        this.tvDownloading = tvDownloading;
        this.tvMenu = tvMenu;
        this.tvMgrID = tvMgrID;
        this.tvTotalPage = tvTotalPage;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentViewerBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attach: the root has no container LayoutParams until the caller adds it
        // somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentViewerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // attachToRoot is false even when a parent is given, so the parent only supplies
        // LayoutParams and the explicit addView below is the one place that attaches.
        View root = inflater.inflate(R.layout.fragment_viewer, parent, false);
        if (attachToParent) {
            // Runs before bind, so the view is already in the parent when the lookups happen.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentViewerBinding bind(@NonNull View rootView) {
        // Records which lookup is running so that, after a break, the message can name the view
        // that failed.
        int id;
        // Leaves the block with id set to the first view that is missing
        missingId: {
            id = R.id.clOverlay;
            // Yields null when no view below rootView has this id; a view of a different class
            // throws ClassCastException instead.
            ConstraintLayout clOverlay = ViewBindings.findChildViewById(rootView, id);
            if (clOverlay == null) {
                // Skips every later lookup. If etPage and viewPager were both missing, only etPage
                // would be reported.
                break missingId;
            }

            id = R.id.etPage;
            EditText etPage = ViewBindings.findChildViewById(rootView, id);
            if (etPage == null) {
                break missingId;
            }

            id = R.id.ivHideLayoutTopBar;
            ImageView ivHideLayoutTopBar = ViewBindings.findChildViewById(rootView, id);
            if (ivHideLayoutTopBar == null) {
                break missingId;
            }

            id = R.id.ivLeft;
            ImageView ivLeft = ViewBindings.findChildViewById(rootView, id);
            if (ivLeft == null) {
                break missingId;
            }

            id = R.id.ivRestart;
            ImageView ivRestart = ViewBindings.findChildViewById(rootView, id);
            if (ivRestart == null) {
                break missingId;
            }

            id = R.id.ivRight;
            ImageView ivRight = ViewBindings.findChildViewById(rootView, id);
            if (ivRight == null) {
                break missingId;
            }

            id = R.id.ivSetting;
            ImageView ivSetting = ViewBindings.findChildViewById(rootView, id);
            if (ivSetting == null) {
                break missingId;
            }

            id = R.id.layoutTopBar;
            ConstraintLayout layoutTopBar = ViewBindings.findChildViewById(rootView, id);
            if (layoutTopBar == null) {
                break missingId;
            }

            id = R.id.tvDownloading;
            TextView tvDownloading = ViewBindings.findChildViewById(rootView, id);
            if (tvDownloading == null) {
                break missingId;
            }

            id = R.id.tvMenu;
            // The declared ImageView type is what the lookup is checked against, so the layout
            // must hold an image view under this id.
            ImageView tvMenu = ViewBindings.findChildViewById(rootView, id);
            if (tvMenu == null) {
                break missingId;
            }

            id = R.id.tvMgrID;
            TextView tvMgrID = ViewBindings.findChildViewById(rootView, id);
            if (tvMgrID == null) {
                break missingId;
            }

            id = R.id.tvTotalPage;
            TextView tvTotalPage = ViewBindings.findChildViewById(rootView, id);
            if (tvTotalPage == null) {
                break missingId;
            }

            id = R.id.viewPager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // Only reached once all 13 views were found; the cast requires the layout's root to be
            // a ConstraintLayout.
            return new FragmentViewerBinding((ConstraintLayout) rootView, clOverlay, etPage,
                    ivHideLayoutTopBar, ivLeft, ivRestart, ivRight, ivSetting, layoutTopBar,
                    tvDownloading, tvMenu, tvMgrID, tvTotalPage, viewPager);
        }
        // Turns the int id into a readable name such as kr.galrirel.viewer:id/viewPager for the
        // message.
        String resourceName = rootView.getResources().getResourceName(id);
        // Missing views end in this exception, so a binding with a null field is never handed
        // back.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
