/*
 * Binds the dial dialog's layout, whose root is a TableLayout, to typed fields for its checkboxes,
 * text inputs, progress bar, label and rows. Either inflate overload turns R.layout.dialog_dial
 * into views and passes the top view to bind. bind resolves every id before building the object;
 * otherwise it throws a NullPointerException naming the first id it could not find.
 */
package com.altabex.smartvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.altabex.smartvpn.R;

/**
 * Final with a private constructor, so bind is the only way to obtain an instance.
 */
public final class DialogDialBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final CheckBox chkAutoreconnect;

  @NonNull
  public final CheckBox chkRemember;

  @NonNull
  public final TableRow passarea;

  @NonNull
  public final EditText password;

  @NonNull
  public final EditText pin;

  @NonNull
  public final TableRow pinarea;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final TableRow progressarea;

  @NonNull
  public final TableRow remarea;

  @NonNull
  public final TextView textView;

  @NonNull
  public final EditText username;

  /**
   * Called only from bind, after every view has been found, so all arguments are non-null.
   */
  private DialogDialBinding(@NonNull TableLayout rootView,
      @NonNull CheckBox chkAutoreconnect, @NonNull CheckBox chkRemember,
      @NonNull TableRow passarea, @NonNull EditText password, @NonNull EditText pin,
      @NonNull TableRow pinarea, @NonNull ProgressBar progressBar1,
      @NonNull TableRow progressarea, @NonNull TableRow remarea, @NonNull TextView textView,
      @NonNull EditText username) {
    this.rootView = rootView;
    this.chkAutoreconnect = chkAutoreconnect;
    this.chkRemember = chkRemember;
    this.passarea = passarea;
    this.password = password;
    this.pin = pin;
    this.pinarea = pinarea;
    this.progressBar1 = progressBar1;
    this.progressarea = progressarea;
    this.remarea = remarea;
    this.textView = textView;
    this.username = username;
  }

  /**
   * Returns the concrete TableLayout, so callers can use table methods on the root without a cast.
   */
  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, since addView is called on it otherwise.
   */
  @NonNull
  public static DialogDialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps root as the layout's own top view, which bind casts to TableLayout;
    // a non-null parent still supplies its layout parameters.
    View root = inflater.inflate(R.layout.dialog_dial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a TableLayout that contains every listed id.
   */
  @NonNull
  public static DialogDialBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Any failed lookup breaks here with id still holding the id just tried.
    missingId: {
      id = R.id.chkAutoreconnect;
      CheckBox chkAutoreconnect = ViewBindings.findChildViewById(rootView, id);
      if (chkAutoreconnect == null) {
        break missingId;
      }

      id = R.id.chkRemember;
      CheckBox chkRemember = ViewBindings.findChildViewById(rootView, id);
      if (chkRemember == null) {
        break missingId;
      }

      id = R.id.passarea;
      TableRow passarea = ViewBindings.findChildViewById(rootView, id);
      if (passarea == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.pin;
      EditText pin = ViewBindings.findChildViewById(rootView, id);
      if (pin == null) {
        break missingId;
      }

      id = R.id.pinarea;
      TableRow pinarea = ViewBindings.findChildViewById(rootView, id);
      if (pinarea == null) {
        break missingId;
      }

      // Example: if the first six views are found but this ProgressBar is not, the message ends
      // with the resource name of R.id.progressBar1.
      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      id = R.id.progressarea;
      TableRow progressarea = ViewBindings.findChildViewById(rootView, id);
      if (progressarea == null) {
        break missingId;
      }

      id = R.id.remarea;
      TableRow remarea = ViewBindings.findChildViewById(rootView, id);
      if (remarea == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // The cast to TableLayout happens only after all lookups succeed; a root of another class
      // throws ClassCastException here.
      return new DialogDialBinding((TableLayout) rootView, chkAutoreconnect, chkRemember, passarea,
          password, pin, pinarea, progressBar1, progressarea, remarea, textView, username);
    }
    // Reached only by a break; getResourceName makes the reported id readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
