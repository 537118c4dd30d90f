/*
 * Binds one route row's layout to typed fields. inflate creates the row from recycler_route and
 * hands it to bind, which finds each of the six required children by id in a fixed order and fails
 * on the first one that is absent. The constructor is private and is called only from bind after
 * every lookup succeeds, so a binding never holds a missing view.
 */
package com.telrolio.mod_asb_area.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrolio.mod_asb_area.R;

/**
 * Holds the views of one route row, R.layout.recycler_route. All six are required.
 */
public final class RecyclerRouteBinding implements ViewBinding {
  /**
   * This is the row's root, returned by getRoot. The cast in bind guarantees it is a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Because the field is typed as plain View, any view class with this id satisfies the lookup.
   */
  @NonNull
  public final View line1;

  @NonNull
  public final View line2;

  @NonNull
  public final ImageView point;

  @NonNull
  public final TextView pointName;

  @NonNull
  public final TextView time;

  @NonNull
  public final ImageView truk;

  private RecyclerRouteBinding(@NonNull LinearLayout rootView, @NonNull View line1,
      @NonNull View line2, @NonNull ImageView point, @NonNull TextView pointName,
      @NonNull TextView time, @NonNull ImageView truk) {
    this.rootView = rootView;
    this.line1 = line1;
    this.line2 = line2;
    this.point = point;
    this.pointName = pointName;
    this.time = time;
    this.truk = truk;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerRouteBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_* attributes produce no LayoutParams. The
    // three-argument form, given the RecyclerView as parent, gives the row the params from its
    // XML.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives the row its layout params; the root is added by hand only when asked, as the
    // RecyclerView adds rows itself.
    View root = inflater.inflate(R.layout.recycler_route, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerRouteBinding bind(@NonNull View rootView) {
    // The first child view that is not found is reported by its resource name.
    int id;
    // A break leaves this block with id set to the view just tried. The return inside the block
    // runs only when all six views are found.
    missingId: {
      // The lookup order decides the error, so a row missing both point and time reports point.
      id = R.id.line1;
      View line1 = ViewBindings.findChildViewById(rootView, id);
      if (line1 == null) {
        break missingId;
      }

      id = R.id.line2;
      View line2 = ViewBindings.findChildViewById(rootView, id);
      if (line2 == null) {
        break missingId;
      }

      id = R.id.point;
      ImageView point = ViewBindings.findChildViewById(rootView, id);
      if (point == null) {
        break missingId;
      }

      id = R.id.point_name;
      TextView pointName = ViewBindings.findChildViewById(rootView, id);
      if (pointName == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.truk;
      ImageView truk = ViewBindings.findChildViewById(rootView, id);
      if (truk == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new RecyclerRouteBinding((LinearLayout) rootView, line1, line2, point, pointName,
          time, truk);
    }
    // This line is reached only by a break, so id names the first missing view, and its resource
    // name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
