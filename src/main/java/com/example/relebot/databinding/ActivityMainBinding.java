/*
 * Binds the activity_main layout to typed view references so callers can reach its views without
 * repeated lookups. Callers get an instance from inflate, which inflates R.layout.activity_main
 * and passes the result to bind, or they call bind directly on a tree that is already inflated.
 * bind looks up the referenced views by resource ID in a fixed order and stops at the first one
 * that is absent, throwing a NullPointerException that names that ID. If every lookup succeeds, it
 * hands all the views to the private constructor, which stores them in final fields. The instance
 * holds no other state, so each field stays tied to the view found when bind ran.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot and holds the same object as the public root field, because bind builds
   * both from the one rootView argument cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout automationContainer;

  @NonNull
  public final LinearLayout automationIndicatorsContainer;

  @NonNull
  public final LinearLayout bottomActionsContainer;

  @NonNull
  public final LinearLayout btnOpenJournal;

  @NonNull
  public final ImageButton btnRefreshDeviceInfo;

  @NonNull
  public final ImageButton btnRefreshDevices;

  @NonNull
  public final LinearLayout deviceInfoContainer;

  @NonNull
  public final LinearLayout devicesContainer;

  @NonNull
  public final LinearLayout leftColumn;

  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final LinearLayout pushBadgeContainer;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Not found by ID like the other fields: bind casts the root argument itself, so changes made
   * through root and through getRoot() act on the same view.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final LinearLayout rozContainer;

  @NonNull
  public final LinearLayout rozRow1;

  @NonNull
  public final LinearLayout rozRow2;

  @NonNull
  public final LinearLayout rozRow3;

  @NonNull
  public final LinearLayout rozRow4;

  @NonNull
  public final LinearLayout rozRow5;

  @NonNull
  public final LinearLayout rozSwitchContainer;

  @NonNull
  public final LinearLayout signalsStatusContainer;

  /**
   * switchRoz1 to switchRoz5 are numbered alongside rozRow1 to rozRow5 and tvRozName1 to
   * tvRozName5, but bind looks each one up by its own ID and links none of them to the others.
   */
  @NonNull
  public final SwitchCompat switchRoz1;

  @NonNull
  public final SwitchCompat switchRoz2;

  @NonNull
  public final SwitchCompat switchRoz3;

  @NonNull
  public final SwitchCompat switchRoz4;

  @NonNull
  public final SwitchCompat switchRoz5;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvAutomationTitle;

  @NonNull
  public final TextView tvDeviceInfoSubtitle;

  @NonNull
  public final TextView tvDeviceInfoTitle;

  @NonNull
  public final TextView tvDevicesTitle;

  @NonNull
  public final TextView tvLabelGradus;

  @NonNull
  public final TextView tvLabelRoz;

  @NonNull
  public final TextView tvLabelSvet;

  @NonNull
  public final TextView tvLabelVlaga;

  @NonNull
  public final TextView tvNotificationsTitle;

  @NonNull
  public final TextView tvPushBadge;

  @NonNull
  public final TextView tvRozName1;

  @NonNull
  public final TextView tvRozName2;

  @NonNull
  public final TextView tvRozName3;

  @NonNull
  public final TextView tvRozName4;

  @NonNull
  public final TextView tvRozName5;

  /**
   * tvSignal1 to tvSignal3 and tvSignalName1 to tvSignalName3 are likewise separate lookups; any
   * pairing between a name and a value is up to the calling code.
   */
  @NonNull
  public final TextView tvSignal1;

  @NonNull
  public final TextView tvSignal2;

  @NonNull
  public final TextView tvSignal3;

  @NonNull
  public final TextView tvSignalName1;

  @NonNull
  public final TextView tvSignalName2;

  @NonNull
  public final TextView tvSignalName3;

  @NonNull
  public final TextView tvValueGradus;

  @NonNull
  public final TextView tvValueSvet;

  @NonNull
  public final TextView tvValueVlaga;

  @NonNull
  public final TextView viewAutoOnce;

  @NonNull
  public final TextView viewAutoSchedule;

  @NonNull
  public final TextView viewAutoSensors;

  @NonNull
  public final TextView viewAutoSignals;

  /**
   * Private so that instances come only from bind, which has already null-checked every view
   * before calling it; the constructor runs no checks of its own and only stores each reference.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout automationContainer,
      @NonNull LinearLayout automationIndicatorsContainer,
      @NonNull LinearLayout bottomActionsContainer, @NonNull LinearLayout btnOpenJournal,
      @NonNull ImageButton btnRefreshDeviceInfo, @NonNull ImageButton btnRefreshDevices,
      @NonNull LinearLayout deviceInfoContainer, @NonNull LinearLayout devicesContainer,
      @NonNull LinearLayout leftColumn, @NonNull LinearProgressIndicator progressBar,
      @NonNull LinearLayout pushBadgeContainer, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout root, @NonNull LinearLayout rozContainer,
      @NonNull LinearLayout rozRow1, @NonNull LinearLayout rozRow2, @NonNull LinearLayout rozRow3,
      @NonNull LinearLayout rozRow4, @NonNull LinearLayout rozRow5,
      @NonNull LinearLayout rozSwitchContainer, @NonNull LinearLayout signalsStatusContainer,
      @NonNull SwitchCompat switchRoz1, @NonNull SwitchCompat switchRoz2,
      @NonNull SwitchCompat switchRoz3, @NonNull SwitchCompat switchRoz4,
      @NonNull SwitchCompat switchRoz5, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvAutomationTitle, @NonNull TextView tvDeviceInfoSubtitle,
      @NonNull TextView tvDeviceInfoTitle, @NonNull TextView tvDevicesTitle,
      @NonNull TextView tvLabelGradus, @NonNull TextView tvLabelRoz, @NonNull TextView tvLabelSvet,
      @NonNull TextView tvLabelVlaga, @NonNull TextView tvNotificationsTitle,
      @NonNull TextView tvPushBadge, @NonNull TextView tvRozName1, @NonNull TextView tvRozName2,
      @NonNull TextView tvRozName3, @NonNull TextView tvRozName4, @NonNull TextView tvRozName5,
      @NonNull TextView tvSignal1, @NonNull TextView tvSignal2, @NonNull TextView tvSignal3,
      @NonNull TextView tvSignalName1, @NonNull TextView tvSignalName2,
      @NonNull TextView tvSignalName3, @NonNull TextView tvValueGradus,
      @NonNull TextView tvValueSvet, @NonNull TextView tvValueVlaga, @NonNull TextView viewAutoOnce,
      @NonNull TextView viewAutoSchedule, @NonNull TextView viewAutoSensors,
      @NonNull TextView viewAutoSignals) {
    this.rootView = rootView;
    this.automationContainer = automationContainer;
    this.automationIndicatorsContainer = automationIndicatorsContainer;
    this.bottomActionsContainer = bottomActionsContainer;
    this.btnOpenJournal = btnOpenJournal;
    this.btnRefreshDeviceInfo = btnRefreshDeviceInfo;
    this.btnRefreshDevices = btnRefreshDevices;
    this.deviceInfoContainer = deviceInfoContainer;
    this.devicesContainer = devicesContainer;
    this.leftColumn = leftColumn;
    this.progressBar = progressBar;
    this.pushBadgeContainer = pushBadgeContainer;
    this.recyclerView = recyclerView;
    this.root = root;
    this.rozContainer = rozContainer;
    this.rozRow1 = rozRow1;
    this.rozRow2 = rozRow2;
    this.rozRow3 = rozRow3;
    this.rozRow4 = rozRow4;
    this.rozRow5 = rozRow5;
    this.rozSwitchContainer = rozSwitchContainer;
    this.signalsStatusContainer = signalsStatusContainer;
    this.switchRoz1 = switchRoz1;
    this.switchRoz2 = switchRoz2;
    this.switchRoz3 = switchRoz3;
    this.switchRoz4 = switchRoz4;
    this.switchRoz5 = switchRoz5;
    this.toolbar = toolbar;
    this.tvAutomationTitle = tvAutomationTitle;
    this.tvDeviceInfoSubtitle = tvDeviceInfoSubtitle;
    this.tvDeviceInfoTitle = tvDeviceInfoTitle;
    this.tvDevicesTitle = tvDevicesTitle;
    this.tvLabelGradus = tvLabelGradus;
    this.tvLabelRoz = tvLabelRoz;
    this.tvLabelSvet = tvLabelSvet;
    this.tvLabelVlaga = tvLabelVlaga;
    this.tvNotificationsTitle = tvNotificationsTitle;
    this.tvPushBadge = tvPushBadge;
    this.tvRozName1 = tvRozName1;
    this.tvRozName2 = tvRozName2;
    this.tvRozName3 = tvRozName3;
    this.tvRozName4 = tvRozName4;
    this.tvRozName5 = tvRozName5;
    this.tvSignal1 = tvSignal1;
    this.tvSignal2 = tvSignal2;
    this.tvSignal3 = tvSignal3;
    this.tvSignalName1 = tvSignalName1;
    this.tvSignalName2 = tvSignalName2;
    this.tvSignalName3 = tvSignalName3;
    this.tvValueGradus = tvValueGradus;
    this.tvValueSvet = tvValueSvet;
    this.tvValueVlaga = tvValueVlaga;
    this.viewAutoOnce = viewAutoOnce;
    this.viewAutoSchedule = viewAutoSchedule;
    this.viewAutoSensors = viewAutoSensors;
    this.viewAutoSignals = viewAutoSignals;
  }

  /**
   * Implements ViewBinding by returning the top-level LinearLayout of the bound tree, the same
   * object held in root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Because no parent is given, LayoutInflater cannot create layout params for the root, so the
   * layout_ attributes on the root element take effect only once the view is added to a container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false and the view is added by hand below, because inflating with
    // attachToRoot true would return the parent rather than the layout's own root. Passing parent
    // still lets the inflater build layout params that match it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Precondition: parent must be non-null whenever attachToParent is true, since addView is
    // called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads end here, so they share the same lookups and the same missing-view
    // error.
    return bind(root);
  }

  /**
   * Works on any activity_main tree, however it was inflated. The root must be a LinearLayout and
   * must contain every ID looked up below, otherwise the cast or the null check ends the call with
   * an exception and no binding is returned.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported below.
    int id;
    // id is reassigned before every lookup, so when a break leaves this block it still holds the
    // ID that failed. Reaching the return at the end of the block means every lookup found its
    // view.
    missingId: {
      // The lookups run in a fixed order, so a layout that lacks several of these IDs reports only
      // the first one in this sequence.
      id = R.id.automationContainer;
      // findChildViewById searches the descendants of rootView but not rootView itself, so a view
      // can sit at any depth below the root. It returns null instead of throwing when the ID is
      // absent, which is what the null checks rely on.
      LinearLayout automationContainer = ViewBindings.findChildViewById(rootView, id);
      if (automationContainer == null) {
        break missingId;
      }

      id = R.id.automationIndicatorsContainer;
      LinearLayout automationIndicatorsContainer = ViewBindings.findChildViewById(rootView, id);
      if (automationIndicatorsContainer == null) {
        break missingId;
      }

      id = R.id.bottomActionsContainer;
      LinearLayout bottomActionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionsContainer == null) {
        break missingId;
      }

      id = R.id.btnOpenJournal;
      LinearLayout btnOpenJournal = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenJournal == null) {
        break missingId;
      }

      id = R.id.btnRefreshDeviceInfo;
      ImageButton btnRefreshDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshDeviceInfo == null) {
        break missingId;
      }

      id = R.id.btnRefreshDevices;
      ImageButton btnRefreshDevices = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshDevices == null) {
        break missingId;
      }

      id = R.id.deviceInfoContainer;
      LinearLayout deviceInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoContainer == null) {
        break missingId;
      }

      id = R.id.devicesContainer;
      LinearLayout devicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (devicesContainer == null) {
        break missingId;
      }

      id = R.id.leftColumn;
      LinearLayout leftColumn = ViewBindings.findChildViewById(rootView, id);
      if (leftColumn == null) {
        break missingId;
      }

      id = R.id.progressBar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.pushBadgeContainer;
      LinearLayout pushBadgeContainer = ViewBindings.findChildViewById(rootView, id);
      if (pushBadgeContainer == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById never matches rootView
      // itself. If the root is not a LinearLayout, a ClassCastException is thrown here before the
      // remaining lookups run.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.rozContainer;
      LinearLayout rozContainer = ViewBindings.findChildViewById(rootView, id);
      if (rozContainer == null) {
        break missingId;
      }

      id = R.id.rozRow1;
      LinearLayout rozRow1 = ViewBindings.findChildViewById(rootView, id);
      if (rozRow1 == null) {
        break missingId;
      }

      id = R.id.rozRow2;
      LinearLayout rozRow2 = ViewBindings.findChildViewById(rootView, id);
      if (rozRow2 == null) {
        break missingId;
      }

      id = R.id.rozRow3;
      LinearLayout rozRow3 = ViewBindings.findChildViewById(rootView, id);
      if (rozRow3 == null) {
        break missingId;
      }

      id = R.id.rozRow4;
      LinearLayout rozRow4 = ViewBindings.findChildViewById(rootView, id);
      if (rozRow4 == null) {
        break missingId;
      }

      id = R.id.rozRow5;
      LinearLayout rozRow5 = ViewBindings.findChildViewById(rootView, id);
      if (rozRow5 == null) {
        break missingId;
      }

      id = R.id.rozSwitchContainer;
      LinearLayout rozSwitchContainer = ViewBindings.findChildViewById(rootView, id);
      if (rozSwitchContainer == null) {
        break missingId;
      }

      id = R.id.signalsStatusContainer;
      LinearLayout signalsStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (signalsStatusContainer == null) {
        break missingId;
      }

      // Each switch must be a SwitchCompat. findChildViewById returns it as that type without
      // checking, so a different widget under this ID fails with ClassCastException at this
      // assignment rather than at the null check.
      id = R.id.switchRoz1;
      SwitchCompat switchRoz1 = ViewBindings.findChildViewById(rootView, id);
      if (switchRoz1 == null) {
        break missingId;
      }

      id = R.id.switchRoz2;
      SwitchCompat switchRoz2 = ViewBindings.findChildViewById(rootView, id);
      if (switchRoz2 == null) {
        break missingId;
      }

      id = R.id.switchRoz3;
      SwitchCompat switchRoz3 = ViewBindings.findChildViewById(rootView, id);
      if (switchRoz3 == null) {
        break missingId;
      }

      id = R.id.switchRoz4;
      SwitchCompat switchRoz4 = ViewBindings.findChildViewById(rootView, id);
      if (switchRoz4 == null) {
        break missingId;
      }

      id = R.id.switchRoz5;
      SwitchCompat switchRoz5 = ViewBindings.findChildViewById(rootView, id);
      if (switchRoz5 == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvAutomationTitle;
      TextView tvAutomationTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAutomationTitle == null) {
        break missingId;
      }

      id = R.id.tvDeviceInfoSubtitle;
      TextView tvDeviceInfoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceInfoSubtitle == null) {
        break missingId;
      }

      id = R.id.tvDeviceInfoTitle;
      TextView tvDeviceInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceInfoTitle == null) {
        break missingId;
      }

      id = R.id.tvDevicesTitle;
      TextView tvDevicesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicesTitle == null) {
        break missingId;
      }

      id = R.id.tvLabelGradus;
      TextView tvLabelGradus = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelGradus == null) {
        break missingId;
      }

      id = R.id.tvLabelRoz;
      TextView tvLabelRoz = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelRoz == null) {
        break missingId;
      }

      // For example, if tvLabelSvet is absent, the block is left at this point with id equal to
      // R.id.tvLabelSvet, and none of the lookups after it run.
      id = R.id.tvLabelSvet;
      TextView tvLabelSvet = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelSvet == null) {
        break missingId;
      }

      id = R.id.tvLabelVlaga;
      TextView tvLabelVlaga = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelVlaga == null) {
        break missingId;
      }

      id = R.id.tvNotificationsTitle;
      TextView tvNotificationsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationsTitle == null) {
        break missingId;
      }

      id = R.id.tvPushBadge;
      TextView tvPushBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPushBadge == null) {
        break missingId;
      }

      id = R.id.tvRozName1;
      TextView tvRozName1 = ViewBindings.findChildViewById(rootView, id);
      if (tvRozName1 == null) {
        break missingId;
      }

      id = R.id.tvRozName2;
      TextView tvRozName2 = ViewBindings.findChildViewById(rootView, id);
      if (tvRozName2 == null) {
        break missingId;
      }

      id = R.id.tvRozName3;
      TextView tvRozName3 = ViewBindings.findChildViewById(rootView, id);
      if (tvRozName3 == null) {
        break missingId;
      }

      id = R.id.tvRozName4;
      TextView tvRozName4 = ViewBindings.findChildViewById(rootView, id);
      if (tvRozName4 == null) {
        break missingId;
      }

      id = R.id.tvRozName5;
      TextView tvRozName5 = ViewBindings.findChildViewById(rootView, id);
      if (tvRozName5 == null) {
        break missingId;
      }

      id = R.id.tvSignal1;
      TextView tvSignal1 = ViewBindings.findChildViewById(rootView, id);
      if (tvSignal1 == null) {
        break missingId;
      }

      id = R.id.tvSignal2;
      TextView tvSignal2 = ViewBindings.findChildViewById(rootView, id);
      if (tvSignal2 == null) {
        break missingId;
      }

      id = R.id.tvSignal3;
      TextView tvSignal3 = ViewBindings.findChildViewById(rootView, id);
      if (tvSignal3 == null) {
        break missingId;
      }

      id = R.id.tvSignalName1;
      TextView tvSignalName1 = ViewBindings.findChildViewById(rootView, id);
      if (tvSignalName1 == null) {
        break missingId;
      }

      id = R.id.tvSignalName2;
      TextView tvSignalName2 = ViewBindings.findChildViewById(rootView, id);
      if (tvSignalName2 == null) {
        break missingId;
      }

      id = R.id.tvSignalName3;
      TextView tvSignalName3 = ViewBindings.findChildViewById(rootView, id);
      if (tvSignalName3 == null) {
        break missingId;
      }

      id = R.id.tvValueGradus;
      TextView tvValueGradus = ViewBindings.findChildViewById(rootView, id);
      if (tvValueGradus == null) {
        break missingId;
      }

      id = R.id.tvValueSvet;
      TextView tvValueSvet = ViewBindings.findChildViewById(rootView, id);
      if (tvValueSvet == null) {
        break missingId;
      }

      id = R.id.tvValueVlaga;
      TextView tvValueVlaga = ViewBindings.findChildViewById(rootView, id);
      if (tvValueVlaga == null) {
        break missingId;
      }

      id = R.id.viewAutoOnce;
      TextView viewAutoOnce = ViewBindings.findChildViewById(rootView, id);
      if (viewAutoOnce == null) {
        break missingId;
      }

      id = R.id.viewAutoSchedule;
      TextView viewAutoSchedule = ViewBindings.findChildViewById(rootView, id);
      if (viewAutoSchedule == null) {
        break missingId;
      }

      id = R.id.viewAutoSensors;
      TextView viewAutoSensors = ViewBindings.findChildViewById(rootView, id);
      if (viewAutoSensors == null) {
        break missingId;
      }

      id = R.id.viewAutoSignals;
      TextView viewAutoSignals = ViewBindings.findChildViewById(rootView, id);
      if (viewAutoSignals == null) {
        break missingId;
      }

      // rootView appears twice in this call: once as the value stored for getRoot, and once,
      // already cast, as the local root that fills the public root field.
      return new ActivityMainBinding((LinearLayout) rootView, automationContainer,
          automationIndicatorsContainer, bottomActionsContainer, btnOpenJournal,
          btnRefreshDeviceInfo, btnRefreshDevices, deviceInfoContainer, devicesContainer,
          leftColumn, progressBar, pushBadgeContainer, recyclerView, root, rozContainer, rozRow1,
          rozRow2, rozRow3, rozRow4, rozRow5, rozSwitchContainer, signalsStatusContainer,
          switchRoz1, switchRoz2, switchRoz3, switchRoz4, switchRoz5, toolbar, tvAutomationTitle,
          tvDeviceInfoSubtitle, tvDeviceInfoTitle, tvDevicesTitle, tvLabelGradus, tvLabelRoz,
          tvLabelSvet, tvLabelVlaga, tvNotificationsTitle, tvPushBadge, tvRozName1, tvRozName2,
          tvRozName3, tvRozName4, tvRozName5, tvSignal1, tvSignal2, tvSignal3, tvSignalName1,
          tvSignalName2, tvSignalName3, tvValueGradus, tvValueSvet, tvValueVlaga, viewAutoOnce,
          viewAutoSchedule, viewAutoSensors, viewAutoSignals);
    }
    // Runs only after a break. getResourceName turns the numeric id into its package:type/entry
    // form, so a missing toolbar, for example, gives a name ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a binding with some fields null, which keeps the
    // @NonNull on every field and on the return type accurate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
