/*
 * Wraps the timetable layout in typed fields. inflate builds R.layout.timetable and passes it to
 * bind. bind looks up three children in this order: the count container, the count text and the
 * weekday label. All three are required: the first one missing stops the lookup and is reported by
 * its resource name in the thrown exception.
 */
package com.telrolio.mod_asb_area.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrolio.mod_asb_area.R;

public final class TimetableBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout countContainer;

  @NonNull
  public final TextView countText;

  @NonNull
  public final TextView weekday;

  private TimetableBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout countContainer, @NonNull TextView countText,
      @NonNull TextView weekday) {
    this.rootView = rootView;
    this.countContainer = countContainer;
    this.countText = countText;
    this.weekday = weekday;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimetableBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no container layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimetableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done manually after inflation, so a true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.timetable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimetableBinding bind(@NonNull View rootView) {
    // The first child view that is not found is reported by its resource name.
    int id;
    // The order of the lookups sets which ID is reported. If both count_text and weekday are
    // missing, the message names count_text, because that lookup comes first.
    missingId: {
      id = R.id.count_container;
      FrameLayout countContainer = ViewBindings.findChildViewById(rootView, id);
      if (countContainer == null) {
        break missingId;
      }

      id = R.id.count_text;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      id = R.id.weekday;
      TextView weekday = ViewBindings.findChildViewById(rootView, id);
      if (weekday == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new TimetableBinding((LinearLayout) rootView, countContainer, countText, weekday);
    }
    // getResourceName turns the integer ID into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
