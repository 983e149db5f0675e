/*
 * Binds the views of the activity_main layout to typed fields so callers can reach them without
 * repeated lookups. Either inflate overload inflates the layout and passes its root to bind, and
 * bind can also be called on a root that was inflated elsewhere. bind looks up each required child
 * by id and returns a binding holding all of them, or throws an exception naming the first id it
 * could not find.
 */
package kr.galrirel.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.galrirel.viewer.R;

@SuppressWarnings("all")
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout clOverlay;

  @NonNull
  public final ImageView ivHideLayoutTopBar;

  @NonNull
  public final ImageView ivRestart;

  @NonNull
  public final ImageView ivSetting;

  @NonNull
  public final ConstraintLayout layoutTopBar;

  /**
   * This is the same object that getRoot returns, because bind casts the root itself instead of
   * searching for a child with this id.
   */
  @NonNull
  public final FrameLayout rootLayout;

  @NonNull
  public final TextView tvDownloading;

  @NonNull
  public final ImageView tvMenu;

  @NonNull
  public final TextView tvMgrID;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ConstraintLayout clOverlay,
      @NonNull ImageView ivHideLayoutTopBar, @NonNull ImageView ivRestart,
      @NonNull ImageView ivSetting, @NonNull ConstraintLayout layoutTopBar,
      @NonNull FrameLayout rootLayout, @NonNull TextView tvDownloading, @NonNull ImageView tvMenu,
      @NonNull TextView tvMgrID) {
    this.rootView = rootView;
    this.clOverlay = clOverlay;
    this.ivHideLayoutTopBar = ivHideLayoutTopBar;
    this.ivRestart = ivRestart;
    this.ivSetting = ivSetting;
    this.layoutTopBar = layoutTopBar;
    this.rootLayout = rootLayout;
    this.tvDownloading = tvDownloading;
    this.tvMenu = tvMenu;
    this.tvMgrID = tvMgrID;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout params of the XML root are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false and the root is added by hand afterward, so
    // the parent still supplies layout params; parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before searching, so breaking out of this block leaves id
    // naming the first missing view. For example, if clOverlay is found but ivRestart is not, the
    // error names ivRestart and the later ids are never checked.
    missingId: {
      id = R.id.clOverlay;
      ConstraintLayout clOverlay = ViewBindings.findChildViewById(rootView, id);
      if (clOverlay == null) {
        break missingId;
      }

      id = R.id.ivHideLayoutTopBar;
      ImageView ivHideLayoutTopBar = ViewBindings.findChildViewById(rootView, id);
      if (ivHideLayoutTopBar == null) {
        break missingId;
      }

      id = R.id.ivRestart;
      ImageView ivRestart = ViewBindings.findChildViewById(rootView, id);
      if (ivRestart == null) {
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

      // The root itself fills rootLayout, and the cast throws ClassCastException if the layout's
      // root is not a FrameLayout.
      FrameLayout rootLayout = (FrameLayout) rootView;

      id = R.id.tvDownloading;
      TextView tvDownloading = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloading == null) {
        break missingId;
      }

      id = R.id.tvMenu;
      ImageView tvMenu = ViewBindings.findChildViewById(rootView, id);
      if (tvMenu == null) {
        break missingId;
      }

      id = R.id.tvMgrID;
      TextView tvMgrID = ViewBindings.findChildViewById(rootView, id);
      if (tvMgrID == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, clOverlay, ivHideLayoutTopBar,
          ivRestart, ivSetting, layoutTopBar, rootLayout, tvDownloading, tvMenu, tvMgrID);
    }
    // This line is reached only through a break; getResourceName turns the numeric id into its
    // full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
