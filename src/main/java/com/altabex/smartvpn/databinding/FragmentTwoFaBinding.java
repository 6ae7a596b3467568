/*
 * Binds the views of the fragment_two_fa layout, whose root is a TableLayout, to typed public
 * fields. Both inflate overloads build the view tree and pass its root to bind. bind looks up six
 * child views by id in a fixed order and throws at the first one that is absent. The root itself
 * fills both rootView and TOTPTable.
 */
package com.altabex.smartvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.altabex.smartvpn.R;

/**
 * Instances come only from bind, so every field refers to a view found under the same root.
 */
public final class FragmentTwoFaBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final Button TOTPButton;

  @NonNull
  public final Button TOTPCopy;

  @NonNull
  public final TableRow TOTPGeneratorArea;

  @NonNull
  public final EditText TOTPNumber;

  @NonNull
  public final TextView TOTPSecret;

  @NonNull
  public final TableRow TOTPSecretArea;

  @NonNull
  public final TableLayout TOTPTable;

  /**
   * Private; bind is its only caller, and calls it only after every child lookup has returned
   * non-null.
   */
  private FragmentTwoFaBinding(@NonNull TableLayout rootView, @NonNull Button TOTPButton,
      @NonNull Button TOTPCopy, @NonNull TableRow TOTPGeneratorArea,
      @NonNull EditText TOTPNumber, @NonNull TextView TOTPSecret, @NonNull TableRow TOTPSecretArea,
      @NonNull TableLayout TOTPTable) {
    this.rootView = rootView;
    this.TOTPButton = TOTPButton;
    this.TOTPCopy = TOTPCopy;
    this.TOTPGeneratorArea = TOTPGeneratorArea;
    this.TOTPNumber = TOTPNumber;
    this.TOTPSecret = TOTPSecret;
    this.TOTPSecretArea = TOTPSecretArea;
    this.TOTPTable = TOTPTable;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTwoFaBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes have no container to build
    // parameters for, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTwoFaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and added by hand afterwards; passing parent still
    // lets the inflater build layout parameters for the root. When attachToParent is true, parent
    // must not be null, or addView throws.
    View root = inflater.inflate(R.layout.fragment_two_fa, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTwoFaBinding bind(@NonNull View rootView) {
    int id;
    // A break out of this labelled block skips the return and reaches the throw below, with id
    // holding the id of the view that was not found.
    missingId: {
      id = R.id.TOTPButton;
      Button TOTPButton = ViewBindings.findChildViewById(rootView, id);
      if (TOTPButton == null) {
        break missingId;
      }

      id = R.id.TOTPCopy;
      Button TOTPCopy = ViewBindings.findChildViewById(rootView, id);
      if (TOTPCopy == null) {
        break missingId;
      }

      id = R.id.TOTPGeneratorArea;
      TableRow TOTPGeneratorArea = ViewBindings.findChildViewById(rootView, id);
      if (TOTPGeneratorArea == null) {
        break missingId;
      }

      id = R.id.TOTPNumber;
      EditText TOTPNumber = ViewBindings.findChildViewById(rootView, id);
      if (TOTPNumber == null) {
        break missingId;
      }

      id = R.id.TOTPSecret;
      TextView TOTPSecret = ViewBindings.findChildViewById(rootView, id);
      if (TOTPSecret == null) {
        break missingId;
      }

      id = R.id.TOTPSecretArea;
      TableRow TOTPSecretArea = ViewBindings.findChildViewById(rootView, id);
      if (TOTPSecretArea == null) {
        break missingId;
      }

      // The root is cast directly, so a root that is not a TableLayout fails here with
      // ClassCastException.
      TableLayout TOTPTable = (TableLayout) rootView;

      return new FragmentTwoFaBinding((TableLayout) rootView, TOTPButton, TOTPCopy,
          TOTPGeneratorArea, TOTPNumber, TOTPSecret, TOTPSecretArea, TOTPTable);
    }
    // getResourceName turns the numeric id into its package-qualified name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
