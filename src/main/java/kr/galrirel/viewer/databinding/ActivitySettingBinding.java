/*
 * Holds typed references to the views of the settings screen layout, so callers reach each one
 * without repeated id lookups. Both inflate overloads read R.layout.activity_setting and pass the
 * result to bind. bind looks up all 24 child views by id in a fixed order and builds an instance
 * only when every one is present. The private constructor just stores what bind found, every field
 * is final, and getRoot returns the ConstraintLayout that the lookups searched.
 */
package kr.galrirel.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import kr.galrirel.viewer.R;

public final class ActivitySettingBinding implements ViewBinding {
    /**
     * Set only by bind, by casting the view it was given, so it is the very object the child
     * lookups ran against.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * bind has already checked each public view field for null before the constructor runs, so
     * callers can use them without null checks for the life of the binding.
     */
    @NonNull
    public final ConstraintLayout cl;

    @NonNull
    public final AppCompatEditText etAPIKey;

    @NonNull
    public final AppCompatEditText etDeviceID;

    @NonNull
    public final AppCompatEditText etMgrId;

    @NonNull
    public final FrameLayout flScreenPreview;

    @NonNull
    public final ImageView ivApiKey;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final ImageView ivCallKeeper;

    @NonNull
    public final ImageView ivDisplayId;

    @NonNull
    public final ImageView ivGpsEnabled;

    @NonNull
    public final ImageView ivMgrId;


    @NonNull
    public final ImageView ivMinimize;

    @NonNull
    public final ImageView ivMore;

    @NonNull
    public final ImageView ivSave;

    @NonNull
    public final ImageView ivUpLoadLog;

    @NonNull
    public final LinearLayout llTitle;

    @NonNull
    public final RecyclerView rvLayout;

    @NonNull
    public final TextInputLayout tilAPIKey;

    @NonNull
    public final TextInputLayout tilDisplayId;

    @NonNull
    public final TextInputLayout tilMgrId;


    @NonNull
    public final TextView tvKeyTitle;

    @NonNull
    public final TextView tvLayoutTitle;

    @NonNull
    public final TextView tvScreenSize;

    @NonNull
    public final TextView tvVersion;

    /**
     * Private so that bind is the only route to an instance; it checks nothing itself and relies
     * on bind having rejected every missing view first.
     */
    private ActivitySettingBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout cl, @NonNull AppCompatEditText etAPIKey, @NonNull AppCompatEditText etDeviceID, @NonNull AppCompatEditText etMgrId, @NonNull FrameLayout flScreenPreview, @NonNull ImageView ivApiKey, @NonNull ImageView ivBack, @NonNull ImageView ivCallKeeper, @NonNull ImageView ivDisplayId, @NonNull ImageView ivGpsEnabled, @NonNull ImageView ivMgrId, @NonNull ImageView ivMinimize, @NonNull ImageView ivMore, @NonNull ImageView ivSave, @NonNull ImageView ivUpLoadLog, @NonNull LinearLayout llTitle, @NonNull RecyclerView rvLayout, @NonNull TextInputLayout tilAPIKey, @NonNull TextInputLayout tilDisplayId, @NonNull TextInputLayout tilMgrId, @NonNull TextView tvKeyTitle, @NonNull TextView tvLayoutTitle, @NonNull TextView tvScreenSize, @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.cl = cl;
        this.etAPIKey = etAPIKey;
        this.etDeviceID = etDeviceID;
        this.etMgrId = etMgrId;
        this.flScreenPreview = flScreenPreview;
        this.ivApiKey = ivApiKey;
        this.ivBack = ivBack;
        this.ivCallKeeper = ivCallKeeper;
        this.ivDisplayId = ivDisplayId;
        this.ivGpsEnabled = ivGpsEnabled;
        this.ivMgrId = ivMgrId;
        this.ivMinimize = ivMinimize;
        this.ivMore = ivMore;
        this.ivSave = ivSave;
        this.ivUpLoadLog = ivUpLoadLog;
        this.llTitle = llTitle;
        this.rvLayout = rvLayout;
        this.tilAPIKey = tilAPIKey;
        this.tilDisplayId = tilDisplayId;
        this.tilMgrId = tilMgrId;
        this.tvKeyTitle = tvKeyTitle;
        this.tvLayoutTitle = tvLayoutTitle;
        this.tvScreenSize = tvScreenSize;
        this.tvVersion = tvVersion;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the constructor's root on every call, whether or not that view has since been
        // added to a parent.
        return rootView;
    }

    @NonNull
    public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing no parent means the root gets no LayoutParams from a container and is not
        // attached; the caller must place getRoot() somewhere itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // Passing false while still supplying parent lets the inflater build LayoutParams matching
        // the parent's type without adding the view, so attaching happens only in the branch
        // below.
        View root = inflater.inflate(R.layout.activity_setting, parent, false);
        if (attachToParent) {
            // Adds the root as the parent's last child, after inflation and before bind, so bind
            // sees the same tree either way.
            parent.addView(root);
        }
        // Sends inflated views through the same id checks as views that came from elsewhere.
        return bind(root);
    }

    @NonNull
    public static ActivitySettingBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress; after a break it still names the view that
        // failed, and the code after the block uses it for the message.
        int id;
        // Leaves the block with id set to the first view that is missing
        missingId: {
            id = R.id.cl;
            // The assignment fixes the expected type, so a view with this id but another class
            // fails with ClassCastException instead of returning null.
            ConstraintLayout cl = ViewBindings.findChildViewById(rootView, id);
            if (cl == null) {
                // Checks stop at the first miss. If both etAPIKey and tvVersion were absent, id
                // would still hold R.id.etAPIKey after the break, and only that view would be
                // reported.
                break missingId;
            }

            id = R.id.etAPIKey;
            AppCompatEditText etAPIKey = ViewBindings.findChildViewById(rootView, id);
            if (etAPIKey == null) {
                break missingId;
            }

            id = R.id.etDeviceID;
            AppCompatEditText etDeviceID = ViewBindings.findChildViewById(rootView, id);
            if (etDeviceID == null) {
                break missingId;
            }

            id = R.id.etMgrId;
            AppCompatEditText etMgrId = ViewBindings.findChildViewById(rootView, id);
            if (etMgrId == null) {
                break missingId;
            }

            id = R.id.flScreenPreview;
            FrameLayout flScreenPreview = ViewBindings.findChildViewById(rootView, id);
            if (flScreenPreview == null) {
                break missingId;
            }

            id = R.id.ivApiKey;
            ImageView ivApiKey = ViewBindings.findChildViewById(rootView, id);
            if (ivApiKey == null) {
                break missingId;
            }

            id = R.id.ivBack;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.ivCallKeeper;
            ImageView ivCallKeeper = ViewBindings.findChildViewById(rootView, id);
            if (ivCallKeeper == null) {
                break missingId;
            }

            id = R.id.ivDisplayId;
            ImageView ivDisplayId = ViewBindings.findChildViewById(rootView, id);
            if (ivDisplayId == null) {
                break missingId;
            }

            id = R.id.ivGpsEnabled;
            ImageView ivGpsEnabled = ViewBindings.findChildViewById(rootView, id);
            if (ivGpsEnabled == null) {
                break missingId;
            }

            id = R.id.ivMgrId;
            ImageView ivMgrId = ViewBindings.findChildViewById(rootView, id);
            if (ivMgrId == null) {
                break missingId;
            }

            id = R.id.ivMinimize;
            ImageView ivMinimize = ViewBindings.findChildViewById(rootView, id);
            if (ivMinimize == null) {
                break missingId;
            }

            id = R.id.ivMore;
            ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
            if (ivMore == null) {
                break missingId;
            }

            id = R.id.ivSave;
            ImageView ivSave = ViewBindings.findChildViewById(rootView, id);
            if (ivSave == null) {
                break missingId;
            }

            id = R.id.ivUpLoadLog;
            ImageView ivUpLoadLog = ViewBindings.findChildViewById(rootView, id);
            if (ivUpLoadLog == null) {
                break missingId;
            }

            id = R.id.llTitle;
            LinearLayout llTitle = ViewBindings.findChildViewById(rootView, id);
            if (llTitle == null) {
                break missingId;
            }

            id = R.id.rvLayout;
            RecyclerView rvLayout = ViewBindings.findChildViewById(rootView, id);
            if (rvLayout == null) {
                break missingId;
            }

            id = R.id.tilAPIKey;
            TextInputLayout tilAPIKey = ViewBindings.findChildViewById(rootView, id);
            if (tilAPIKey == null) {
                break missingId;
            }

            id = R.id.tilDisplayId;
            TextInputLayout tilDisplayId = ViewBindings.findChildViewById(rootView, id);
            if (tilDisplayId == null) {
                break missingId;
            }

            id = R.id.tilMgrId;
            TextInputLayout tilMgrId = ViewBindings.findChildViewById(rootView, id);
            if (tilMgrId == null) {
                break missingId;
            }

            id = R.id.tvKeyTitle;
            TextView tvKeyTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvKeyTitle == null) {
                break missingId;
            }

            id = R.id.tvLayoutTitle;
            TextView tvLayoutTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvLayoutTitle == null) {
                break missingId;
            }

            id = R.id.tvScreenSize;
            TextView tvScreenSize = ViewBindings.findChildViewById(rootView, id);
            if (tvScreenSize == null) {
                break missingId;
            }

            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            // Reached only when all 24 lookups succeeded. The cast requires the layout's root to
            // be a ConstraintLayout and throws ClassCastException here otherwise.
            return new ActivitySettingBinding((ConstraintLayout) rootView, cl, etAPIKey, etDeviceID,
                    etMgrId, flScreenPreview, ivApiKey, ivBack, ivCallKeeper, ivDisplayId, ivGpsEnabled,
                    ivMgrId, ivMinimize, ivMore, ivSave, ivUpLoadLog, llTitle, rvLayout, tilAPIKey,
                    tilDisplayId, tilMgrId, tvKeyTitle, tvLayoutTitle, tvScreenSize, tvVersion);
        }
        // Reports the view by resource name, such as kr.galrirel.viewer:id/etMgrId, rather than
        // the raw int id.
        String resourceName = rootView.getResources().getResourceName(id);
        // A missing view surfaces as this exception rather than as a null field, so no partly
        // filled binding is ever returned.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
