/*
 * Edits one VPN profile. onCreate fills the form widgets from the launching Intent's extras and an
 * optional JSON string of type-specific settings, and the type spinner's listener shows or hides
 * field groups for the chosen VPN type. Three sources feed back into the same fields: config files
 * picked through the system chooser, a list pick returned by RouterActivity, and QR codes read by
 * two BarcodeView scanners. Saving validates the form, packs the fields into a result Intent with
 * a freshly built JSON config, updates the shared autoreconnect setting in the profile database,
 * and finishes; deleting returns a DELETE action instead. The static isfromimport and jsonconfig
 * fields hold import state and the last config outside any single call.
 */
package com.altabex.smartvpn;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.altabex.smartvpn.database.ProfileDBAdapter;
import com.altabex.smartvpn.service.VpnMatcherClient;
import com.altabex.smartvpn.utils.Constants;
import com.altabex.smartvpn.utils.NetworkUtilities;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds the profile form; the result Intent built on save or delete uses the same extra keys that
 * onCreate reads, so the caller can round-trip a profile through this screen.
 */
public class ProfileActivity extends AppCompatActivity {
	
	private EditText descriptionEdit;
	private EditText serverEdit;
	private EditText portEdit;
	private EditText userEdit;
	private EditText passEdit;
	private EditText routeEdit;
	private EditText ip1Edit;
	private EditText dns1Edit;
	private EditText listkeyEdit;
	private EditText macEdit;
	private EditText remoteidEdit;
	private EditText certificateEdit;
	private EditText mOTPPassEdit;
	private EditText portKnockingPort;
	private EditText portKnockingKey;
	private Spinner typeSpinner;
	private Spinner cipherSpinner;
	private Spinner hmacSpinner;
	private CheckBox autoReConnCheck;
	private CheckBox certCheck;
	private CheckBox sslv3Check;
	private CheckBox defaultgwCheck;
	private CheckBox mOTPCheck;
	private RadioButton autoRadio;
	private RadioButton manualRadio;
	private RadioButton manualDNSRadio;
	private TextView routeLabel;
	private TextView ip1Label;
	private TextView dns1Label;
	/**
	 * Copied from the Action extra and echoed back on save; "ADD" hides the remove button and any
	 * other value shows it, and onCreate calls equals on it, so the extra must be present.
	 */
	private String action;
	/**
	 * Database row id from the _id extra, -1 when absent, passed back unchanged on save and
	 * delete.
	 */
	private long rowId;
	/**
	 * List position from the Index extra; it is also compared, as a string, with the stored
	 * autoreconnect config to tell whether this profile is the one marked for automatic
	 * reconnection.
	 */
	private int index;
	private Button getListButton;
	private LinearLayout importbuttonLayout;
	private LinearLayout sslvpnareaLayout;
	private LinearLayout vpnmatcherareaLayout;
	private LinearLayout openvpnareaLayout;
	/**
	 * Holds one of the Constants DNS_TYPE values; set by the radio group and read by
	 * UpdateDNSControls, validateData and the saved result.
	 */
	private int dnsType;
	private AlertDialog alertDialog;
	/**
	 * True when the launching Intent carries an import bundle; then the type comes from that
	 * bundle, the importdata Intent is parsed, and save also writes the row through MainActivity
	 * directly.
	 */
	public static boolean isfromimport;
	/**
	 * Parsed from the jsonconfig extra in onCreate and rebuilt from the form on save; being
	 * static, its latest value is shared by every instance.
	 */
	public static JSONObject jsonconfig;

	private BarcodeView barcodeView;
	private BarcodeView barcodeWireguardView;
	/**
	 * Value 1 selects the port-knocking secret scanner and 2 the WireGuard config scanner,
	 * matching the cases in startScanner.
	 */
	private int cameraRequestID = 1; // the scanner that asked for the camera permission

	private CheckBox portKnockingCheck;
	private LinearLayout portknockingLayout;

	/**
	 * Attached to the username, password and list-key fields, so s may come from any of them. The
	 * get-list button is enabled only for a list key of exactly 16 characters. Emptying any
	 * watched field disables auto-reconnect; a non-empty edit re-enables it only when both
	 * username and password are filled, so e.g. user "a" with an empty password leaves the
	 * checkbox state as it was.
	 */
	private final TextWatcher userpassWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			getListButton.setEnabled(listkeyEdit.length() == 16);
			if (s.length() == 0) {
				autoReConnCheck.setEnabled(false);
			} else {
				EditText[] edit = {userEdit, passEdit};
				if (userEdit.length() > 0 && passEdit.length() > 0) {
					autoReConnCheck.setEnabled(CheckBoxControls(edit));
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};

	/**
	 * Manual shows both specified-IP and DNS fields, manual-only shows just the DNS field, and any
	 * other value hides both, so the visible fields match what validateData checks for each
	 * dnsType.
	 */
	private void UpdateDNSControls() {
		if(dnsType == Constants.DNS_TYPE_MANUAL) {
			ip1Label.setVisibility(View.VISIBLE);
			ip1Edit.setVisibility(View.VISIBLE);
			dns1Label.setVisibility(View.VISIBLE);
			dns1Edit.setVisibility(View.VISIBLE);
		} else if(dnsType == Constants.DNS_TYPE_MANUAL_ONLY) {
			ip1Label.setVisibility(View.GONE);
			ip1Edit.setVisibility(View.GONE);
			dns1Label.setVisibility(View.VISIBLE);
			dns1Edit.setVisibility(View.VISIBLE);
		} else {
			ip1Label.setVisibility(View.GONE);
			ip1Edit.setVisibility(View.GONE);
			dns1Label.setVisibility(View.GONE);
			dns1Edit.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The route field is usable only while the default gateway is not used; the defaultgw listener
	 * passes the inverse of its checked state.
	 */
	private void UpdateRouteControls(boolean enable) {
		routeEdit.setEnabled(enable);
		routeLabel.setEnabled(enable);
	}
	
	/**
	 * Returns true only when every field is non-empty, stopping at the first empty one; an empty
	 * array returns false because result starts false and the loop never runs.
	 */
	private boolean CheckBoxControls(EditText[] edit){
		boolean result = false;
		for (EditText editText : edit) {
			if (editText.length() == 0) {
				return result;
			} else {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Looks for a launch Intent for the package named in Constants.OPENVPNAPPNAME. When none
	 * exists it warns, resets the type spinner to SSLTUNNEL, opens a store page for installing it,
	 * and returns false so the caller skips that type's setup.
	 */
	private boolean checkOpenVPNAppExists() {
		String packageName = Constants.OPENVPNAPPNAME;
		Intent supplyIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		if (supplyIntent == null) {
			Toast toast = Toast.makeText(ProfileActivity.this, getString(R.string.warn_openvpninstall), Toast.LENGTH_LONG);
			toast.show();
			typeSpinner.setSelection(Constants.VPN_TYPE.SSLTUNNEL.ordinal());
			try {
				// A system locale whose first country is CN gets a web catalogue link; others get
				// a market: URI, which throws ActivityNotFoundException when no store app handles
				// it.
				if("CN".equals(Resources.getSystem().getConfiguration().getLocales().get(0).getCountry()))
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://f-droid.org/packages/de.blinkt.openvpn")));
				else
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.blinkt.openvpn")));
			}
			catch (ActivityNotFoundException anfe) {
				// Fallback for devices where nothing handles market: links; a failure here is only
				// logged.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=de.blinkt.openvpn")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Without camera permission it requests it with code 100 and stores camID, so
	 * onRequestPermissionsResult can start the same scanner once the user grants access; with
	 * permission the scanner starts at once.
	 */
	protected void qrcodeScannerButtonClick(int camID) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					100);
			cameraRequestID = camID;
		} else {
			startScanner(camID);
		}
	}
	
    /**
     * Binds every view, wires listeners, then fills the form from the Intent. The DNS and
     * default-gateway listeners are attached before their initial states are set, so setting those
     * states also updates the dependent fields; direct refresh calls follow for cases where no
     * change event fires.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TableLayout table = findViewById(R.id.profileView);
		// On Android 15 and later the table gets 350 extra pixels of top padding.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			table.setPadding(table.getPaddingLeft(), table.getPaddingTop() + 350, table.getPaddingRight(), table.getPaddingBottom());
		}
		Button removeButton = findViewById(R.id.remove);
		RadioGroup dnsSettingsGroup = findViewById(R.id.radioDNSSettings);
		importbuttonLayout = findViewById(R.id.importovpnbutton);
		sslvpnareaLayout = findViewById(R.id.sslvpnarea);
		vpnmatcherareaLayout = findViewById(R.id.vpnmatcherarea);
		openvpnareaLayout = findViewById(R.id.openvpnarea);
		
		routeLabel = findViewById(R.id.moreRouteLabel);
		ip1Label = findViewById(R.id.specifiedIPLabel);
		dns1Label = findViewById(R.id.specifiedDNSLabel);
		typeSpinner = findViewById(R.id.type);
		cipherSpinner = findViewById(R.id.cipher);
		hmacSpinner = findViewById(R.id.hmac);
		descriptionEdit = findViewById(R.id.description);
		serverEdit = findViewById(R.id.server);
		portEdit = findViewById(R.id.port);
		userEdit = findViewById(R.id.username);
		passEdit = findViewById(R.id.password);
		listkeyEdit = findViewById(R.id.listkey);
		remoteidEdit = findViewById(R.id.remoteid);
		certificateEdit = findViewById(R.id.certificate);
		routeEdit = findViewById(R.id.moreRoute);
		ip1Edit = findViewById(R.id.specifiedIP);
		dns1Edit = findViewById(R.id.specifiedDNS);
		mOTPPassEdit = findViewById(R.id.mOTPPass);
		getListButton = findViewById(R.id.getlist);
		Button importovpnButton = findViewById(R.id.importovpn);
		autoReConnCheck = findViewById(R.id.chkAutoreconnect);
		certCheck = findViewById(R.id.chkCert);
		sslv3Check = findViewById(R.id.chkSSLv3);
		mOTPCheck = findViewById(R.id.chkmOTP);
		defaultgwCheck = findViewById(R.id.chkDefaultGw);
		autoRadio = findViewById(R.id.radioAuto);
		manualRadio = findViewById(R.id.radioManual);
		manualDNSRadio = findViewById(R.id.radioManualOnly);
		macEdit = findViewById(R.id.mac);
		portKnockingCheck = findViewById(R.id.portKnocking);
		portknockingLayout = findViewById(R.id.portKnockingArea);
		portKnockingPort = findViewById(R.id.portKnockingPort);
		portKnockingKey = findViewById(R.id.portKnockingKey);
		ImageButton scanButton = findViewById(R.id.scanButton);
		ImageButton scanWireguardButton = findViewById(R.id.scanWireguardButton);
		barcodeView = findViewById(R.id.barcode_scanner);
		barcodeWireguardView = findViewById(R.id.barcodeWireguardScanner);

		removeButton.setOnClickListener(view -> initAlertDialog());
		// Type-specific groups start hidden; the spinner listener reveals the ones the selected
		// type needs.
		importbuttonLayout.setVisibility(View.GONE);
		vpnmatcherareaLayout.setVisibility(View.GONE);
		openvpnareaLayout.setVisibility(View.GONE);

		portknockingLayout.setVisibility(View.GONE);
		// The port-knocking port and key fields are shown only while this checkbox is ticked.
		portKnockingCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				portknockingLayout.setVisibility(View.VISIBLE);
			} else {
				portknockingLayout.setVisibility(View.GONE);
			}
		});

		// Defaults of -1 mark a missing index or row id, as for a new profile.
		index = getIntent().getIntExtra("Index", -1);
		rowId = getIntent().getLongExtra("_id", -1);
		action = getIntent().getStringExtra("Action");
		descriptionEdit.setText(getIntent().getStringExtra("description"));
		isfromimport = (getIntent().getBundleExtra("import") != null);
		serverEdit.setText(getIntent().getStringExtra("server"));
		// A missing port extra shows Constants.SSL_PORT.
		portEdit.setText(String.valueOf(getIntent().getIntExtra("port", Constants.SSL_PORT)));
		userEdit.setText(getIntent().getStringExtra("username"));
		userEdit.addTextChangedListener(userpassWatcher);
		// The password is filled only when the remember extra is 1.
		if (getIntent().getIntExtra("remember", 0) == 1) {
			passEdit.setText(getIntent().getStringExtra("password"));
		}
		passEdit.addTextChangedListener(userpassWatcher);
		dnsType = getIntent().getIntExtra("dnstype", Constants.DNS_TYPE_AUTO);
		int intentType;
		// The type is a VPN_TYPE ordinal, used both as the spinner position and as an index into
		// VPN_TYPE.values(), so the spinner's entries must follow the enum order. Imports read it
		// from the bundle's type entry; otherwise the type extra defaults to SSLTUNNEL.
		if (isfromimport) {
			Bundle extra = getIntent().getBundleExtra("import");
			assert extra != null;
			intentType = extra.getInt("type");
		} else {
			intentType = getIntent().getIntExtra("type", Constants.VPN_TYPE.SSLTUNNEL.ordinal());
		}
		typeSpinner.setSelection(intentType);
		// Swaps the visible field groups for the chosen type and rewrites server and port only
		// when they still hold another type's default, so values the user typed survive a type
		// change. E.g. going from SSLTUNNEL to OPENVPN_TCP with the port still at SSL_PORT sets
		// OPENVPN_PORT, while a custom port stays.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String serverText = serverEdit.getText().toString();
				String portText = portEdit.getText().toString();
				String sslPortText = Integer.toString(Constants.SSL_PORT);
				String openVpnPortText = Integer.toString(Constants.OPENVPN_PORT);
				String matcherPortText = Integer.toString(Constants.VPN_MATCHER_PORT);
				// The WireGuard area is hidden first and shown again only by the WIREGUARD case.
				findViewById(R.id.wireguardarea).setVisibility(View.GONE);
				switch(Constants.VPN_TYPE.values()[position]) {
					case VPNMATCHER:
					case OPENVPN_UDP:
					case OPENVPN_TCP:
						// When the external app is missing, checkOpenVPNAppExists moves the
						// spinner to SSLTUNNEL and this block is skipped; the port-knocking
						// checkbox is still shown.
						if (checkOpenVPNAppExists()) {
							sslvpnareaLayout.setVisibility(View.GONE);
							importovpnButton.setText(R.string.importovpn);
							importbuttonLayout.setVisibility(View.VISIBLE);
							openvpnareaLayout.setVisibility(View.VISIBLE);
							switch(Constants.VPN_TYPE.values()[position]) {
								case VPNMATCHER:
									vpnmatcherareaLayout.setVisibility(View.VISIBLE);
									// VPNMATCHER always uses the fixed relay host and
									// Constants.VPN_MATCHER_PORT.
									if (!serverText.equals("relay.example")) serverEdit.setText("relay.example");
									if (!portText.equals(matcherPortText)) portEdit.setText(matcherPortText);
									break;
								case OPENVPN_UDP:
								case OPENVPN_TCP:
									vpnmatcherareaLayout.setVisibility(View.GONE);
									// Clears the relay host and replaces a matcher or SSL default
									// port with OPENVPN_PORT.
									if (serverText.equals("relay.example")) serverEdit.setText("");
									if (portText.equals(matcherPortText) || portText.equals(sslPortText)) portEdit.setText(openVpnPortText);
									break;
								default:
									break;
							}
						}
						portKnockingCheck.setVisibility(View.VISIBLE);
						break;
					// EASYVPN_OVPN falls through to the EASYVPN setup only when the external app
					// exists; otherwise it stops here after the spinner has been reset.
					case EASYVPN_OVPN:
						if (!checkOpenVPNAppExists())
							break;
					case EASYVPN:
						importovpnButton.setText(R.string.importovpn);
						importbuttonLayout.setVisibility(View.GONE);
						openvpnareaLayout.setVisibility(View.GONE);
						vpnmatcherareaLayout.setVisibility(View.GONE);
						sslvpnareaLayout.setVisibility(View.GONE);
						findViewById(R.id.serverarea).setVisibility(View.VISIBLE);
						// Both EASYVPN types show server and credentials but hide the port field.
						findViewById(R.id.portarea).setVisibility(View.GONE);
						findViewById(R.id.usernamearea).setVisibility(View.VISIBLE);
						findViewById(R.id.passwordarea).setVisibility(View.VISIBLE);
						portKnockingCheck.setVisibility(View.VISIBLE);
						break;
					case SSLTUNNEL:
						importbuttonLayout.setVisibility(View.GONE);
						vpnmatcherareaLayout.setVisibility(View.GONE);
						openvpnareaLayout.setVisibility(View.GONE);

						sslvpnareaLayout.setVisibility(View.VISIBLE);
						findViewById(R.id.serverarea).setVisibility(View.VISIBLE);
						findViewById(R.id.portarea).setVisibility(View.VISIBLE);
						findViewById(R.id.usernamearea).setVisibility(View.VISIBLE);
						findViewById(R.id.passwordarea).setVisibility(View.VISIBLE);
						// Clears the relay host and restores SSL_PORT when the port still holds
						// the matcher or OpenVPN default.
						if (serverText.equals("relay.example")) serverEdit.setText("");
						if (portText.equals(matcherPortText) || portText.equals(openVpnPortText))
							portEdit.setText(sslPortText);
						portKnockingCheck.setVisibility(View.VISIBLE);
						break;
					// WireGuard relies only on its config text; the import button is relabelled
					// for config files, and server, port, credentials and auto-reconnect are
					// hidden.
					case WIREGUARD:
						importovpnButton.setText(R.string.importconf);
						importbuttonLayout.setVisibility(View.VISIBLE);
						vpnmatcherareaLayout.setVisibility(View.GONE);
						openvpnareaLayout.setVisibility(View.GONE);
						sslvpnareaLayout.setVisibility(View.GONE);
						autoReConnCheck.setVisibility(View.GONE);
						findViewById(R.id.serverarea).setVisibility(View.GONE);
						findViewById(R.id.portarea).setVisibility(View.GONE);
						findViewById(R.id.usernamearea).setVisibility(View.GONE);
						findViewById(R.id.passwordarea).setVisibility(View.GONE);
						findViewById(R.id.wireguardarea).setVisibility(View.VISIBLE);
						portKnockingCheck.setVisibility(View.VISIBLE);
						break;
					// Port knocking on its own: the checkbox is ticked, which shows its port and
					// key fields, and then hidden so it cannot be unticked; the server area stays
					// as it was.
					case PORT_KNOCKING:
						importbuttonLayout.setVisibility(View.GONE);
						vpnmatcherareaLayout.setVisibility(View.GONE);
						openvpnareaLayout.setVisibility(View.GONE);
						sslvpnareaLayout.setVisibility(View.GONE);
						findViewById(R.id.portarea).setVisibility(View.GONE);
						findViewById(R.id.usernamearea).setVisibility(View.GONE);
						findViewById(R.id.passwordarea).setVisibility(View.GONE);
						portKnockingCheck.setChecked(true);
						portKnockingCheck.setVisibility(View.GONE);
						autoReConnCheck.setVisibility(View.GONE);
						defaultgwCheck.setVisibility(View.GONE);
						break;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		listkeyEdit.addTextChangedListener(userpassWatcher);
		// Enabled regardless of the initial key length; the watcher applies the 16-character rule
		// from the first edit of a watched field.
		getListButton.setEnabled(true);
		// RouterActivity receives server, list key and MAC; its result under request code 1 fills
		// the remote id in onActivityResult.
		getListButton.setOnClickListener(v -> {
			Intent intent = new Intent(this, RouterActivity.class);
			intent.putExtra("server", serverEdit.getText().toString());
			intent.putExtra("listkey", listkeyEdit.getText().toString());
			intent.putExtra("mac", macEdit.getText().toString());
			startActivityForResult(intent, 1);
		});
		// Request code 3, used for WIREGUARD, copies the chosen file verbatim into the config
		// field, while code 2 parses it as an .ovpn file; onActivityResult handles both.
		importovpnButton.setOnClickListener(v -> {
			Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
			fileIntent.setType("application/octet-stream");
			final int request = (Constants.VPN_TYPE.values()[typeSpinner.getSelectedItemPosition()] == Constants.VPN_TYPE.WIREGUARD) ? 3 : 2;
			startActivityForResult(Intent.createChooser(fileIntent, "Select a .ovpn file"), request);
		});
		// Only the OpenVPN-family types and WireGuard read their own fields from this JSON, while
		// the port-knocking settings are read for every type. A parse error is logged and leaves
		// the later fields unset.
		String sconfig = getIntent().getStringExtra("jsonconfig");
		if (sconfig != null && !sconfig.isEmpty()) {
			try {
				jsonconfig = new JSONObject(sconfig);
				switch (Constants.VPN_TYPE.values()[intentType]) {
					case VPNMATCHER:
					case OPENVPN_UDP:
					case OPENVPN_TCP:
					case EASYVPN_OVPN:
						listkeyEdit.setText(jsonconfig.optString("listkey"));
						remoteidEdit.setText(jsonconfig.optString("remoteid"));
						certificateEdit.setText(jsonconfig.optString("certificate"));
						// cipher and hmac are stored as spinner positions; optInt returns 0 when
						// the key is missing, which selects the first entry.
						cipherSpinner.setSelection(jsonconfig.optInt("cipher"));
						hmacSpinner.setSelection(jsonconfig.optInt("hmac"));
						macEdit.setText(jsonconfig.optString("mac"));
						break;
					case WIREGUARD:
						EditText cfgText = findViewById(R.id.wireguardcfg);
						cfgText.setText(jsonconfig.optString("wireguardcfg"));
						break;
				}
				portKnockingCheck.setChecked(jsonconfig.optBoolean("portknock"));
				// Save stores this port as text; optInt converts a numeric string, e.g. "7000"
				// gives 7000. A missing key gives 0, which fails the range check and leaves the
				// field empty; the upper bound also excludes 65535.
				int port = jsonconfig.optInt("portknockport");
				if (port > 0 && port < 65535)
					portKnockingPort.setText(port + "");
				portKnockingKey.setText(jsonconfig.optString("portknockkey"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		certCheck.setChecked(getIntent().getIntExtra("certauth", 0) == 1);
		sslv3Check.setChecked(getIntent().getIntExtra("sslv3", 0) == 1);
		routeEdit.setText(getIntent().getStringExtra("route"));
		ip1Edit.setText(getIntent().getStringExtra("ip1"));
		dns1Edit.setText(getIntent().getStringExtra("dns1"));
		// Recomputes dnsType from whichever radio is checked and refreshes the DNS fields.
		dnsSettingsGroup.setOnCheckedChangeListener((group, checkedId) -> {
			if(autoRadio.isChecked())
				dnsType = Constants.DNS_TYPE_AUTO;

			if(manualRadio.isChecked())
				dnsType = Constants.DNS_TYPE_MANUAL;

			if(manualDNSRadio.isChecked())
				dnsType = Constants.DNS_TYPE_MANUAL_ONLY;

			UpdateDNSControls();
		});
		
		// Checking a radio fires the listener above; the direct UpdateDNSControls call afterwards
		// makes the fields match dnsType even if no change event fired.
		switch(dnsType) {
			case Constants.DNS_TYPE_MANUAL:
				manualRadio.setChecked(true);
				break;
			case Constants.DNS_TYPE_MANUAL_ONLY:
				manualDNSRadio.setChecked(true);
				break;
			default:
				autoRadio.setChecked(true);
				break;
		}
		
		UpdateDNSControls();
		
		// The mOTP secret field is editable only while mOTP is ticked.
		mOTPCheck.setChecked(getIntent().getIntExtra("motp", 0) == 1);
		mOTPPassEdit.setEnabled(mOTPCheck.isChecked());
		mOTPPassEdit.setText(getIntent().getStringExtra("motpsecret"));
		mOTPCheck.setOnCheckedChangeListener((buttonView, isChecked) -> mOTPPassEdit.setEnabled(isChecked));
		// With stored credentials, auto-reconnect is offered and ticked when the stored
		// autoreconnect config equals this profile's index. The shared MainActivity.pdb adapter is
		// created and opened on demand before getConfig reads it.
		if (userEdit.length() > 0 && passEdit.length() > 0) {
			autoReConnCheck.setEnabled(true);
			if (MainActivity.pdb == null)
				MainActivity.pdb = new ProfileDBAdapter(MainActivity.getInstance());
			if (!MainActivity.pdb.isOpen())
				MainActivity.pdb.open();
			autoReConnCheck.setChecked(ProfileDBAdapter.getConfig("autoreconnect").equals(String.valueOf(index)));
		} else {
			autoReConnCheck.setEnabled(false);
		}
		// The listener is attached before setChecked so the route field follows the checkbox; the
		// direct UpdateRouteControls call applies the state even when setChecked changes nothing.
		defaultgwCheck.setOnCheckedChangeListener((buttonView, isChecked) -> UpdateRouteControls(!isChecked));
		defaultgwCheck.setChecked(getIntent().getIntExtra("defaultgw", 0) == 1);
		UpdateRouteControls(getIntent().getIntExtra("defaultgw", 0) == 0);
		if (!action.equals("ADD"))
			removeButton.setVisibility(View.VISIBLE);
		else
			removeButton.setVisibility(View.INVISIBLE);

		// requireNonNull throws if the Intent has no extras at all; the importdata Intent's data
		// URI names the file parsed for an imported profile.
		Intent importSource = (Intent) Objects.requireNonNull(getIntent().getExtras()).get("importdata");
		if (isfromimport && importSource != null) {
			parserOvpnFile(importSource);
		}

		// Both scan buttons appear only on devices reporting any camera.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
			scanButton.setVisibility(View.VISIBLE);
		else
			scanButton.setVisibility(View.GONE);

		scanButton.setOnClickListener(v -> qrcodeScannerButtonClick(1));

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
			scanWireguardButton.setVisibility(View.VISIBLE);
		else
			scanWireguardButton.setVisibility(View.GONE);

		scanWireguardButton.setOnClickListener(v -> qrcodeScannerButtonClick(2));
	}

	/**
	 * Each call toggles the chosen scanner view: showing it resumes the camera, hiding it pauses
	 * and sets the requested camera id to -1. A continuous decode callback is installed on every
	 * call; on a result the view is hidden and paused. Scanner 1 reads the text as a URI and
	 * stores its secret query parameter as the port-knocking key, e.g. a code ending in
	 * ?secret=ABC gives ABC; scanner 2 copies the whole text into the WireGuard config field.
	 */
	private void startScanner(int camID) {
		switch (camID) {
			case 1:
				barcodeView.setVisibility(barcodeView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
				if (barcodeView.getVisibility() == View.VISIBLE) {
					barcodeView.resume();
				} else {
					barcodeView.pause();
					barcodeView.getCameraSettings().setRequestedCameraId(-1);
				}
				barcodeView.decodeContinuous(new BarcodeCallback() {
					@Override
					public void barcodeResult(BarcodeResult result) {
						barcodeView.setVisibility(View.GONE);
						// Exceptions from parsing the scanned text are swallowed, so an unreadable
						// code only closes the scanner.
						if (result != null) {
							try {
								barcodeView.pause();
								barcodeView.getCameraSettings().setRequestedCameraId(-1);
								Uri codeUri = Uri.parse(result.getText());
								portKnockingKey.setText(codeUri.getQueryParameter("secret"));
							} catch (Exception e) {
							}
						}
					}

					@Override
					public void possibleResultPoints(List<ResultPoint> resultPoints) {
					}
				});
				break;
			case 2:
				barcodeWireguardView.setVisibility(barcodeWireguardView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
				barcodeWireguardView.resume();
				if (barcodeWireguardView.getVisibility() == View.VISIBLE) {
					barcodeWireguardView.resume();
				} else {
					barcodeWireguardView.pause();
					barcodeWireguardView.getCameraSettings().setRequestedCameraId(-1);
				}
				barcodeWireguardView.decodeContinuous(new BarcodeCallback() {
					@Override
					public void barcodeResult(BarcodeResult result) {
						barcodeWireguardView.setVisibility(View.GONE);
						if (result != null) {
							try {
								barcodeWireguardView.pause();
								barcodeWireguardView.getCameraSettings().setRequestedCameraId(-1);
								// The scanned text replaces the config outright, whereas a file
								// import clears the field and appends it line by line.
								EditText cfgText = findViewById(R.id.wireguardcfg);
								cfgText.setText(result.getText());
							} catch (Exception e) {
							}
						}
					}

					@Override
					public void possibleResultPoints(List<ResultPoint> resultPoints) {}
				});
				break;
		}
	}

	/**
	 * Only code 100, the camera request from qrcodeScannerButtonClick, is handled; a denial leaves
	 * both scanners closed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 100) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// After the permission is granted, the scanner whose button asked for it is started.
				startScanner(cameraRequestID);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		CreateMenu(menu);
		return true;
	}
	
	/**
	 * Adds the Save item with id 0, which onOptionsItemSelected matches; it stays in the action
	 * bar with its text when there is room.
	 */
	private void CreateMenu(Menu menu) {       
		MenuItem saveItem = menu.add(0, 0, 0, this.getString(R.string.save));
		{
			saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
	
	/**
	 * Id 0 saves, id 1 deletes and the home arrow goes back. Save returns false and keeps the
	 * screen open when validateData rejects the form.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {
			case 0:
				if (validateData()) {
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("Action", action);
					intent.putExtra("Index", index);
					intent.putExtra("_id", rowId);
					intent.putExtra("description", descriptionEdit.getText().toString());
					intent.putExtra("type", typeSpinner.getSelectedItemPosition());
					intent.putExtra("server", serverEdit.getText().toString());
					// validateData has filled an empty port with SSL_PORT for every type except
					// WIREGUARD.
					intent.putExtra("port", Integer.parseInt(portEdit.getText().toString()));
					intent.putExtra("username", userEdit.getText().toString());
					intent.putExtra("password", passEdit.getText().toString());
					intent.putExtra("autoreconnect", autoReConnCheck.isChecked() ? 1 : 0);
					intent.putExtra("certauth", certCheck.isChecked() ? 1 : 0);
					intent.putExtra("defaultgw", defaultgwCheck.isChecked() ? 1 : 0);
					intent.putExtra("sslv3", sslv3Check.isChecked() ? 1 : 0);
					intent.putExtra("route", routeEdit.getText().toString());
					intent.putExtra("dnstype", dnsType);
					intent.putExtra("ip1", ip1Edit.getText().toString());
					intent.putExtra("dns1", dns1Edit.getText().toString());
					intent.putExtra("motp", mOTPCheck.isChecked() ? 1 : 0);
					intent.putExtra("motpsecret", mOTPPassEdit.getText().toString());
					// All type-specific fields are written regardless of the selected type;
					// portknockport is stored as text, and the key and WireGuard config are
					// trimmed.
					jsonconfig = new JSONObject();
					try {
						jsonconfig.putOpt("listkey", listkeyEdit.getText().toString());
						jsonconfig.putOpt("remoteid", remoteidEdit.getText().toString());
						jsonconfig.putOpt("certificate", certificateEdit.getText().toString());
						jsonconfig.putOpt("cipher", cipherSpinner.getSelectedItemPosition());
						jsonconfig.putOpt("hmac", hmacSpinner.getSelectedItemPosition());
						jsonconfig.putOpt("mac", macEdit.getText().toString());
						jsonconfig.putOpt("portknock", portKnockingCheck.isChecked());
						jsonconfig.putOpt("portknockport", portKnockingPort.getText().toString());
						jsonconfig.putOpt("portknockkey", portKnockingKey.getText().toString().trim());
						jsonconfig.putOpt("wireguardcfg", ((EditText) findViewById(R.id.wireguardcfg)).getText().toString().trim());
					  } catch (Exception e) {
						e.printStackTrace();
					  }
					intent.putExtra("jsonconfig", jsonconfig.toString());
					setResult(RESULT_OK, intent);
					
					// Auto-reconnect is one global setting holding a single profile index. Ticking
					// stores this index; unticking writes -1 only when the setting points at this
					// profile, so e.g. a stored 3 is left alone when profile 5 is saved unticked.
					if (MainActivity.pdb == null)
						MainActivity.pdb = new ProfileDBAdapter(MainActivity.getInstance());
					if (!MainActivity.pdb.isOpen())
						MainActivity.pdb.open();
					
					if (autoReConnCheck.isChecked() || ProfileDBAdapter.getConfig("autoreconnect").equals(String.valueOf(index))) {
						String targetid = autoReConnCheck.isChecked() ? String.valueOf(index) : "-1";
						ProfileDBAdapter.updateConfig("autoreconnect", targetid);
					}
					// For imports the row is written and the list reloaded through MainActivity's
					// instance, then a new MainActivity is started after this screen finishes.
					if (isfromimport) {
						MainActivity.getInstance().addDBData(intent);
						MainActivity.getInstance().reloadList();
					}
					this.finish();
					if (isfromimport) {
						Intent mainIntent = new Intent(this, MainActivity.class);
						startActivity(mainIntent);
						this.finish();
					}
		        	
		        	return true;
				} else {
					return false;
				}
			// Returns a DELETE action with this profile's index and row id, as the confirmation
			// dialog does.
			case 1:
				Intent deleteIntent = new Intent(this, MainActivity.class);
				deleteIntent.putExtra("Action", "DELETE");
				deleteIntent.putExtra("Index", index);
				deleteIntent.putExtra("_id", rowId);
				setResult(RESULT_OK, deleteIntent);
				this.finish();
				return true;
			// The home arrow acts like Back and sets no result.
			case android.R.id.home:
				super.onBackPressed();
				return true;
		}
		
		return false;
	}
	
	/**
	 * WIREGUARD skips every check. Otherwise an empty port becomes SSL_PORT, and the checks run in
	 * order, the first failure showing its warning and returning false: description, server, port
	 * in 1..65535, specified IP when DNS is manual, DNS server for any non-auto type, and routes
	 * only when the default gateway is off and the field is non-empty. E.g. manual-only DNS skips
	 * the IP check but still needs a valid DNS address.
	 */
	private boolean validateData() {
		if (Constants.VPN_TYPE.values()[typeSpinner.getSelectedItemPosition()] == Constants.VPN_TYPE.WIREGUARD) {
			return true;
		}
		if (portEdit.length() == 0) {
			portEdit.setText(Integer.toString(Constants.SSL_PORT));
		}
		
		// A value such as 70000 parses here but fails the range check below.
		int port = Integer.parseInt(portEdit.getText().toString());
		
		if (descriptionEdit.length() == 0) {
			Toast toast = Toast.makeText(this, this.getString(R.string.warn_description), Toast.LENGTH_SHORT);
			toast.show();
			
			return false;
		} else if (serverEdit.length() == 0) {
			Toast toast = Toast.makeText(this, this.getString(R.string.warn_server), Toast.LENGTH_SHORT);
			toast.show();
			
			return false;
		} else if (port < 1 || port > 65535) {
			Toast toast = Toast.makeText(this, this.getString(R.string.warn_port), Toast.LENGTH_SHORT);
			toast.show();
			
			return false;
		} else if (dnsType == Constants.DNS_TYPE_MANUAL && (ip1Edit.length() == 0 || !NetworkUtilities.isIPValid(ip1Edit.getText().toString()))) {
			Toast toast = Toast.makeText(this, this.getString(R.string.warn_specifiedIP), Toast.LENGTH_SHORT);
			toast.show();
			
			return false;
		} else if (dnsType != Constants.DNS_TYPE_AUTO && (dns1Edit.length() == 0 || !NetworkUtilities.isIPValid(dns1Edit.getText().toString()))) {
			Toast toast = Toast.makeText(this, this.getString(R.string.warn_specifiedDNS), Toast.LENGTH_SHORT);
			toast.show();
			
			return false;
		} else if (!defaultgwCheck.isChecked() && (routeEdit.length() != 0 && !NetworkUtilities.isRouteValid(routeEdit.getText().toString()))) {
			Toast toast = Toast.makeText(this, this.getString(R.string.warn_route), Toast.LENGTH_SHORT);
			toast.show();
			
			return false;			
		}
		
		return true;
	}

	/**
	 * Confirms removal: OK returns a DELETE result with index and row id and finishes, and Cancel
	 * dismisses through the alertDialog field, which is assigned before show.
	 */
	private void initAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(this.getString(R.string.remove_profile));		
		builder.setMessage(this.getString(R.string.confirm_remove));		
		builder.setPositiveButton(this.getString(R.string.ok),
				(dialog, which) -> {
					Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
					intent.putExtra("Action", "DELETE");
					intent.putExtra("Index", index);
					intent.putExtra("_id", rowId);
					setResult(RESULT_OK, intent);
					ProfileActivity.this.finish();
				});
		builder.setNegativeButton(this.getString(R.string.cancel), (dialog, which) -> alertDialog.dismiss());
		alertDialog = builder.create();
		alertDialog.show();		
	}

	/**
	 * Reads the file at the Intent's data URI line by line and fills the form from it. The
	 * description first defaults to the file name without its extension, and the certificate text
	 * and default-gateway box are reset before reading. Every line is tried against each pattern
	 * and later matches overwrite earlier ones, except username and description, which are filled
	 * only while empty or still holding the file-name default.
	 */
	private void parserOvpnFile(Intent intent) {
		Pattern cipherPattern = Pattern.compile("cipher[\\s\\t]+([\\w\\-]+)");
		Pattern hmacPattern = Pattern.compile("auth[\\s\\t]+(\\w+)");
		// Matches a line that is only an opening or closing tag made of these letters, such as
		// <ca>, </cert> or <key>.
		Pattern certPattern = Pattern.compile("[</]+[caekrty]+>");
		Pattern serverPattern = Pattern.compile("remote[\\s\\t]+([0-9a-zA-Z.\\-]+)[\\s\\t]+(\\d+).*");
		// The router list key and MAC come from comment lines starting with ; or #, with at most
		// one space after the marker, e.g. "# mac 00:11:22:33:44:55".
		Pattern listkeyPattern = Pattern.compile("[;#](?:[\\s\\t]|)router-list-key[\\s\\t]+(\\w+)");
		Pattern macPattern = Pattern.compile("[;#](?:[\\s\\t]|)mac[\\s\\t]+([0-9a-fA-F\\-:]+)");
		Pattern usernamePattern = Pattern.compile(".*OVPN_ACCESS_SERVER_USERNAME=(.*)");
		Pattern descriptionPattern = Pattern.compile(".*OVPN_ACCESS_SERVER_PROFILE=(.*)");
		Pattern defaultGWPattern = Pattern.compile(".*redirect-gateway autolocal.*");
		Pattern protocolPattern = Pattern.compile("proto[\\s\\t]+(\\w+)");

		Uri uri = intent.getData();
		if (uri != null) {
			String filePath = uri.getPath();
			// point > 0 requires a dot after the first character; the description is the text
			// between the last slash and the last dot, e.g. /docs/office.ovpn gives office.
			int point = filePath.lastIndexOf(".");
			String defaultDescription = "";
			if (point > 0) {
				defaultDescription = filePath.substring(filePath.lastIndexOf("/") + 1, point);
				if (!defaultDescription.isEmpty())
					descriptionEdit.setText(defaultDescription);
			}
			certificateEdit.setText("");
			defaultgwCheck.setChecked(false);
			InputStream is = null;
			try {
				is = getContentResolver().openInputStream(uri);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line;
				int certStart = 0;
				while ((line = reader.readLine()) != null) {
					// remote lines set server and port only while an OpenVPN UDP or TCP type is
					// selected.
					switch(Constants.VPN_TYPE.values()[typeSpinner.getSelectedItemPosition()]) {
						case OPENVPN_UDP:
						case OPENVPN_TCP:
							Matcher serverMatcher = serverPattern.matcher(line);
							if (serverMatcher.matches()) {
								serverEdit.setText(serverMatcher.group(1));
								portEdit.setText(serverMatcher.group(2));
							}
							break;
					}
					// The upper-cased proto value must end a spinner label in parentheses, e.g.
					// proto udp selects the entry ending in (UDP).
					Matcher protoMatcher = protocolPattern.matcher(line);
					if (protoMatcher.matches()) {
						String findStr = Objects.requireNonNull(protoMatcher.group(1)).toUpperCase();
						for(int i=0; i<typeSpinner.getCount(); i++) {
							String result = typeSpinner.getItemAtPosition(i).toString();
							if(result.endsWith("(" + findStr + ")")) {
								typeSpinner.setSelection(i);
								break;
							}
						}
					}
					// Cipher and auth names are upper-cased and must equal a spinner entry
					// exactly; an unknown name leaves the selection unchanged.
					Matcher cipherMatcher = cipherPattern.matcher(line);
					if (cipherMatcher.matches()) {
						String findStr = Objects.requireNonNull(cipherMatcher.group(1)).toUpperCase();
						for (int i = 0; i < cipherSpinner.getCount(); i++) {
							String result = cipherSpinner.getItemAtPosition(i).toString();
							if (result.equals(findStr)) {
								cipherSpinner.setSelection(i);
								break;
							}
						}
					}
					Matcher hmacMatcher = hmacPattern.matcher(line);
					if (hmacMatcher.matches()) {
						String findStr = Objects.requireNonNull(hmacMatcher.group(1)).toUpperCase();
						for (int i = 0; i < hmacSpinner.getCount(); i++) {
							String result = hmacSpinner.getItemAtPosition(i).toString();
							if (result.equals(findStr)) {
								hmacSpinner.setSelection(i);
								break;
							}
						}
					}
					Matcher listkeyMatcher = listkeyPattern.matcher(line);
					if (listkeyMatcher.matches()) {
						listkeyEdit.setText(listkeyMatcher.group(1));
					}
					Matcher macMatcher = macPattern.matcher(line);
					if (macMatcher.matches()) {
						// Strips dashes and colons, lower-cases and drops the first four hex
						// digits to form the remote id, e.g. 00:11:22:33:44:55 becomes 22334455.
						String findStr = Objects.requireNonNull(macMatcher.group(1)).replaceAll("[-:]", "").toLowerCase().substring(4);
						remoteidEdit.setText(findStr);
					}
					if(userEdit.length() == 0) {
						Matcher usernameMatcher = usernamePattern.matcher(line);
						if (usernameMatcher.matches()) {
							userEdit.setText(usernameMatcher.group(1));
						}
					}
					if(descriptionEdit.length() == 0 || descriptionEdit.getText().toString().equals(defaultDescription)) {
						Matcher descriptionMatcher = descriptionPattern.matcher(line);
						if (descriptionMatcher.matches()) {
							descriptionEdit.setText(descriptionMatcher.group(1));
						}
					}
					// Toggle on certificate block tags so that the whole block including tags is copied
					if (certPattern.matcher(line).matches()) {
						// Trace: an opening tag flips certStart to 1 and is appended by the check
						// below; a closing tag is appended here before certStart flips back to 0,
						// so each tag is copied once.
						if (certStart != 0)
							certificateEdit.append(line + "\n");
						certStart ^= 1;
					}
					if (certStart != 0)
						certificateEdit.append(line + "\n");
					// A line containing redirect-gateway autolocal ticks the default gateway.
					Matcher defaultGWMatcher = defaultGWPattern.matcher(line);
					if (defaultGWMatcher.matches()) {
						defaultgwCheck.setChecked(true);
					}
				}
				// An IOException is logged, and fields filled from earlier lines stay as they are.
				reader.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Results are ignored unless RESULT_OK. Code 1 comes from RouterActivity: its position extra
	 * indexes VpnMatcherClient.GetList.data, and that entry's mac, with colons removed and its
	 * first four characters dropped, becomes the remote id, as in parserOvpnFile. Code 2 parses an
	 * .ovpn file; code 3 replaces the WireGuard config with the file's lines, each ending in a
	 * newline.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d("DEBUG", resultCode + "");
		if(resultCode == RESULT_OK) {
			if(requestCode == 1) {
				Bundle extras = Objects.requireNonNull(intent.getExtras());
				int index = extras.getInt("position");
				remoteidEdit.setText(Objects.requireNonNull(VpnMatcherClient.GetList.data.get(index).get("mac")).replace(":", "").substring(4));
			} else if (requestCode == 2){
				parserOvpnFile(intent);
			} else if (requestCode == 3){
				Uri uri = intent.getData();
				// try-with-resources closes both streams; any failure is logged and keeps whatever
				// lines were appended so far.
				try (InputStream is = getContentResolver().openInputStream(uri); BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
					EditText cfgText = findViewById(R.id.wireguardcfg);
					cfgText.setText("");
					String line;
					while ((line = reader.readLine()) != null) {
						cfgText.append(line + "\n");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
