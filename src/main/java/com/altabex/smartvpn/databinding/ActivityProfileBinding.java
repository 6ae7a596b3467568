/*
 * Wraps the profile screen's inflated layout so callers reach each of its named child views
 * through a typed final field instead of repeated id lookups. Creation runs one way: either
 * inflate overload turns R.layout.activity_profile into a view tree and passes its top view to
 * bind. bind resolves every required id under that root before it calls the private constructor. A
 * layout lacking any listed id raises a NullPointerException naming that id, so a binding that was
 * built never holds a null field. Instances hold nothing but these view references.
 */
package com.altabex.smartvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.altabex.smartvpn.R;
import com.journeyapps.barcodescanner.BarcodeView;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot. The class is final
 * and its constructor private, so bind is the only way an instance comes into being.
 */
public final class ActivityProfileBinding implements ViewBinding {
  /**
   * This is the same View that was passed to bind, cast to ScrollView, so the top element of the
   * layout must be a ScrollView. It is exposed only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * BarcodeView comes from the journeyapps barcode library; this class only stores the reference
   * and never calls into it.
   */
  @NonNull
  public final BarcodeView barcodeScanner;

  /**
   * A second BarcodeView with its own id, looked up independently of barcodeScanner; both must be
   * present for bind to succeed.
   */
  @NonNull
  public final BarcodeView barcodeWireguardScanner;

  @NonNull
  public final EditText certificate;

  @NonNull
  public final CheckBox chkAutoreconnect;

  @NonNull
  public final CheckBox chkCert;

  @NonNull
  public final CheckBox chkDefaultGw;

  @NonNull
  public final CheckBox chkSSLv3;

  @NonNull
  public final CheckBox chkmOTP;

  @NonNull
  public final Spinner cipher;

  @NonNull
  public final EditText description;

  @NonNull
  public final Button getlist;

  @NonNull
  public final Spinner hmac;

  @NonNull
  public final Button importovpn;

  @NonNull
  public final LinearLayout importovpnbutton;

  @NonNull
  public final EditText listkey;

  @NonNull
  public final EditText mOTPPass;

  @NonNull
  public final EditText mac;

  @NonNull
  public final TableRow macarea;

  @NonNull
  public final EditText moreRoute;

  @NonNull
  public final TextView moreRouteLabel;

  /**
   * LinearLayout sections such as this one, sslvpnarea, vpnmatcherarea and wireguardarea are typed
   * as LinearLayout. If the layout puts one of these ids on a different view class, bind fails
   * with ClassCastException rather than the missing-view exception.
   */
  @NonNull
  public final LinearLayout openvpnarea;

  @NonNull
  public final EditText password;

  @NonNull
  public final TableRow passwordarea;

  @NonNull
  public final EditText port;

  @NonNull
  public final CheckBox portKnocking;

  /**
   * This TableLayout has its own id, separate from the portKnocking CheckBox, and each is looked
   * up on its own.
   */
  @NonNull
  public final TableLayout portKnockingArea;

  @NonNull
  public final EditText portKnockingKey;

  @NonNull
  public final EditText portKnockingPort;

  @NonNull
  public final TableRow portarea;

  /**
   * A TableLayout found by id under the root. It is distinct from rootView, which is the
   * ScrollView returned by getRoot.
   */
  @NonNull
  public final TableLayout profileView;

  @NonNull
  public final RadioButton radioAuto;

  /**
   * The group and its three RadioButton fields are bound separately by id from the root. Nothing
   * here checks that the buttons actually sit inside this group.
   */
  @NonNull
  public final RadioGroup radioDNSSettings;

  @NonNull
  public final RadioButton radioManual;

  @NonNull
  public final RadioButton radioManualOnly;

  @NonNull
  public final EditText remoteid;

  @NonNull
  public final TableRow remoteidarea;

  @NonNull
  public final Button remove;

  @NonNull
  public final ImageButton scanButton;

  @NonNull
  public final ImageButton scanWireguardButton;

  @NonNull
  public final EditText server;

  @NonNull
  public final TableRow serverarea;

  @NonNull
  public final EditText specifiedDNS;

  @NonNull
  public final TextView specifiedDNSLabel;

  @NonNull
  public final EditText specifiedIP;

  @NonNull
  public final TextView specifiedIPLabel;

  @NonNull
  public final LinearLayout sslvpnarea;

  @NonNull
  public final Spinner type;

  @NonNull
  public final EditText username;

  @NonNull
  public final TableRow usernamearea;

  @NonNull
  public final LinearLayout vpnmatcherarea;

  @NonNull
  public final LinearLayout wireguardarea;

  @NonNull
  public final EditText wireguardcfg;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each argument is non-null.
   * The references are stored exactly as given.
   */
  private ActivityProfileBinding(@NonNull ScrollView rootView,
      @NonNull BarcodeView barcodeScanner, @NonNull BarcodeView barcodeWireguardScanner,
      @NonNull EditText certificate, @NonNull CheckBox chkAutoreconnect, @NonNull CheckBox chkCert,
      @NonNull CheckBox chkDefaultGw, @NonNull CheckBox chkSSLv3, @NonNull CheckBox chkmOTP,
      @NonNull Spinner cipher, @NonNull EditText description, @NonNull Button getlist,
      @NonNull Spinner hmac, @NonNull Button importovpn, @NonNull LinearLayout importovpnbutton,
      @NonNull EditText listkey, @NonNull EditText mOTPPass, @NonNull EditText mac,
      @NonNull TableRow macarea, @NonNull EditText moreRoute, @NonNull TextView moreRouteLabel,
      @NonNull LinearLayout openvpnarea, @NonNull EditText password, @NonNull TableRow passwordarea,
      @NonNull EditText port, @NonNull CheckBox portKnocking, @NonNull TableLayout portKnockingArea,
      @NonNull EditText portKnockingKey, @NonNull EditText portKnockingPort,
      @NonNull TableRow portarea, @NonNull TableLayout profileView, @NonNull RadioButton radioAuto,
      @NonNull RadioGroup radioDNSSettings, @NonNull RadioButton radioManual,
      @NonNull RadioButton radioManualOnly, @NonNull EditText remoteid,
      @NonNull TableRow remoteidarea, @NonNull Button remove, @NonNull ImageButton scanButton,
      @NonNull ImageButton scanWireguardButton, @NonNull EditText server,
      @NonNull TableRow serverarea, @NonNull EditText specifiedDNS,
      @NonNull TextView specifiedDNSLabel, @NonNull EditText specifiedIP,
      @NonNull TextView specifiedIPLabel, @NonNull LinearLayout sslvpnarea, @NonNull Spinner type,
      @NonNull EditText username, @NonNull TableRow usernamearea,
      @NonNull LinearLayout vpnmatcherarea, @NonNull LinearLayout wireguardarea,
      @NonNull EditText wireguardcfg) {
    // Every field is final, so once assigned here a binding cannot be pointed at different views.
    this.rootView = rootView;
    this.barcodeScanner = barcodeScanner;
    this.barcodeWireguardScanner = barcodeWireguardScanner;
    this.certificate = certificate;
    this.chkAutoreconnect = chkAutoreconnect;
    this.chkCert = chkCert;
    this.chkDefaultGw = chkDefaultGw;
    this.chkSSLv3 = chkSSLv3;
    this.chkmOTP = chkmOTP;
    this.cipher = cipher;
    this.description = description;
    this.getlist = getlist;
    this.hmac = hmac;
    this.importovpn = importovpn;
    this.importovpnbutton = importovpnbutton;
    this.listkey = listkey;
    this.mOTPPass = mOTPPass;
    this.mac = mac;
    this.macarea = macarea;
    this.moreRoute = moreRoute;
    this.moreRouteLabel = moreRouteLabel;
    this.openvpnarea = openvpnarea;
    this.password = password;
    this.passwordarea = passwordarea;
    this.port = port;
    this.portKnocking = portKnocking;
    this.portKnockingArea = portKnockingArea;
    this.portKnockingKey = portKnockingKey;
    this.portKnockingPort = portKnockingPort;
    this.portarea = portarea;
    this.profileView = profileView;
    this.radioAuto = radioAuto;
    this.radioDNSSettings = radioDNSSettings;
    this.radioManual = radioManual;
    this.radioManualOnly = radioManualOnly;
    this.remoteid = remoteid;
    this.remoteidarea = remoteidarea;
    this.remove = remove;
    this.scanButton = scanButton;
    this.scanWireguardButton = scanWireguardButton;
    this.server = server;
    this.serverarea = serverarea;
    this.specifiedDNS = specifiedDNS;
    this.specifiedDNSLabel = specifiedDNSLabel;
    this.specifiedIP = specifiedIP;
    this.specifiedIPLabel = specifiedIPLabel;
    this.sslvpnarea = sslvpnarea;
    this.type = type;
    this.username = username;
    this.usernamearea = usernamearea;
    this.vpnmatcherarea = vpnmatcherarea;
    this.wireguardarea = wireguardarea;
    this.wireguardcfg = wireguardcfg;
  }

  /**
   * Narrowing the return type from View to ScrollView is allowed by Java's covariant returns, so
   * callers get the concrete root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passing a null parent with no attachment means the inflated root gets no layout parameters
   * from a parent and is left detached; the caller decides where to put getRoot().
   */
  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A parent may be null only when attachToParent is false, because addView is called on it when
   * the flag is true.
   */
  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false has two effects. A given parent still supplies layout
    // parameters for the root, and the returned view is the layout's own top view rather than the
    // parent, which is what bind must receive.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    // Attaching by hand after inflating keeps root pointing at the inflated tree, so bind searches
    // and casts the right view.
    if (attachToParent) {
      parent.addView(root);
    }
    // All id checks happen in bind, so an inflated layout that lacks a required id throws from
    // this call.
    return bind(root);
  }

  /**
   * Usable on a view inflated elsewhere, as long as it is a ScrollView and contains every listed
   * id. Lookups run in the order written below, and the result is either a fully populated binding
   * or a NullPointerException.
   */
  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block lets any failed lookup jump to the error path with a single break. Since
    // the block ends with a return, control only leaves it normally by a break.
    missingId: {
      // Storing the id in the shared variable before each lookup is what lets the code after the
      // block name the failing view. The local view variables go out of scope at the break.
      id = R.id.barcode_scanner;
      // findChildViewById is generic, so assigning its result to BarcodeView inserts a cast. A
      // view with this id but another class throws ClassCastException here rather than being
      // reported as missing.
      BarcodeView barcodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (barcodeScanner == null) {
        break missingId;
      }

      id = R.id.barcodeWireguardScanner;
      BarcodeView barcodeWireguardScanner = ViewBindings.findChildViewById(rootView, id);
      if (barcodeWireguardScanner == null) {
        break missingId;
      }

      // Example: if both barcode views are found but certificate is not, id still equals
      // R.id.certificate when the break runs, and the exception message ends with that id's
      // resource name.
      id = R.id.certificate;
      EditText certificate = ViewBindings.findChildViewById(rootView, id);
      if (certificate == null) {
        break missingId;
      }

      id = R.id.chkAutoreconnect;
      CheckBox chkAutoreconnect = ViewBindings.findChildViewById(rootView, id);
      if (chkAutoreconnect == null) {
        break missingId;
      }

      id = R.id.chkCert;
      CheckBox chkCert = ViewBindings.findChildViewById(rootView, id);
      if (chkCert == null) {
        break missingId;
      }

      id = R.id.chkDefaultGw;
      CheckBox chkDefaultGw = ViewBindings.findChildViewById(rootView, id);
      if (chkDefaultGw == null) {
        break missingId;
      }

      id = R.id.chkSSLv3;
      CheckBox chkSSLv3 = ViewBindings.findChildViewById(rootView, id);
      if (chkSSLv3 == null) {
        break missingId;
      }

      id = R.id.chkmOTP;
      CheckBox chkmOTP = ViewBindings.findChildViewById(rootView, id);
      if (chkmOTP == null) {
        break missingId;
      }

      id = R.id.cipher;
      Spinner cipher = ViewBindings.findChildViewById(rootView, id);
      if (cipher == null) {
        break missingId;
      }

      id = R.id.description;
      EditText description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.getlist;
      Button getlist = ViewBindings.findChildViewById(rootView, id);
      if (getlist == null) {
        break missingId;
      }

      id = R.id.hmac;
      Spinner hmac = ViewBindings.findChildViewById(rootView, id);
      if (hmac == null) {
        break missingId;
      }

      id = R.id.importovpn;
      Button importovpn = ViewBindings.findChildViewById(rootView, id);
      if (importovpn == null) {
        break missingId;
      }

      id = R.id.importovpnbutton;
      LinearLayout importovpnbutton = ViewBindings.findChildViewById(rootView, id);
      if (importovpnbutton == null) {
        break missingId;
      }

      id = R.id.listkey;
      EditText listkey = ViewBindings.findChildViewById(rootView, id);
      if (listkey == null) {
        break missingId;
      }

      id = R.id.mOTPPass;
      EditText mOTPPass = ViewBindings.findChildViewById(rootView, id);
      if (mOTPPass == null) {
        break missingId;
      }

      // When several ids are missing, only the first in this order is reported. With both mac and
      // port absent, the exception names mac, and port is never looked up.
      id = R.id.mac;
      EditText mac = ViewBindings.findChildViewById(rootView, id);
      if (mac == null) {
        break missingId;
      }

      id = R.id.macarea;
      TableRow macarea = ViewBindings.findChildViewById(rootView, id);
      if (macarea == null) {
        break missingId;
      }

      id = R.id.moreRoute;
      EditText moreRoute = ViewBindings.findChildViewById(rootView, id);
      if (moreRoute == null) {
        break missingId;
      }

      id = R.id.moreRouteLabel;
      TextView moreRouteLabel = ViewBindings.findChildViewById(rootView, id);
      if (moreRouteLabel == null) {
        break missingId;
      }

      id = R.id.openvpnarea;
      LinearLayout openvpnarea = ViewBindings.findChildViewById(rootView, id);
      if (openvpnarea == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.passwordarea;
      TableRow passwordarea = ViewBindings.findChildViewById(rootView, id);
      if (passwordarea == null) {
        break missingId;
      }

      id = R.id.port;
      EditText port = ViewBindings.findChildViewById(rootView, id);
      if (port == null) {
        break missingId;
      }

      id = R.id.portKnocking;
      CheckBox portKnocking = ViewBindings.findChildViewById(rootView, id);
      if (portKnocking == null) {
        break missingId;
      }

      // Looked up separately from portKnocking just above; the CheckBox and this TableLayout must
      // carry different ids.
      id = R.id.portKnockingArea;
      TableLayout portKnockingArea = ViewBindings.findChildViewById(rootView, id);
      if (portKnockingArea == null) {
        break missingId;
      }

      id = R.id.portKnockingKey;
      EditText portKnockingKey = ViewBindings.findChildViewById(rootView, id);
      if (portKnockingKey == null) {
        break missingId;
      }

      id = R.id.portKnockingPort;
      EditText portKnockingPort = ViewBindings.findChildViewById(rootView, id);
      if (portKnockingPort == null) {
        break missingId;
      }

      id = R.id.portarea;
      TableRow portarea = ViewBindings.findChildViewById(rootView, id);
      if (portarea == null) {
        break missingId;
      }

      id = R.id.profileView;
      TableLayout profileView = ViewBindings.findChildViewById(rootView, id);
      if (profileView == null) {
        break missingId;
      }

      id = R.id.radioAuto;
      RadioButton radioAuto = ViewBindings.findChildViewById(rootView, id);
      if (radioAuto == null) {
        break missingId;
      }

      // The group is found by id from the root, like its buttons, so moving a button out of the
      // group in the layout would not make bind fail.
      id = R.id.radioDNSSettings;
      RadioGroup radioDNSSettings = ViewBindings.findChildViewById(rootView, id);
      if (radioDNSSettings == null) {
        break missingId;
      }

      id = R.id.radioManual;
      RadioButton radioManual = ViewBindings.findChildViewById(rootView, id);
      if (radioManual == null) {
        break missingId;
      }

      id = R.id.radioManualOnly;
      RadioButton radioManualOnly = ViewBindings.findChildViewById(rootView, id);
      if (radioManualOnly == null) {
        break missingId;
      }

      id = R.id.remoteid;
      EditText remoteid = ViewBindings.findChildViewById(rootView, id);
      if (remoteid == null) {
        break missingId;
      }

      id = R.id.remoteidarea;
      TableRow remoteidarea = ViewBindings.findChildViewById(rootView, id);
      if (remoteidarea == null) {
        break missingId;
      }

      id = R.id.remove;
      Button remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.scanButton;
      ImageButton scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.scanWireguardButton;
      ImageButton scanWireguardButton = ViewBindings.findChildViewById(rootView, id);
      if (scanWireguardButton == null) {
        break missingId;
      }

      id = R.id.server;
      EditText server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.serverarea;
      TableRow serverarea = ViewBindings.findChildViewById(rootView, id);
      if (serverarea == null) {
        break missingId;
      }

      id = R.id.specifiedDNS;
      EditText specifiedDNS = ViewBindings.findChildViewById(rootView, id);
      if (specifiedDNS == null) {
        break missingId;
      }

      id = R.id.specifiedDNSLabel;
      TextView specifiedDNSLabel = ViewBindings.findChildViewById(rootView, id);
      if (specifiedDNSLabel == null) {
        break missingId;
      }

      id = R.id.specifiedIP;
      EditText specifiedIP = ViewBindings.findChildViewById(rootView, id);
      if (specifiedIP == null) {
        break missingId;
      }

      id = R.id.specifiedIPLabel;
      TextView specifiedIPLabel = ViewBindings.findChildViewById(rootView, id);
      if (specifiedIPLabel == null) {
        break missingId;
      }

      id = R.id.sslvpnarea;
      LinearLayout sslvpnarea = ViewBindings.findChildViewById(rootView, id);
      if (sslvpnarea == null) {
        break missingId;
      }

      id = R.id.type;
      Spinner type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      id = R.id.usernamearea;
      TableRow usernamearea = ViewBindings.findChildViewById(rootView, id);
      if (usernamearea == null) {
        break missingId;
      }

      id = R.id.vpnmatcherarea;
      LinearLayout vpnmatcherarea = ViewBindings.findChildViewById(rootView, id);
      if (vpnmatcherarea == null) {
        break missingId;
      }

      id = R.id.wireguardarea;
      LinearLayout wireguardarea = ViewBindings.findChildViewById(rootView, id);
      if (wireguardarea == null) {
        break missingId;
      }

      // Last lookup; getting past it means every required view exists under rootView.
      id = R.id.wireguardcfg;
      EditText wireguardcfg = ViewBindings.findChildViewById(rootView, id);
      if (wireguardcfg == null) {
        break missingId;
      }

      // rootView is cast to ScrollView only here, after every lookup, so a root of another class
      // fails with ClassCastException only once all ids are found. Arguments must follow the
      // constructor's parameter order. Many share a type such as EditText or TableRow, so two
      // swapped arguments would still compile but bind the wrong views.
      return new ActivityProfileBinding((ScrollView) rootView, barcodeScanner,
          barcodeWireguardScanner, certificate, chkAutoreconnect, chkCert, chkDefaultGw, chkSSLv3,
          chkmOTP, cipher, description, getlist, hmac, importovpn, importovpnbutton, listkey,
          mOTPPass, mac, macarea, moreRoute, moreRouteLabel, openvpnarea, password, passwordarea,
          port, portKnocking, portKnockingArea, portKnockingKey, portKnockingPort, portarea,
          profileView, radioAuto, radioDNSSettings, radioManual, radioManualOnly, remoteid,
          remoteidarea, remove, scanButton, scanWireguardButton, server, serverarea, specifiedDNS,
          specifiedDNSLabel, specifiedIP, specifiedIPLabel, sslvpnarea, type, username, usernamearea,
          vpnmatcherarea, wireguardarea, wireguardcfg);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry form, so the message names the view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The fixed prefix is joined to the resource name. The unchecked NullPointerException is not
    // caught here and goes straight to whoever called bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
