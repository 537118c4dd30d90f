/*
 * Binds the area screen's layout to typed fields. inflate builds the view tree from fragment_area
 * and passes it to bind, which looks up each required child by id in a fixed order and stops at
 * the first one that is absent. Three of the children are the roots of included blocks, so bind
 * hands each to TitleValueContainerBinding.bind and keeps that binding instead of the raw view.
 * The final fields are set once, in a private constructor that bind reaches only after every
 * lookup has succeeded.
 */
package com.telrolio.mod_asb_area.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrolio.mod_asb_area.R;

/**
 * Holds the views of R.layout.fragment_area. The three included title/value blocks are bound
 * through their own TitleValueContainerBinding.
 */
public final class FragmentAreaBinding implements ViewBinding {
  /**
   * getRoot returns this view, and the cast in bind ensures it is the layout's FrameLayout root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final LinearLayout emptyAddress;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final ProgressBar loadingRoute;

  /**
   * This field holds a nested binding, not a view, and its own fields reach the title and value
   * inside the included block.
   */
  @NonNull
  public final TitleValueContainerBinding nearestDate;

  @NonNull
  public final TitleValueContainerBinding predictedTime;

  @NonNull
  public final RecyclerView route;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final LinearLayout timetable;

  @NonNull
  public final TextView timetableTitle;

  @NonNull
  public final TitleValueContainerBinding typeOfGarbage;

  @NonNull
  public final LinearLayout userContainer;

  private FragmentAreaBinding(@NonNull FrameLayout rootView, @NonNull TextView address,
      @NonNull LinearLayout emptyAddress, @NonNull TextView errorMessage,
      @NonNull ProgressBar loading, @NonNull ProgressBar loadingRoute,
      @NonNull TitleValueContainerBinding nearestDate,
      @NonNull TitleValueContainerBinding predictedTime, @NonNull RecyclerView route,
      @NonNull SwipeRefreshLayout swipe, @NonNull LinearLayout timetable,
      @NonNull TextView timetableTitle, @NonNull TitleValueContainerBinding typeOfGarbage,
      @NonNull LinearLayout userContainer) {
    this.rootView = rootView;
    this.address = address;
    this.emptyAddress = emptyAddress;
    this.errorMessage = errorMessage;
    this.loading = loading;
    this.loadingRoute = loadingRoute;
    this.nearestDate = nearestDate;
    this.predictedTime = predictedTime;
    this.route = route;
    this.swipe = swipe;
    this.timetable = timetable;
    this.timetableTitle = timetableTitle;
    this.typeOfGarbage = typeOfGarbage;
    this.userContainer = userContainer;
  }

  /**
   * The view is returned already typed as FrameLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAreaBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes produce no LayoutParams, and the caller must
    // add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAreaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so bind gets the root itself. With attachToParent
    // true, a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_area, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAreaBinding bind(@NonNull View rootView) {
    // The first child view that is not found is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id it tried,
    // so the code after the block can name that view. Reaching the return inside the block means
    // all thirteen views were found.
    missingId: {
      // The lookups run in field order, so when several views are absent only the first is
      // reported. For example, a layout that lacks both empty_address and route reports
      // empty_address.
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.empty_address;
      LinearLayout emptyAddress = ViewBindings.findChildViewById(rootView, id);
      if (emptyAddress == null) {
        break missingId;
      }

      id = R.id.error_message;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.loading_route;
      ProgressBar loadingRoute = ViewBindings.findChildViewById(rootView, id);
      if (loadingRoute == null) {
        break missingId;
      }

      // An include's id names the included layout's root, which its own binding then binds.
      id = R.id.nearest_date;
      // The view is looked up as a plain View because only its id matters here, and its contents
      // are checked by the nested binding.
      View nearestDate = ViewBindings.findChildViewById(rootView, id);
      if (nearestDate == null) {
        break missingId;
      }
      // If this inner bind throws, it does so before the later lookups run, so its error comes
      // ahead of a missing route or swipe.
      TitleValueContainerBinding binding_nearestDate = TitleValueContainerBinding.bind(nearestDate);

      id = R.id.predicted_time;
      View predictedTime = ViewBindings.findChildViewById(rootView, id);
      if (predictedTime == null) {
        break missingId;
      }
      TitleValueContainerBinding binding_predictedTime = TitleValueContainerBinding.bind(predictedTime);

      id = R.id.route;
      RecyclerView route = ViewBindings.findChildViewById(rootView, id);
      if (route == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.timetable;
      LinearLayout timetable = ViewBindings.findChildViewById(rootView, id);
      if (timetable == null) {
        break missingId;
      }

      id = R.id.timetable_title;
      TextView timetableTitle = ViewBindings.findChildViewById(rootView, id);
      if (timetableTitle == null) {
        break missingId;
      }

      id = R.id.type_of_garbage;
      View typeOfGarbage = ViewBindings.findChildViewById(rootView, id);
      if (typeOfGarbage == null) {
        break missingId;
      }
      TitleValueContainerBinding binding_typeOfGarbage = TitleValueContainerBinding.bind(typeOfGarbage);

      id = R.id.user_container;
      LinearLayout userContainer = ViewBindings.findChildViewById(rootView, id);
      if (userContainer == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or the cast throws ClassCastException.
      return new FragmentAreaBinding((FrameLayout) rootView, address, emptyAddress, errorMessage,
          loading, loadingRoute, binding_nearestDate, binding_predictedTime, route, swipe,
          timetable, timetableTitle, binding_typeOfGarbage, userContainer);
    }
    // This line is reached only through a break, so id is the first view not found. Its id is
    // turned into its full name in the package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers of bind and inflate need no try block, and a
    // layout that does not match this class fails on its first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
