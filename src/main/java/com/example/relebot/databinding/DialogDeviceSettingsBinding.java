/*
 * Collects typed references to the views of the dialog_device_settings layout, whose root must be
 * a ScrollView. Callers get an instance from inflate, which inflates the layout and passes the new
 * tree to bind, or by calling bind directly on a tree that is already inflated. bind looks up
 * every required id under the root in a fixed order and calls the private constructor only when
 * all lookups succeed; otherwise it throws, naming the first id it failed to find. The two
 * progress-track includes are wrapped in nested IncludeProgressTrackBinding instances, so their
 * inner views are reached through those bindings. Every field is final and set once, so one
 * instance always describes exactly one inflated tree.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

/**
 * Implements ViewBinding so generic callers can reach the tree through getRoot. Because the
 * constructor is private, bind is the only way to create an instance, and bind never passes a null
 * view.
 */
public final class DialogDeviceSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind fills it by casting the view it was given to
   * ScrollView, and that cast runs only after every child lookup has succeeded.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * This and every public field below is non-null once bind returns, because bind refuses to
   * construct an instance when any lookup fails. Callers can use the fields without null checks.
   */
  @NonNull
  public final Button btnCheckFirmwareUpdates;

  @NonNull
  public final Button btnGraphs;

  @NonNull
  public final Button btnIrOff;

  @NonNull
  public final Button btnIrOn;

  @NonNull
  public final Button btnIrSocket1;

  @NonNull
  public final Button btnIrSocket2;

  @NonNull
  public final RadioButton btnModeAp;

  @NonNull
  public final RadioButton btnModeClient;

  @NonNull
  public final Button btnOpenMaxBot;

  @NonNull
  public final Button btnSaveSettings;

  @NonNull
  public final Button btnSettingsBack;

  /**
   * Declared as TextView, unlike the other btn fields, so only TextView members are reachable
   * without a cast. bind also looks it up as a TextView.
   */
  @NonNull
  public final TextView btnTzChange;

  @NonNull
  public final Button btnUpdateFirmware;

  @NonNull
  public final Button btnUtilities;

  @NonNull
  public final CheckBox cbGsmUse;

  @NonNull
  public final CheckBox cbIrUse;

  @NonNull
  public final CheckBox cbMaxUse;

  @NonNull
  public final CheckBox cbMessageSend;

  @NonNull
  public final CheckBox cbMoveUse;

  @NonNull
  public final CheckBox cbMqttUse;

  @NonNull
  public final CheckBox cbSvetUse;

  @NonNull
  public final CheckBox cbTempUse;

  @NonNull
  public final CheckBox cbVlagaUse;

  @NonNull
  public final LinearLayout containerChannelLabels;

  @NonNull
  public final EditText etGsmApn;

  @NonNull
  public final EditText etIp;

  @NonNull
  public final EditText etIpDns;

  @NonNull
  public final EditText etMaxUserId;

  @NonNull
  public final EditText etMoveTimer;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etPass;

  @NonNull
  public final EditText etPort;

  @NonNull
  public final EditText etRozCount;

  @NonNull
  public final EditText etSsid;

  @NonNull
  public final EditText etTempEdit;

  /**
   * This is not a View but the binding of an included layout. Its inner views and root come from
   * IncludeProgressTrackBinding, which bind builds from the view found under R.id.pbSaveSettings.
   */
  @NonNull
  public final IncludeProgressTrackBinding pbSaveSettings;

  /**
   * Same arrangement as pbSaveSettings: a nested binding for a second instance of the same
   * included layout, built from the view found under R.id.pbSettingsLoad.
   */
  @NonNull
  public final IncludeProgressTrackBinding pbSettingsLoad;

  @NonNull
  public final RadioGroup rgWifiMode;

  @NonNull
  public final LinearLayout rowGsmApn;

  @NonNull
  public final LinearLayout rowIp;

  @NonNull
  public final LinearLayout rowIpDns;

  @NonNull
  public final LinearLayout rowMaxUserId;

  @NonNull
  public final LinearLayout rowName;

  @NonNull
  public final LinearLayout rowPass;

  @NonNull
  public final LinearLayout rowRozCount;

  @NonNull
  public final LinearLayout rowSsid;

  @NonNull
  public final LinearLayout rowTz;

  @NonNull
  public final TextView tvAppFwVersion;

  @NonNull
  public final TextView tvDeviceFwVersion;

  @NonNull
  public final TextView tvHwDdvig;

  @NonNull
  public final TextView tvHwIr;

  @NonNull
  public final TextView tvHwSvet;

  @NonNull
  public final TextView tvHwTemp;

  @NonNull
  public final TextView tvHwVlaga;

  @NonNull
  public final TextView tvLabelIp;

  @NonNull
  public final TextView tvLabelIpDns;

  @NonNull
  public final TextView tvLabelMaxUserId;

  @NonNull
  public final TextView tvLabelName;

  @NonNull
  public final TextView tvLabelPass;

  @NonNull
  public final TextView tvLabelSsid;

  @NonNull
  public final TextView tvLabelTz;

  @NonNull
  public final TextView tvMaxLinkStatus;

  @NonNull
  public final TextView tvMaxUserIdNotOnDevice;

  @NonNull
  public final TextView tvOwnerWarning;

  @NonNull
  public final TextView tvRozCountNote;

  @NonNull
  public final TextView tvSettingsTitle;

  @NonNull
  public final TextView tvTzValue;

  /**
   * Only bind calls this constructor, passing arguments in field order. Many parameters share a
   * type, such as Button, EditText, LinearLayout or TextView, so swapping two of them at the call
   * site would still compile but would wire fields to the wrong views.
   */
  private DialogDeviceSettingsBinding(@NonNull ScrollView rootView,
      @NonNull Button btnCheckFirmwareUpdates, @NonNull Button btnGraphs, @NonNull Button btnIrOff,
      @NonNull Button btnIrOn, @NonNull Button btnIrSocket1, @NonNull Button btnIrSocket2,
      @NonNull RadioButton btnModeAp, @NonNull RadioButton btnModeClient,
      @NonNull Button btnOpenMaxBot, @NonNull Button btnSaveSettings,
      @NonNull Button btnSettingsBack, @NonNull TextView btnTzChange,
      @NonNull Button btnUpdateFirmware, @NonNull Button btnUtilities, @NonNull CheckBox cbGsmUse,
      @NonNull CheckBox cbIrUse, @NonNull CheckBox cbMaxUse, @NonNull CheckBox cbMessageSend,
      @NonNull CheckBox cbMoveUse, @NonNull CheckBox cbMqttUse, @NonNull CheckBox cbSvetUse,
      @NonNull CheckBox cbTempUse, @NonNull CheckBox cbVlagaUse,
      @NonNull LinearLayout containerChannelLabels, @NonNull EditText etGsmApn,
      @NonNull EditText etIp, @NonNull EditText etIpDns, @NonNull EditText etMaxUserId,
      @NonNull EditText etMoveTimer, @NonNull EditText etName, @NonNull EditText etPass,
      @NonNull EditText etPort, @NonNull EditText etRozCount, @NonNull EditText etSsid,
      @NonNull EditText etTempEdit, @NonNull IncludeProgressTrackBinding pbSaveSettings,
      @NonNull IncludeProgressTrackBinding pbSettingsLoad, @NonNull RadioGroup rgWifiMode,
      @NonNull LinearLayout rowGsmApn, @NonNull LinearLayout rowIp, @NonNull LinearLayout rowIpDns,
      @NonNull LinearLayout rowMaxUserId, @NonNull LinearLayout rowName,
      @NonNull LinearLayout rowPass, @NonNull LinearLayout rowRozCount,
      @NonNull LinearLayout rowSsid, @NonNull LinearLayout rowTz, @NonNull TextView tvAppFwVersion,
      @NonNull TextView tvDeviceFwVersion, @NonNull TextView tvHwDdvig, @NonNull TextView tvHwIr,
      @NonNull TextView tvHwSvet, @NonNull TextView tvHwTemp, @NonNull TextView tvHwVlaga,
      @NonNull TextView tvLabelIp, @NonNull TextView tvLabelIpDns,
      @NonNull TextView tvLabelMaxUserId, @NonNull TextView tvLabelName,
      @NonNull TextView tvLabelPass, @NonNull TextView tvLabelSsid, @NonNull TextView tvLabelTz,
      @NonNull TextView tvMaxLinkStatus, @NonNull TextView tvMaxUserIdNotOnDevice,
      @NonNull TextView tvOwnerWarning, @NonNull TextView tvRozCountNote,
      @NonNull TextView tvSettingsTitle, @NonNull TextView tvTzValue) {
    // Each argument is stored once and nothing is looked up again later, so the fields keep
    // pointing at the tree that was passed to bind even if that tree changes afterward.
    this.rootView = rootView;
    this.btnCheckFirmwareUpdates = btnCheckFirmwareUpdates;
    this.btnGraphs = btnGraphs;
    this.btnIrOff = btnIrOff;
    this.btnIrOn = btnIrOn;
    this.btnIrSocket1 = btnIrSocket1;
    this.btnIrSocket2 = btnIrSocket2;
    this.btnModeAp = btnModeAp;
    this.btnModeClient = btnModeClient;
    this.btnOpenMaxBot = btnOpenMaxBot;
    this.btnSaveSettings = btnSaveSettings;
    this.btnSettingsBack = btnSettingsBack;
    this.btnTzChange = btnTzChange;
    this.btnUpdateFirmware = btnUpdateFirmware;
    this.btnUtilities = btnUtilities;
    this.cbGsmUse = cbGsmUse;
    this.cbIrUse = cbIrUse;
    this.cbMaxUse = cbMaxUse;
    this.cbMessageSend = cbMessageSend;
    this.cbMoveUse = cbMoveUse;
    this.cbMqttUse = cbMqttUse;
    this.cbSvetUse = cbSvetUse;
    this.cbTempUse = cbTempUse;
    this.cbVlagaUse = cbVlagaUse;
    this.containerChannelLabels = containerChannelLabels;
    this.etGsmApn = etGsmApn;
    this.etIp = etIp;
    this.etIpDns = etIpDns;
    this.etMaxUserId = etMaxUserId;
    this.etMoveTimer = etMoveTimer;
    this.etName = etName;
    this.etPass = etPass;
    this.etPort = etPort;
    this.etRozCount = etRozCount;
    this.etSsid = etSsid;
    this.etTempEdit = etTempEdit;
    this.pbSaveSettings = pbSaveSettings;
    this.pbSettingsLoad = pbSettingsLoad;
    this.rgWifiMode = rgWifiMode;
    this.rowGsmApn = rowGsmApn;
    this.rowIp = rowIp;
    this.rowIpDns = rowIpDns;
    this.rowMaxUserId = rowMaxUserId;
    this.rowName = rowName;
    this.rowPass = rowPass;
    this.rowRozCount = rowRozCount;
    this.rowSsid = rowSsid;
    this.rowTz = rowTz;
    this.tvAppFwVersion = tvAppFwVersion;
    this.tvDeviceFwVersion = tvDeviceFwVersion;
    this.tvHwDdvig = tvHwDdvig;
    this.tvHwIr = tvHwIr;
    this.tvHwSvet = tvHwSvet;
    this.tvHwTemp = tvHwTemp;
    this.tvHwVlaga = tvHwVlaga;
    this.tvLabelIp = tvLabelIp;
    this.tvLabelIpDns = tvLabelIpDns;
    this.tvLabelMaxUserId = tvLabelMaxUserId;
    this.tvLabelName = tvLabelName;
    this.tvLabelPass = tvLabelPass;
    this.tvLabelSsid = tvLabelSsid;
    this.tvLabelTz = tvLabelTz;
    this.tvMaxLinkStatus = tvMaxLinkStatus;
    this.tvMaxUserIdNotOnDevice = tvMaxUserIdNotOnDevice;
    this.tvOwnerWarning = tvOwnerWarning;
    this.tvRozCountNote = tvRozCountNote;
    this.tvSettingsTitle = tvSettingsTitle;
    this.tvTzValue = tvTzValue;
  }

  /**
   * Narrows the interface's View return type to ScrollView, so callers can use scrolling methods
   * without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. LayoutInflater then resolves no layout params for the root element,
   * which suits callers that set the tree into a dialog themselves.
   */
  @NonNull
  public static DialogDeviceSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it
   * directly. When attachToParent is false, parent may be null and only affects how LayoutInflater
   * builds layout params.
   */
  @NonNull
  public static DialogDeviceSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment. With true, LayoutInflater would return the parent rather
    // than the inflated ScrollView, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.dialog_device_settings, parent, false);
    if (attachToParent) {
      // Attaches the tree by hand after inflation, so the root keeps the layout params built from
      // parent while bind still receives the ScrollView itself.
      parent.addView(root);
    }
    // Both inflate overloads end here, so a layout missing any required id fails with the same
    // exception as a direct call to bind.
    return bind(root);
  }

  /**
   * Works only on a tree that already contains every id listed below. Each lookup goes through
   * ViewBindings.findChildViewById, which searches among the descendants of rootView.
   */
  @NonNull
  public static DialogDeviceSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the exception below can name it.
    int id;
    // The success path returns from inside this labeled block, so control reaches the statements
    // after it only through a break. At that point, id holds the lookup that failed.
    missingId: {
      // id is updated before each lookup so that it always names the current view when a break
      // happens. For example, if btnGraphs is missing, the block exits with id equal to
      // R.id.btnGraphs, and the btnCheckFirmwareUpdates reference found just before it is dropped.
      id = R.id.btnCheckFirmwareUpdates;
      Button btnCheckFirmwareUpdates = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckFirmwareUpdates == null) {
        break missingId;
      }

      id = R.id.btnGraphs;
      Button btnGraphs = ViewBindings.findChildViewById(rootView, id);
      if (btnGraphs == null) {
        break missingId;
      }

      id = R.id.btnIrOff;
      Button btnIrOff = ViewBindings.findChildViewById(rootView, id);
      if (btnIrOff == null) {
        break missingId;
      }

      id = R.id.btnIrOn;
      Button btnIrOn = ViewBindings.findChildViewById(rootView, id);
      if (btnIrOn == null) {
        break missingId;
      }

      id = R.id.btnIrSocket1;
      Button btnIrSocket1 = ViewBindings.findChildViewById(rootView, id);
      if (btnIrSocket1 == null) {
        break missingId;
      }

      id = R.id.btnIrSocket2;
      Button btnIrSocket2 = ViewBindings.findChildViewById(rootView, id);
      if (btnIrSocket2 == null) {
        break missingId;
      }

      // The two mode RadioButtons are looked up and stored individually, apart from rgWifiMode, so
      // callers can reach each one directly.
      id = R.id.btnModeAp;
      RadioButton btnModeAp = ViewBindings.findChildViewById(rootView, id);
      if (btnModeAp == null) {
        break missingId;
      }

      id = R.id.btnModeClient;
      RadioButton btnModeClient = ViewBindings.findChildViewById(rootView, id);
      if (btnModeClient == null) {
        break missingId;
      }

      id = R.id.btnOpenMaxBot;
      Button btnOpenMaxBot = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenMaxBot == null) {
        break missingId;
      }

      id = R.id.btnSaveSettings;
      Button btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.btnSettingsBack;
      Button btnSettingsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsBack == null) {
        break missingId;
      }

      id = R.id.btnTzChange;
      // The element type is fixed by the variable's declared type. If a view with this id exists
      // but is not a TextView, the assignment throws ClassCastException instead of taking the
      // missingId path.
      TextView btnTzChange = ViewBindings.findChildViewById(rootView, id);
      if (btnTzChange == null) {
        break missingId;
      }

      id = R.id.btnUpdateFirmware;
      Button btnUpdateFirmware = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateFirmware == null) {
        break missingId;
      }

      id = R.id.btnUtilities;
      Button btnUtilities = ViewBindings.findChildViewById(rootView, id);
      if (btnUtilities == null) {
        break missingId;
      }

      id = R.id.cbGsmUse;
      CheckBox cbGsmUse = ViewBindings.findChildViewById(rootView, id);
      if (cbGsmUse == null) {
        break missingId;
      }

      id = R.id.cbIrUse;
      CheckBox cbIrUse = ViewBindings.findChildViewById(rootView, id);
      if (cbIrUse == null) {
        break missingId;
      }

      id = R.id.cbMaxUse;
      CheckBox cbMaxUse = ViewBindings.findChildViewById(rootView, id);
      if (cbMaxUse == null) {
        break missingId;
      }

      id = R.id.cbMessageSend;
      CheckBox cbMessageSend = ViewBindings.findChildViewById(rootView, id);
      if (cbMessageSend == null) {
        break missingId;
      }

      id = R.id.cbMoveUse;
      CheckBox cbMoveUse = ViewBindings.findChildViewById(rootView, id);
      if (cbMoveUse == null) {
        break missingId;
      }

      id = R.id.cbMqttUse;
      CheckBox cbMqttUse = ViewBindings.findChildViewById(rootView, id);
      if (cbMqttUse == null) {
        break missingId;
      }

      id = R.id.cbSvetUse;
      CheckBox cbSvetUse = ViewBindings.findChildViewById(rootView, id);
      if (cbSvetUse == null) {
        break missingId;
      }

      id = R.id.cbTempUse;
      CheckBox cbTempUse = ViewBindings.findChildViewById(rootView, id);
      if (cbTempUse == null) {
        break missingId;
      }

      id = R.id.cbVlagaUse;
      CheckBox cbVlagaUse = ViewBindings.findChildViewById(rootView, id);
      if (cbVlagaUse == null) {
        break missingId;
      }

      // Only the container itself is looked up. Children under it are not bound here, so code that
      // fills or reads them must find them through this LinearLayout.
      id = R.id.containerChannelLabels;
      LinearLayout containerChannelLabels = ViewBindings.findChildViewById(rootView, id);
      if (containerChannelLabels == null) {
        break missingId;
      }

      id = R.id.etGsmApn;
      EditText etGsmApn = ViewBindings.findChildViewById(rootView, id);
      if (etGsmApn == null) {
        break missingId;
      }

      id = R.id.etIp;
      EditText etIp = ViewBindings.findChildViewById(rootView, id);
      if (etIp == null) {
        break missingId;
      }

      id = R.id.etIpDns;
      EditText etIpDns = ViewBindings.findChildViewById(rootView, id);
      if (etIpDns == null) {
        break missingId;
      }

      id = R.id.etMaxUserId;
      EditText etMaxUserId = ViewBindings.findChildViewById(rootView, id);
      if (etMaxUserId == null) {
        break missingId;
      }

      id = R.id.etMoveTimer;
      EditText etMoveTimer = ViewBindings.findChildViewById(rootView, id);
      if (etMoveTimer == null) {
        break missingId;
      }

      id = R.id.etName;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etPass;
      EditText etPass = ViewBindings.findChildViewById(rootView, id);
      if (etPass == null) {
        break missingId;
      }

      id = R.id.etPort;
      EditText etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      id = R.id.etRozCount;
      EditText etRozCount = ViewBindings.findChildViewById(rootView, id);
      if (etRozCount == null) {
        break missingId;
      }

      id = R.id.etSsid;
      EditText etSsid = ViewBindings.findChildViewById(rootView, id);
      if (etSsid == null) {
        break missingId;
      }

      id = R.id.etTempEdit;
      EditText etTempEdit = ViewBindings.findChildViewById(rootView, id);
      if (etTempEdit == null) {
        break missingId;
      }

      id = R.id.pbSaveSettings;
      // An include is looked up as a plain View because only its root carries this id. Its inner
      // views are resolved by the nested bind call on the next line.
      View pbSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (pbSaveSettings == null) {
        break missingId;
      }
      // The nested bind call runs immediately, before the remaining lookups. Anything it throws
      // for a view missing inside the include propagates out of this bind unchanged, without
      // passing through the missingId path.
      IncludeProgressTrackBinding binding_pbSaveSettings = IncludeProgressTrackBinding.bind(pbSaveSettings);

      id = R.id.pbSettingsLoad;
      View pbSettingsLoad = ViewBindings.findChildViewById(rootView, id);
      if (pbSettingsLoad == null) {
        break missingId;
      }
      // The second include is bound independently of the first. Each nested binding searches only
      // under its own include root, so both can hold views with the same inner ids.
      IncludeProgressTrackBinding binding_pbSettingsLoad = IncludeProgressTrackBinding.bind(pbSettingsLoad);

      // Only the group is bound here, not its child buttons. The mode buttons were already
      // resolved above as btnModeAp and btnModeClient.
      id = R.id.rgWifiMode;
      RadioGroup rgWifiMode = ViewBindings.findChildViewById(rootView, id);
      if (rgWifiMode == null) {
        break missingId;
      }

      // The row LinearLayouts are bound separately from the label and field views inside them, so
      // a caller can show or hide a whole row with one reference.
      id = R.id.rowGsmApn;
      LinearLayout rowGsmApn = ViewBindings.findChildViewById(rootView, id);
      if (rowGsmApn == null) {
        break missingId;
      }

      id = R.id.rowIp;
      LinearLayout rowIp = ViewBindings.findChildViewById(rootView, id);
      if (rowIp == null) {
        break missingId;
      }

      id = R.id.rowIpDns;
      LinearLayout rowIpDns = ViewBindings.findChildViewById(rootView, id);
      if (rowIpDns == null) {
        break missingId;
      }

      id = R.id.rowMaxUserId;
      LinearLayout rowMaxUserId = ViewBindings.findChildViewById(rootView, id);
      if (rowMaxUserId == null) {
        break missingId;
      }

      id = R.id.rowName;
      LinearLayout rowName = ViewBindings.findChildViewById(rootView, id);
      if (rowName == null) {
        break missingId;
      }

      id = R.id.rowPass;
      LinearLayout rowPass = ViewBindings.findChildViewById(rootView, id);
      if (rowPass == null) {
        break missingId;
      }

      id = R.id.rowRozCount;
      LinearLayout rowRozCount = ViewBindings.findChildViewById(rootView, id);
      if (rowRozCount == null) {
        break missingId;
      }

      id = R.id.rowSsid;
      LinearLayout rowSsid = ViewBindings.findChildViewById(rootView, id);
      if (rowSsid == null) {
        break missingId;
      }

      id = R.id.rowTz;
      LinearLayout rowTz = ViewBindings.findChildViewById(rootView, id);
      if (rowTz == null) {
        break missingId;
      }

      // Lookups continue in field order. When several ids are missing, only the first one in this
      // order is reported; the rest are never checked.
      id = R.id.tvAppFwVersion;
      TextView tvAppFwVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppFwVersion == null) {
        break missingId;
      }

      id = R.id.tvDeviceFwVersion;
      TextView tvDeviceFwVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceFwVersion == null) {
        break missingId;
      }

      id = R.id.tvHwDdvig;
      TextView tvHwDdvig = ViewBindings.findChildViewById(rootView, id);
      if (tvHwDdvig == null) {
        break missingId;
      }

      id = R.id.tvHwIr;
      TextView tvHwIr = ViewBindings.findChildViewById(rootView, id);
      if (tvHwIr == null) {
        break missingId;
      }

      id = R.id.tvHwSvet;
      TextView tvHwSvet = ViewBindings.findChildViewById(rootView, id);
      if (tvHwSvet == null) {
        break missingId;
      }

      id = R.id.tvHwTemp;
      TextView tvHwTemp = ViewBindings.findChildViewById(rootView, id);
      if (tvHwTemp == null) {
        break missingId;
      }

      id = R.id.tvHwVlaga;
      TextView tvHwVlaga = ViewBindings.findChildViewById(rootView, id);
      if (tvHwVlaga == null) {
        break missingId;
      }

      id = R.id.tvLabelIp;
      TextView tvLabelIp = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelIp == null) {
        break missingId;
      }

      id = R.id.tvLabelIpDns;
      TextView tvLabelIpDns = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelIpDns == null) {
        break missingId;
      }

      id = R.id.tvLabelMaxUserId;
      TextView tvLabelMaxUserId = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelMaxUserId == null) {
        break missingId;
      }

      id = R.id.tvLabelName;
      TextView tvLabelName = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelName == null) {
        break missingId;
      }

      id = R.id.tvLabelPass;
      TextView tvLabelPass = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelPass == null) {
        break missingId;
      }

      id = R.id.tvLabelSsid;
      TextView tvLabelSsid = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelSsid == null) {
        break missingId;
      }

      id = R.id.tvLabelTz;
      TextView tvLabelTz = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelTz == null) {
        break missingId;
      }

      // Status and warning TextViews are required just like the inputs. If any one is missing,
      // bind fails even though the input fields were all found.
      id = R.id.tvMaxLinkStatus;
      TextView tvMaxLinkStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxLinkStatus == null) {
        break missingId;
      }

      id = R.id.tvMaxUserIdNotOnDevice;
      TextView tvMaxUserIdNotOnDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxUserIdNotOnDevice == null) {
        break missingId;
      }

      id = R.id.tvOwnerWarning;
      TextView tvOwnerWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvOwnerWarning == null) {
        break missingId;
      }

      id = R.id.tvRozCountNote;
      TextView tvRozCountNote = ViewBindings.findChildViewById(rootView, id);
      if (tvRozCountNote == null) {
        break missingId;
      }

      id = R.id.tvSettingsTitle;
      TextView tvSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsTitle == null) {
        break missingId;
      }

      // This is the last lookup. Getting past it means every local variable is non-null, so the
      // constructor below receives no null argument.
      id = R.id.tvTzValue;
      TextView tvTzValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTzValue == null) {
        break missingId;
      }

      // The cast of rootView happens only here. A tree whose root is not a ScrollView, but which
      // contains every id, therefore fails with ClassCastException rather than the missing-view
      // exception. The argument order must match the constructor's parameter order exactly.
      return new DialogDeviceSettingsBinding((ScrollView) rootView, btnCheckFirmwareUpdates,
          btnGraphs, btnIrOff, btnIrOn, btnIrSocket1, btnIrSocket2, btnModeAp, btnModeClient,
          btnOpenMaxBot, btnSaveSettings, btnSettingsBack, btnTzChange, btnUpdateFirmware,
          btnUtilities, cbGsmUse, cbIrUse, cbMaxUse, cbMessageSend, cbMoveUse, cbMqttUse, cbSvetUse,
          cbTempUse, cbVlagaUse, containerChannelLabels, etGsmApn, etIp, etIpDns, etMaxUserId,
          etMoveTimer, etName, etPass, etPort, etRozCount, etSsid, etTempEdit,
          binding_pbSaveSettings, binding_pbSettingsLoad, rgWifiMode, rowGsmApn, rowIp, rowIpDns,
          rowMaxUserId, rowName, rowPass, rowRozCount, rowSsid, rowTz, tvAppFwVersion,
          tvDeviceFwVersion, tvHwDdvig, tvHwIr, tvHwSvet, tvHwTemp, tvHwVlaga, tvLabelIp,
          tvLabelIpDns, tvLabelMaxUserId, tvLabelName, tvLabelPass, tvLabelSsid, tvLabelTz,
          tvMaxLinkStatus, tvMaxUserIdNotOnDevice, tvOwnerWarning, tvRozCountNote, tvSettingsTitle,
          tvTzValue);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, so the message shows, for example, the id/tvTzValue entry rather
    // than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing id is reported as a NullPointerException with the resolved name appended, so
    // callers that want to handle a missing view must catch that exception type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
