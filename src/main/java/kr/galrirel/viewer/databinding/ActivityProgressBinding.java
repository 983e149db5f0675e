/*
 * Binds the views of the activity_progress layout to typed fields: a media3 PlayerView, a
 * TextView, two image views and six plain progress views. Either inflate overload inflates the
 * layout and passes its root to bind, and bind can also be called on a root that is already
 * inflated. bind searches for each required child in a fixed order. It returns a binding only when
 * all ten are found, and otherwise it throws an exception naming the first missing id.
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
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.galrirel.viewer.R;

@SuppressWarnings("all")
public final class ActivityProgressBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivTextLogo;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView tvVersion;

  /**
   * The six viewProgress fields are typed as plain View, so callers get only the base View methods
   * on them unless they cast.
   */
  @NonNull
  public final View viewProgress1;

  @NonNull
  public final View viewProgress2;

  @NonNull
  public final View viewProgress3;

  @NonNull
  public final View viewProgress4;

  @NonNull
  public final View viewProgress5;

  @NonNull
  public final View viewProgress6;

  @NonNull
  public final ImageView viewSetting;

  private ActivityProgressBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivTextLogo, @NonNull PlayerView playerView, @NonNull TextView tvVersion,
      @NonNull View viewProgress1, @NonNull View viewProgress2, @NonNull View viewProgress3,
      @NonNull View viewProgress4, @NonNull View viewProgress5, @NonNull View viewProgress6,
      @NonNull ImageView viewSetting) {
    this.rootView = rootView;
    this.ivTextLogo = ivTextLogo;
    this.playerView = playerView;
    this.tvVersion = tvVersion;
    this.viewProgress1 = viewProgress1;
    this.viewProgress2 = viewProgress2;
    this.viewProgress3 = viewProgress3;
    this.viewProgress4 = viewProgress4;
    this.viewProgress5 = viewProgress5;
    this.viewProgress6 = viewProgress6;
    this.viewSetting = viewSetting;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and then added by hand, so the parent still shapes its
    // layout params; a null parent with attachToParent true cannot be added to.
    View root = inflater.inflate(R.layout.activity_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProgressBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup so that a break leaves it naming the failed view. For example,
    // if viewProgress4 is absent, lookups 1 to 3 succeed, id is set to viewProgress4, the null
    // check breaks out, and viewProgress5, viewProgress6 and viewSetting are never searched.
    missingId: {
      id = R.id.ivTextLogo;
      ImageView ivTextLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivTextLogo == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.viewProgress1;
      View viewProgress1 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress1 == null) {
        break missingId;
      }

      id = R.id.viewProgress2;
      View viewProgress2 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress2 == null) {
        break missingId;
      }

      id = R.id.viewProgress3;
      View viewProgress3 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress3 == null) {
        break missingId;
      }

      id = R.id.viewProgress4;
      View viewProgress4 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress4 == null) {
        break missingId;
      }

      id = R.id.viewProgress5;
      View viewProgress5 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress5 == null) {
        break missingId;
      }

      id = R.id.viewProgress6;
      View viewProgress6 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress6 == null) {
        break missingId;
      }

      id = R.id.viewSetting;
      ImageView viewSetting = ViewBindings.findChildViewById(rootView, id);
      if (viewSetting == null) {
        break missingId;
      }

      // The root is not searched by id but cast directly, so a root that is not a ConstraintLayout
      // fails with ClassCastException rather than with the missing-view exception.
      return new ActivityProgressBinding((ConstraintLayout) rootView, ivTextLogo, playerView,
          tvVersion, viewProgress1, viewProgress2, viewProgress3, viewProgress4, viewProgress5,
          viewProgress6, viewSetting);
    }
    // The method throws instead of returning null, so callers of bind and of both inflate
    // overloads never receive a partly filled binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
