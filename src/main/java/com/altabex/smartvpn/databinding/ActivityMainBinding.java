/*
 * Holds typed references to the views of the activity_main layout. inflate builds the view tree
 * and hands it to bind, which looks up each required child by ID and keeps the root for getRoot.
 * If any of the five views is absent, bind throws a NullPointerException naming the first ID it
 * could not find.
 */
package com.altabex.smartvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.altabex.smartvpn.R;
import com.altabex.ui.widget.UITableView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView addProfile;

  @NonNull
  public final FrameLayout frameLayout1;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final UITableView tableView;

  @NonNull
  public final TextView versionInfo;

  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull ImageView addProfile,
      @NonNull FrameLayout frameLayout1, @NonNull ImageView imageView1,
      @NonNull UITableView tableView, @NonNull TextView versionInfo) {
    this.rootView = rootView;
    this.addProfile = addProfile;
    this.frameLayout1 = frameLayout1;
    this.imageView1 = imageView1;
    this.tableView = tableView;
    this.versionInfo = versionInfo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view afterwards keeps the returned view as
    // the layout root; parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this block leaves id at
    // the first missing view, and the order of the checks decides which one is reported.
    missingId: {
      id = R.id.addProfile;
      ImageView addProfile = ViewBindings.findChildViewById(rootView, id);
      if (addProfile == null) {
        break missingId;
      }

      id = R.id.frameLayout1;
      FrameLayout frameLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout1 == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.tableView;
      UITableView tableView = ViewBindings.findChildViewById(rootView, id);
      if (tableView == null) {
        break missingId;
      }

      id = R.id.version_info;
      TextView versionInfo = ViewBindings.findChildViewById(rootView, id);
      if (versionInfo == null) {
        break missingId;
      }

      // The layout root must be a RelativeLayout; any other root type fails this cast with a
      // ClassCastException.
      return new ActivityMainBinding((RelativeLayout) rootView, addProfile, frameLayout1, imageView1,
          tableView, versionInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
