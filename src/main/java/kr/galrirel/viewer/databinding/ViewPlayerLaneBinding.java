/*
 * Wraps a layout whose root is itself a media3 PlayerView, so bind looks up no children. bind
 * checks for null and casts, and the playerView field and getRoot return the same object.
 */
package kr.galrirel.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import kr.galrirel.viewer.R;

public final class ViewPlayerLaneBinding implements ViewBinding {
    @NonNull
    private final PlayerView rootView;

    @NonNull
    public final PlayerView playerView;

    /**
     * Receives the same PlayerView twice, once as the root and once as the public field.
     */
    private ViewPlayerLaneBinding(@NonNull PlayerView rootView, @NonNull PlayerView playerView) {
        this.rootView = rootView;
        this.playerView = playerView;
    }

    @Override
    @NonNull
    public PlayerView getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewPlayerLaneBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewPlayerLaneBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_player_lane, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewPlayerLaneBinding bind(@NonNull View rootView) {
        // Gives the null case an explicit NullPointerException naming the argument.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if view_player_lane's root is not a PlayerView.
        PlayerView playerView = (PlayerView) rootView;

        return new ViewPlayerLaneBinding((PlayerView) rootView, playerView);
    }
}
