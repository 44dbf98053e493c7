/*
 * Main screen that lets the user switch chat-head bubbles on and off for two packages, stored
 * under the keys "com.whatsapp" and "com.whatsappbusiness" in ChatHeadPrefs, and hosts a
 * navigation drawer, a chat preview, and rating, sharing and exit dialogs. Turning a switch on
 * walks a chain of checks: the target package must be installed, then overlay permission on API
 * 23+, then notification listener access, and only then is the pref set and ChatHeadService
 * started. When the user is sent to the listener settings, pendingPermissionCheck and
 * pendingBusinessToggle record which switch asked. On return, onRestart and onActivityResult read
 * those flags to set the switch and offer a vendor auto-start screen picked by Build.BRAND.
 * onCreate and onResume re-check service, overlay and listener state and clear the prefs when any
 * is missing, so the saved switch state follows the permissions actually held.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadNotificationService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.NotificationCache;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;
import com.raldatix.chatheatwhtsappnobluetick.database.ChatDatabase;
import com.raldatix.chatheatwhtsappnobluetick.util.MessageQueue;

import java.util.List;
import java.util.Random;

/**
 * Holds all state for the main screen; the UI callbacks below are private methods bound as lambdas
 * in onCreate and in each dialog, and the flags and counters live only as long as this instance.
 */
public class ChatHeadStartActivity extends AppCompatActivity {
    /**
     * Buttons of the non-cancelable rate dialog, looked up again each time showRateDialog builds
     * it.
     */
    ImageView rateLaterButton;
    ImageView rateNowButton;
    ImageView drawerButton;
    LinearLayout informationButton;
    LinearLayout privacyPolicyButton;
    LinearLayout rateAppButton;
    LinearLayout shareAppsButton;
    DrawerLayout drawerLayout;
    /**
     * Switch images for the two packages; the image resource (switch_on or switch_off) is the only
     * on/off state the view holds, and it is kept in step with the ChatHeadPrefs keys by hand at
     * every place the pref is written.
     */
    ImageView whatsAppToggle;
    ImageView whatsAppBusinessToggle;
    LinearLayout chatHistoryButton;
    LinearLayout settingsButton;
    ImageView previewChatButton;

    /**
     * Kept in fields because the later, rate-now and auto-start OK handlers dismiss them through
     * the field, so each handler acts on the most recently built dialog of its kind.
     */
    Dialog rateDialog;
    Dialog autoStartDialog;

    /**
     * Static, so it is shared by every instance; set true when the how-to-use screen is opened
     * from the drawer and reset to false in each onCreate.
     */
    public static boolean howToUseOpened = false;

    /**
     * Copies of the "show_rate", "show_never" and "shownever" values from the "apprater"
     * preferences, refreshed by checkRateDialog on each back press with the drawer closed.
     */
    int showRateCount;
    int showNeverCount;
    boolean showNeverFlag;

    /**
     * Set by the notification-access dialog OK handlers just before the listener settings screen
     * opens; onRestart and onActivityResult consume it and clear it, so the return from settings
     * is handled once.
     */
    boolean pendingPermissionCheck = false;
    /**
     * Chooses which switch and pref the return from settings turns on: true for
     * "com.whatsappbusiness", false for "com.whatsapp".
     */
    boolean pendingBusinessToggle = false;
    /**
     * Set when the rate dialog is first shown and never cleared, so later back presses on this
     * instance show the exit dialog instead.
     */
    boolean rateDialogShowing = false;

    /**
     * Package and activity class names of vendor auto-start or power screens; each pair is passed
     * to startAutoStartActivity as an explicit component, and the package alone is checked with
     * isAppInstalled before the dialog is offered.
     */
    String miuiSecurityPackage = "com.miui.securitycenter";
    String miuiAutoStartActivity = "com.miui.permcenter.autostart.AutoStartManagementActivity";

    String letvSafePackage = "com.letv.android.letvsafe";
    String letvAutoBootActivity = "com.letv.android.letvsafe.AutobootManageActivity";

    String asusMobileManagerPackage = "com.asus.mobilemanager";
    String asusPowerSaverActivity = "com.asus.mobilemanager.powersaver.PowerSaverSettings";

    String huaweiPackage = "com.huawei.systemmanager";
    String huaweiProtectActivity = "com.huawei.systemmanager.optimize.process.ProtectActivity";

    String colorOsSafeCenterPackage = "com.coloros.safecenter";
    String oppoSafePackage = "com.oppo.safe";
    /**
     * Three candidate screens tried in this order by startColorOsAutoStart, the first two with
     * their own package and the third with the safe-center package again.
     */
    String colorOsStartupActivity = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
    String oppoStartupActivity = "com.oppo.safe.permission.startup.StartupAppListActivity";
    String colorOsStartupAppActivity = "com.coloros.safecenter.startupapp.StartupAppListActivity";

    String iqooSecurePackage = "com.iqoo.secure";
    String vivoPermissionManagerPackage = "com.vivo.permissionmanager";
    /**
     * Tried in order by startVivoAutoStart; the first and third live in the iqoo package, the
     * second in the permission manager package.
     */
    String iqooWhiteListActivity = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
    String vivoBgStartUpActivity = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
    String iqooBgStartUpActivity = "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager";

    String evenwellPowerSavingPackage = "com.evenwell.powersaving.g3";
    String evenwellExceptionActivity = "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity";

    /**
     * OK handler of the overlay dialog raised by the business switch; after dismissing it sends
     * the user to the system overlay permission screen, and the switch stays off until the user
     * taps it again.
     */
    private void onOverlayDialogOk(Dialog dialog, View view) {
        dialog.dismiss();
        this.requestOverlayPermission();
    }

    /**
     * Sets both pending flags before leaving, so that on return onRestart knows a permission check
     * is due and that it belongs to the business switch.
     */
    private void onBusinessNotificationDialogOk(Dialog dialog, View view) {
        dialog.dismiss();
        this.pendingPermissionCheck = true;
        this.pendingBusinessToggle = true;
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        this.startActivity(intent);
    }

    /**
     * Same steps as onBusinessNotificationDialogOk, bound to the dialog built in the pre-API-23
     * branch.
     */
    private void onBusinessNotificationDialogOkLegacy(Dialog dialog, View view) {
        dialog.dismiss();
        this.pendingPermissionCheck = true;
        this.pendingBusinessToggle = true;
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        this.startActivity(intent);
    }

    /**
     * Toggles the "com.whatsappbusiness" chat heads. Each early return leaves the pref as it was;
     * only the path where the pref was already true falls through to the final write of false, so
     * a tap on an on switch turns it off. Example on API 23+ with overlay and listener access
     * granted and the pref false: the pref becomes true, the switch shows on, and ChatHeadService
     * is started unless isServiceRunning already finds it.
     */
    private void onWhatsAppBusinessToggleClick(View view) {
        // The package id is checked with getPackageInfo, so a missing install stops here before
        // any permission prompt.
        if (!this.isPackageInstalled("com.whatsapp.w4b")) {
            Toast.makeText(this, "Install WhatsApp business to use this option", Toast.LENGTH_SHORT).show();
            return;
        }
        // Overlay permission exists as a runtime check only from API 23, so the older branch below
        // goes straight to notification access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_off);
                final Dialog overlayDialog = new Dialog(this);
                overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                overlayDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                overlayDialog.setContentView(R.layout.displayoverlay_dialog);
                overlayDialog.findViewById(R.id.okbtn).setOnClickListener(clickedView -> this.onOverlayDialogOk(overlayDialog, clickedView));
                overlayDialog.show();
                return;
            }
            // This app must be among the enabled notification listeners; otherwise the switch is
            // forced off and the access dialog is shown instead of changing the pref.
            if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
                final Dialog notificationAccessDialog = new Dialog(this);
                notificationAccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                notificationAccessDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                notificationAccessDialog.setContentView(R.layout.notificationaalow_dialog);
                notificationAccessDialog.findViewById(R.id.okbtn).setOnClickListener(clickedView -> this.onBusinessNotificationDialogOk(notificationAccessDialog, clickedView));
                notificationAccessDialog.show();
                this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_off);
                return;
            }
            if (!ChatHeadPrefs.getBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", false)) {
                ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", true);
                this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_on);
                // Avoids sending another start request when the service is already running; the
                // pref has been written either way.
                if (this.isServiceRunning(ChatHeadService.class)) {
                    return;
                }
                Intent intent = new Intent(this, ChatHeadService.class);
                this.startService(intent);
                return;
            }
            // Turn-off path: the pref was true. Any items still queued in the live service are
            // handed to drainQueue before the pref is cleared at the end of the method.
            this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_off);
            // The service instance is reached through a static field on
            // ChatHeadNotificationService, which can be null, hence the check before reading its
            // queue.
            ChatHeadService chatHeadService = ChatHeadNotificationService.chatHeadService;
            if (chatHeadService != null) {
                MessageQueue<String> messageQueue = chatHeadService.messageQueue;
                if (messageQueue != null && messageQueue.getItems().size() > 0) {
                    ChatHeadNotificationService.chatHeadService.drainQueue();
                }
            }
        } else {
            // Pre-API-23 path: no overlay check, otherwise the same listener-access, turn-on and
            // turn-off steps as above.
            if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
                final Dialog notificationAccessDialog = new Dialog(this);
                notificationAccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                notificationAccessDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                notificationAccessDialog.setContentView(R.layout.notificationaalow_dialog);
                notificationAccessDialog.findViewById(R.id.okbtn).setOnClickListener(clickedView -> this.onBusinessNotificationDialogOkLegacy(notificationAccessDialog, clickedView));
                notificationAccessDialog.show();
                this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_off);
                return;
            }
            if (!ChatHeadPrefs.getBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", false)) {
                ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", true);
                this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_on);
                if (this.isServiceRunning(ChatHeadService.class)) {
                    return;
                }
                Intent intent = new Intent(this, ChatHeadService.class);
                this.startService(intent);
                return;
            }
            this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_off);
            ChatHeadService chatHeadService = ChatHeadNotificationService.chatHeadService;
            if (chatHeadService != null) {
                MessageQueue<String> messageQueue = chatHeadService.messageQueue;
                if (messageQueue != null && messageQueue.getItems().size() > 0) {
                    ChatHeadNotificationService.chatHeadService.drainQueue();
                }
            }
        }
        // Reached only from the turn-off paths, since every other path returns earlier.
        ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", false);
    }

    /**
     * Closes the drawer first so it is not left open when the user comes back.
     */
    private void openPrivacyPolicy(View view) {
        this.drawerLayout.closeDrawers();
        Intent intent = new Intent(this, ChatHeadPolicyActivity.class);
        this.startActivity(intent);
    }

    /**
     * The store link is built from this app's own package name, so it follows the application id.
     */
    private void openStoreFromRateDialog(Dialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName()));
        this.startActivity(intent);
    }

    /**
     * Lookup by exact package name; NameNotFoundException is the only not-installed signal and is
     * turned into false.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = this.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return false;
        }
    }

    /**
     * Does nothing below API 23 or when the permission is already held; otherwise opens the
     * overlay settings page scoped to this package through the "package:" URI. The result is not
     * awaited: the switch is re-evaluated on the next tap or in onResume.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.getPackageName()));
                this.startActivity(intent);
            }
        }
    }

    /**
     * Drawer entry for rating: reuses the rate dialog layout but hides the later button, and
     * unlike showRateDialog this dialog stays cancelable and touches none of the "apprater"
     * counters.
     */
    private void onRateAppClick(View view) {
        this.drawerLayout.closeDrawers();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.rateus_dialog);
        ImageView laterButton = dialog.findViewById(R.id.later_btn);
        ImageView rateButton = dialog.findViewById(R.id.rate_btn);
        laterButton.setVisibility(View.GONE);
        rateButton.setOnClickListener(clickedView -> this.openStoreFromRateDialog(dialog, clickedView));
        dialog.show();
    }

    /**
     * Each enable*AutoStart method follows one pattern: offer the auto-start dialog only if the
     * vendor package is listed by isAppInstalled, otherwise show a not-supported toast. The OK
     * lambda captures which vendor screen to launch.
     */
    private void enableAsusAutoStart(Context context) {
        if (this.isAppInstalled(context, this.asusMobileManagerPackage)) {
            this.showAutoStartDialog(context, view -> this.startAsusAutoStart(view));
        } else {
            Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
        }
    }

    private void enableHuaweiAutoStart(Context context) {
        if (this.isAppInstalled(context, this.huaweiPackage)) {
            this.showAutoStartDialog(context, view -> this.startHuaweiAutoStart(view));
        } else {
            Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a plain-text share carrying the store link through a chooser titled "Share using".
     */
    private void shareApp(View view) {
        this.drawerLayout.closeDrawers();
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", "Do whatsapp chat using bubble chat layout and translate any message into any language. Click the link to download app now : \nhttp://play.google.com/store/apps/details?id=" + this.getPackageName());
        this.startActivity(Intent.createChooser(intent, "Share using"));
    }

    private void enableLetvAutoStart(Context context) {
        if (this.isAppInstalled(context, this.letvSafePackage)) {
            this.showAutoStartDialog(context, view -> this.startLetvAutoStart(view));
        } else {
            Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Its lambda also carries the context so the failure toast in startEvenwellAutoStart uses it.
     */
    private void enableEvenwellAutoStart(Context context) {
        if (this.isAppInstalled(context, this.evenwellPowerSavingPackage)) {
            this.showAutoStartDialog(context, view -> this.startEvenwellAutoStart(context, view));
        } else {
            Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
        }
    }

    private void openChatHistory(View view) {
        Intent intent = new Intent(this, ChatHeadHistoryActivity.class);
        this.startActivity(intent);
    }

    /**
     * The dialog is offered if either of the two packages is present, and the toast appears only
     * when both are absent; which screen actually opens is settled later by the fallback chain in
     * startColorOsAutoStart.
     */
    private void enableColorOsAutoStart(Context context) {
        if (!this.isAppInstalled(context, this.colorOsSafeCenterPackage)) {
            if (!this.isAppInstalled(context, this.oppoSafePackage)) {
                Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        this.showAutoStartDialog(context, view -> this.startColorOsAutoStart(context, view));
    }

    /**
     * Same either-package rule as enableColorOsAutoStart, for the two packages tried by
     * startVivoAutoStart.
     */
    private void enableVivoAutoStart(Context context) {
        if (!this.isAppInstalled(context, this.iqooSecurePackage)) {
            if (!this.isAppInstalled(context, this.vivoPermissionManagerPackage)) {
                Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        this.showAutoStartDialog(context, view -> this.startVivoAutoStart(context, view));
    }

    private void openSettings(View view) {
        Intent intent = new Intent(this, ChatHeadSettingActivity.class);
        this.startActivity(intent);
    }

    /**
     * Called from onRestart for brands "xiaomi" and "poco"; the case-insensitive brand test here
     * repeats that filter, so any other brand returns without a dialog or toast.
     */
    private void enableXiaomiAutoStart(Context context) {
        // Android One models (Mi A series) have no MIUI auto start manager
        if (Build.BRAND.equalsIgnoreCase("xiaomi") && (Build.MODEL.equalsIgnoreCase("Mi A1") || Build.MODEL.equalsIgnoreCase("Mi A2") || Build.MODEL.equalsIgnoreCase("Mi A3"))) {
            return;
        }
        if (Build.BRAND.equalsIgnoreCase("xiaomi") || Build.BRAND.equalsIgnoreCase("POCO")) {
            if (this.isAppInstalled(context, this.miuiSecurityPackage)) {
                this.showAutoStartDialog(context, view -> this.startXiaomiAutoStart(view));
            } else {
                Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shown by checkRateDialog once rating is no longer due; yes closes this task's activities via
     * onExitConfirmed, no only dismisses.
     */
    private void showExitDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.exit_dialog);
        ImageView yesButton = dialog.findViewById(R.id.yes);
        ImageView noButton = dialog.findViewById(R.id.no);
        yesButton.setOnClickListener(clickedView -> this.onExitConfirmed(dialog, clickedView));
        noButton.setOnClickListener(clickedView -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Shows a sample bubble only when at least one of the two package prefs is on. Example: with
     * "com.whatsapp" true and app_name "Heads", the key is "dc#Heads"; a PendingIntent that
     * reopens this activity is stored under that key, then one of the eight greetings is picked at
     * random and passed to showMessage with the current time.
     */
    private void showChatPreview(View view) {
        if (ChatHeadPrefs.getBoolean(this.getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsapp", false) || ChatHeadPrefs.getBoolean(this.getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsappbusiness", false)) {
            String previewKey = "dc#" + this.getResources().getString(R.string.app_name);
            // Stored before the service check, so the entry is kept even when no service instance
            // exists to show the message; FLAG_IMMUTABLE satisfies the mutability flag Android 12
            // and later require.
            NotificationCache.contentIntents.put(previewKey, PendingIntent.getActivity(this, 0, new Intent(this, ChatHeadStartActivity.class), PendingIntent.FLAG_IMMUTABLE));
            ChatHeadService chatHeadService = ChatHeadNotificationService.chatHeadService;
            if (chatHeadService != null) {
                String[] greetings = new String[]{"Hey!!!", "Have a good day!", "What's up?", "Hope you are doing well.", "Hello there!", "hello", "WhatsApp chat head preview is here..", "Hi"};
                SpannableString spannableString = new SpannableString(greetings[new Random().nextInt(greetings.length)]);
                chatHeadService.showMessage(previewKey, spannableString, System.currentTimeMillis(), null, false);
            }
        } else {
            Toast.makeText(this, "Start service to open preview", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only on the first call for this activity's private preferences file: the flag
     * is read, written as true with a synchronous commit, and the old value inverted. A second
     * call, even in the same run, returns false.
     */
    private boolean isFirstRun() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean("RanBefore111", false);
        if (!ranBefore) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("RanBefore111", true);
            editor.commit();
        }
        return !ranBefore;
    }

    /**
     * Compares fully qualified class names against the running services. On Android 8.0 and later
     * getRunningServices reports only the caller's own services, which still covers this app's
     * ChatHeadService.
     */
    private boolean isServiceRunning(Class<?> clazz) {
        ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (!clazz.getName().equals(runningServiceInfo.service.getClassName())) continue;
            return true;
        }
        return false;
    }

    /**
     * OK handler of the overlay dialog raised by the "com.whatsapp" switch; same steps as
     * onOverlayDialogOk.
     */
    private void onOverlayDialogConfirm(Dialog dialog, View view) {
        dialog.dismiss();
        this.requestOverlayPermission();
    }

    /**
     * Linear scan of every installed application.
     */
    private boolean isAppInstalled(Context context, String packageName) {
        List<ApplicationInfo> list = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo applicationInfo : list) {
            if (!applicationInfo.packageName.equals(packageName)) continue;
            return true;
        }
        return false;
    }

    /**
     * Auto-start OK handlers dismiss the dialog through the autoStartDialog field, then try the
     * vendor screen; startAutoStartActivity rethrows any launch failure, which lands here as a
     * not-supported toast.
     */
    private void startAsusAutoStart(View view) {
        this.autoStartDialog.dismiss();
        try {
            this.startAutoStartActivity(this, this.asusMobileManagerPackage, this.asusPowerSaverActivity);
        } catch (Exception exception) {
            Toast.makeText(this, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }
    }

    /**
     * Dismisses without touching the counters, so the rate dialog can appear again on a back press
     * in a later instance.
     */
    private void onRateLaterClick(View view) {
        this.rateDialog.dismiss();
    }

    private void startHuaweiAutoStart(View view) {
        this.autoStartDialog.dismiss();
        try {
            this.startAutoStartActivity(this, this.huaweiPackage, this.huaweiProtectActivity);
        } catch (Exception exception) {
            Toast.makeText(this, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }
    }

    /**
     * Counts a tap on rate now in "show_never" and, on the first tap, sets "shownever", which
     * makes checkRateDialog skip the rate dialog from then on. Example: a stored count of 0
     * becomes 1, so both keys are written. apply updates the in-memory preferences at once and
     * writes the file in the background.
     */
    private void onRateNowClick(View view) {
        this.showNeverCount++;
        SharedPreferences.Editor editor = this.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();
        editor.putInt("show_never", this.showNeverCount);
        if (this.showNeverCount == 1) {
            editor.putBoolean("shownever", true);
        }
        editor.apply();
        this.openPlayStoreListing();
        this.rateDialog.dismiss();
    }

    private void startLetvAutoStart(View view) {
        this.autoStartDialog.dismiss();
        try {
            this.startAutoStartActivity(this, this.letvSafePackage, this.letvAutoBootActivity);
        } catch (Exception exception) {
            Toast.makeText(this, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }
    }

    /**
     * Builds a non-cancelable rate dialog, so it can only be closed with later or rate now;
     * rateDialogShowing is set first so the next back press goes to the exit dialog.
     */
    private void showRateDialog() {
        this.rateDialogShowing = true;
        this.rateDialog = new Dialog(this);
        this.rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.rateDialog.setCancelable(false);
        this.rateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.rateDialog.setContentView(R.layout.rateus_dialog);
        this.rateLaterButton = this.rateDialog.findViewById(R.id.later_btn);
        this.rateNowButton = this.rateDialog.findViewById(R.id.rate_btn);
        this.rateLaterButton.setOnClickListener(clickedView -> this.onRateLaterClick(clickedView));
        this.rateNowButton.setOnClickListener(clickedView -> this.onRateNowClick(clickedView));
        this.rateDialog.show();
    }

    private void startEvenwellAutoStart(Context context, View view) {
        this.autoStartDialog.dismiss();
        try {
            this.startAutoStartActivity(this, this.evenwellPowerSavingPackage, this.evenwellExceptionActivity);
        } catch (Exception exception) {
            Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }
    }

    /**
     * Every vendor flow shares this one dialog layout and differs only in the OK listener; the
     * dialog is stored in the field because each start*AutoStart handler dismisses it from there.
     */
    private void showAutoStartDialog(Context context, View.OnClickListener onClickListener) {
        this.autoStartDialog = new Dialog(this);
        this.autoStartDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.autoStartDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.autoStartDialog.setContentView(R.layout.autostartpermission_dialog);
        this.autoStartDialog.findViewById(R.id.okbtn).setOnClickListener(onClickListener);
        this.autoStartDialog.show();
    }

    /**
     * Tries three component names in order, moving to the next only when the previous launch
     * throws; the toast appears only after all three fail.
     */
    private void startColorOsAutoStart(Context context, View view) {
        this.autoStartDialog.dismiss();
        try {
            this.startAutoStartActivity(this, this.colorOsSafeCenterPackage, this.colorOsStartupActivity);
        } catch (Exception exception) {
            exception.printStackTrace();
            try {
                this.startAutoStartActivity(this, this.oppoSafePackage, this.oppoStartupActivity);
            } catch (Exception exception2) {
                exception2.printStackTrace();
                try {
                    this.startAutoStartActivity(this, this.colorOsSafeCenterPackage, this.colorOsStartupAppActivity);
                } catch (Exception exception3) {
                    Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                    exception3.printStackTrace();
                }
            }
        }
    }

    /**
     * Same three-step fallback as startColorOsAutoStart, over the iqoo and permission-manager
     * components.
     */
    private void startVivoAutoStart(Context context, View view) {
        this.autoStartDialog.dismiss();
        try {
            this.startAutoStartActivity(this, this.iqooSecurePackage, this.iqooWhiteListActivity);
        } catch (Exception exception) {
            exception.printStackTrace();
            try {
                this.startAutoStartActivity(this, this.vivoPermissionManagerPackage, this.vivoBgStartUpActivity);
            } catch (Exception exception2) {
                exception2.printStackTrace();
                try {
                    this.startAutoStartActivity(this, this.iqooSecurePackage, this.iqooBgStartUpActivity);
                } catch (Exception exception3) {
                    Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                    exception3.printStackTrace();
                }
            }
        }
    }

    private void startXiaomiAutoStart(View view) {
        this.autoStartDialog.dismiss();
        try {
            this.startAutoStartActivity(this, this.miuiSecurityPackage, this.miuiAutoStartActivity);
        } catch (Exception exception) {
            Toast.makeText(this, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }
    }

    /**
     * finishAffinity finishes this activity and those below it in the task that share its
     * affinity.
     */
    private void onExitConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        this.finishAffinity();
    }

    private void onDrawerButtonClick(View view) {
        this.drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Marks the static howToUseOpened flag before opening the how-to-use screen.
     */
    private void onInformationClick(View view) {
        this.drawerLayout.closeDrawers();
        howToUseOpened = true;
        Intent intent = new Intent(this, ChatHeadHowToUseActivity.class);
        this.startActivity(intent);
    }

    /**
     * Same as onBusinessNotificationDialogOk but clears pendingBusinessToggle, so the return from
     * settings turns on the "com.whatsapp" switch.
     */
    private void onWhatsAppNotificationDialogOk(Dialog dialog, View view) {
        dialog.dismiss();
        this.pendingPermissionCheck = true;
        this.pendingBusinessToggle = false;
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        this.startActivity(intent);
    }

    private void onWhatsAppNotificationDialogOkLegacy(Dialog dialog, View view) {
        dialog.dismiss();
        this.pendingPermissionCheck = true;
        this.pendingBusinessToggle = false;
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        this.startActivity(intent);
    }

    /**
     * Toggles the "com.whatsapp" chat heads with the same chain as onWhatsAppBusinessToggleClick:
     * installed, overlay on API 23+, notification access, then flip the pref. Only the turn-off
     * path reaches the final write of false.
     */
    private void onWhatsAppToggleClick(View view) {
        if (!this.isPackageInstalled("com.whatsapp")) {
            Toast.makeText(this, "Install WhatsApp to use this option", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                this.whatsAppToggle.setImageResource(R.mipmap.switch_off);
                final Dialog overlayDialog = new Dialog(this);
                overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                overlayDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                overlayDialog.setContentView(R.layout.displayoverlay_dialog);
                overlayDialog.findViewById(R.id.okbtn).setOnClickListener(clickedView -> this.onOverlayDialogConfirm(overlayDialog, clickedView));
                overlayDialog.show();
                return;
            }
            if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
                final Dialog notificationAccessDialog = new Dialog(this);
                notificationAccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                notificationAccessDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                notificationAccessDialog.setContentView(R.layout.notificationaalow_dialog);
                notificationAccessDialog.findViewById(R.id.okbtn).setOnClickListener(clickedView -> this.onWhatsAppNotificationDialogOk(notificationAccessDialog, clickedView));
                notificationAccessDialog.show();
                this.whatsAppToggle.setImageResource(R.mipmap.switch_off);
                return;
            }
            if (!ChatHeadPrefs.getBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", false)) {
                ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", true);
                this.whatsAppToggle.setImageResource(R.mipmap.switch_on);
                if (this.isServiceRunning(ChatHeadService.class)) {
                    return;
                }
                Intent intent = new Intent(this, ChatHeadService.class);
                this.startService(intent);
                return;
            }
            // Turn-off path: hands any queued items to drainQueue before the pref is cleared
            // below.
            this.whatsAppToggle.setImageResource(R.mipmap.switch_off);
            ChatHeadService chatHeadService = ChatHeadNotificationService.chatHeadService;
            if (chatHeadService != null) {
                MessageQueue<String> messageQueue = chatHeadService.messageQueue;
                if (messageQueue != null && messageQueue.getItems().size() > 0) {
                    ChatHeadNotificationService.chatHeadService.drainQueue();
                }
            }
        } else {
            if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
                final Dialog notificationAccessDialog = new Dialog(this);
                notificationAccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                notificationAccessDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                notificationAccessDialog.setContentView(R.layout.notificationaalow_dialog);
                notificationAccessDialog.findViewById(R.id.okbtn).setOnClickListener(clickedView -> this.onWhatsAppNotificationDialogOkLegacy(notificationAccessDialog, clickedView));
                notificationAccessDialog.show();
                this.whatsAppToggle.setImageResource(R.mipmap.switch_off);
                return;
            }
            if (!ChatHeadPrefs.getBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", false)) {
                ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", true);
                this.whatsAppToggle.setImageResource(R.mipmap.switch_on);
                if (this.isServiceRunning(ChatHeadService.class)) {
                    return;
                }
                Intent intent = new Intent(this, ChatHeadService.class);
                this.startService(intent);
                return;
            }
            this.whatsAppToggle.setImageResource(R.mipmap.switch_off);
            ChatHeadService chatHeadService = ChatHeadNotificationService.chatHeadService;
            if (chatHeadService != null) {
                MessageQueue<String> messageQueue = chatHeadService.messageQueue;
                if (messageQueue != null && messageQueue.getItems().size() > 0) {
                    ChatHeadNotificationService.chatHeadService.drainQueue();
                }
            }
        }
        ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", false);
    }

    /**
     * Used by onRateNowClick; opens the store page for this package id with ACTION_VIEW, so a
     * store app or a browser can handle it.
     */
    public void openPlayStoreListing() {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName()));
        this.startActivity(intent);
    }

    /**
     * Back-press handler when the drawer is closed. If shownever is set or the rate dialog was
     * already shown here, the exit dialog opens; otherwise the rate dialog opens while show_never
     * is below 1 or show_rate below 2. Example on a fresh install: values read as 0, 0 and false,
     * so the first back press shows the rate dialog and the second the exit dialog. With
     * show_never at least 1, show_rate at least 2 and shownever false, neither dialog appears.
     */
    public void checkRateDialog() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        this.showNeverCount = sharedPreferences.getInt("show_never", 0);
        this.showRateCount = sharedPreferences.getInt("show_rate", 0);
        this.showNeverFlag = sharedPreferences.getBoolean("shownever", false);
        if (this.showNeverFlag || this.rateDialogShowing) {
            this.showExitDialog();
        } else if (this.showNeverCount < 1 || this.showRateCount < 2) {
            this.showRateDialog();
        }
    }

    /**
     * Launches an explicit component with request code 103, which onActivityResult matches. A
     * missing or non-exported activity throws a runtime exception such as
     * ActivityNotFoundException or SecurityException; it is printed and rethrown so the caller can
     * try its next candidate or show the toast.
     */
    public void startAutoStartActivity(Activity activity, String packageName, String className) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, className));
            activity.startActivityForResult(intent, 103);
        } catch (Exception exception) {
            exception.printStackTrace();
            throw exception;
        }
    }

    /**
     * Handles only request code 103, the return from a vendor auto-start screen, and only while
     * pendingPermissionCheck is still set. Without listener access both prefs and both switches
     * are cleared; with it, the user is sent to battery optimisation settings and the switch named
     * by pendingBusinessToggle is turned on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 103) {
            if (this.pendingPermissionCheck && !NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
                this.pendingPermissionCheck = false;
                ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", false);
                this.whatsAppToggle.setImageResource(R.mipmap.switch_off);
                ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", false);
                this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_off);
                Toast.makeText(this, "Please allow notification access permission", Toast.LENGTH_SHORT).show();
            } else if (this.pendingPermissionCheck) {
                this.pendingPermissionCheck = false;
                Intent batteryIntent = new Intent();
                String packageName = this.getPackageName();
                PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
                // If the app is already exempt, the general optimisation list opens; otherwise an
                // exemption request for this package is made through the "package:" URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null) {
                    if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        batteryIntent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    } else {
                        batteryIntent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        batteryIntent.setData(Uri.parse("package:" + packageName));
                    }
                }
                this.startActivity(batteryIntent);
                if (this.pendingBusinessToggle) {
                    this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_on);
                    ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", true);
                } else {
                    this.whatsAppToggle.setImageResource(R.mipmap.switch_on);
                    ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", true);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            this.checkRateDialog();
        }
    }

    /**
     * Binds the drawer entries and main buttons, then restores both switches from ChatHeadPrefs. A
     * true pref is kept on API 23+ only if the service is running and both overlay and listener
     * access are held; otherwise it is reset to false. Below API 23 a true pref leaves the switch
     * image as the layout set it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_chat_head_start);
        ChatHeadStartActivity.howToUseOpened = false;
        this.drawerButton = this.findViewById(R.id.drawer_btn);
        this.drawerButton.setOnClickListener(view -> this.onDrawerButtonClick(view));
        this.informationButton = this.findViewById(R.id.information_ly);
        this.informationButton.setOnClickListener(view -> this.onInformationClick(view));
        this.privacyPolicyButton = this.findViewById(R.id.privacypolicy_ly);
        this.privacyPolicyButton.setOnClickListener(view -> this.openPrivacyPolicy(view));
        this.rateAppButton = this.findViewById(R.id.rateapp_ly);
        this.rateAppButton.setOnClickListener(view -> this.onRateAppClick(view));
        this.shareAppsButton = this.findViewById(R.id.shareapps_ly);
        this.shareAppsButton.setOnClickListener(view -> this.shareApp(view));
        this.drawerLayout = this.findViewById(R.id.drawer_layout);
        // Added as a drawer listener with its indicator disabled, so the drawer opens from
        // drawerButton; the overridden callbacks only call super.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.app_name, R.string.app_name){

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        this.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.syncState();
        // The ChatDatabase instance is created here and not kept.
        new ChatDatabase(this);
        this.chatHistoryButton = this.findViewById(R.id.chathistory_btn);
        this.chatHistoryButton.setOnClickListener(view -> this.openChatHistory(view));
        this.settingsButton = this.findViewById(R.id.settings_btn);
        this.settingsButton.setOnClickListener(view -> this.openSettings(view));
        this.previewChatButton = this.findViewById(R.id.preview_chat);
        this.previewChatButton.setOnClickListener(view -> this.showChatPreview(view));
        this.whatsAppToggle = this.findViewById(R.id.whatsapponoff);
        this.whatsAppBusinessToggle = this.findViewById(R.id.whatsappbusinessonoff);
        if (ChatHeadPrefs.getBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // All three conditions must hold; a service stopped since the last visit or a
                // revoked permission clears the pref.
                if (this.isServiceRunning(ChatHeadService.class) && Settings.canDrawOverlays(this) && NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
                    this.whatsAppToggle.setImageResource(R.mipmap.switch_on);
                } else {
                    ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", false);
                    this.whatsAppToggle.setImageResource(R.mipmap.switch_off);
                }
            }
        } else {
            this.whatsAppToggle.setImageResource(R.mipmap.switch_off);
        }
        if (ChatHeadPrefs.getBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.isServiceRunning(ChatHeadService.class) && Settings.canDrawOverlays(this) && NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
                    this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_on);
                } else {
                    ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", false);
                    this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_off);
                }
            }
        } else {
            this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_off);
        }
        this.whatsAppToggle.setOnClickListener(view -> this.onWhatsAppToggleClick(view));
        this.whatsAppBusinessToggle.setOnClickListener(view -> this.onWhatsAppBusinessToggleClick(view));
        // isFirstRun writes its flag as it reads it, so this non-cancelable info dialog appears
        // once while the activity's preferences keep that flag.
        if (this.isFirstRun()) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.information_dialog);
            dialog.findViewById(R.id.okbtn).setOnClickListener(view -> dialog.dismiss());
            dialog.show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.pendingPermissionCheck && !NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
            this.pendingPermissionCheck = false;
            ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", false);
            this.whatsAppToggle.setImageResource(R.mipmap.switch_off);
            Toast.makeText(this, "Please allow notification access permission", Toast.LENGTH_SHORT).show();
        } else if (this.pendingPermissionCheck) {
            this.pendingPermissionCheck = false;
            if (this.pendingBusinessToggle) {
                this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_on);
                ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", true);
            } else {
                this.whatsAppToggle.setImageResource(R.mipmap.switch_on);
                ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", true);
            }
            // Offer the vendor-specific auto start settings once notification access is granted
            String brand = Build.BRAND.toLowerCase();
            // The brand is lowercased first, so "Xiaomi" and "POCO" match; brands not listed get
            // no offer. "honor" goes to enableHuaweiAutoStart and "nokia" to
            // enableEvenwellAutoStart.
            switch (brand) {
                case "xiaomi": 
                case "poco": {
                    this.enableXiaomiAutoStart(this);
                    break;
                }
                case "nokia": {
                    this.enableEvenwellAutoStart(this);
                    break;
                }
                case "vivo": {
                    this.enableVivoAutoStart(this);
                    break;
                }
                case "asus": {
                    this.enableAsusAutoStart(this);
                    break;
                }
                case "letv": {
                    this.enableLetvAutoStart(this);
                    break;
                }
                case "honor": {
                    this.enableHuaweiAutoStart(this);
                    break;
                }
                case "oppo": {
                    this.enableColorOsAutoStart(this);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // With no active chat heads while the "com.whatsapp" pref is on, a stop action is sent
            // to the service.
            if (ChatHeadService.activeChatHeads.size() == 0 && ChatHeadPrefs.getBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", false)) {
                Intent intent = new Intent(this, ChatHeadService.class);
                intent.setAction("ACTION.stopaction");
                this.startService(intent);
            }
            // Returns early on API 23+ only when the service is running with overlay and listener
            // access; otherwise it sends the stop action and clears both prefs and switches. This
            // runs after onRestart, so a switch turned on there stays on only if the service is
            // already running at this point.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.isServiceRunning(ChatHeadService.class)) {
                    if (Settings.canDrawOverlays(this)) {
                        if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
                            return;
                        }
                    }
                }
                Intent intent = new Intent(this, ChatHeadService.class);
                intent.setAction("ACTION.stopaction");
                this.startService(intent);
                ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsapp", false);
                this.whatsAppToggle.setImageResource(R.mipmap.switch_off);
                ChatHeadPrefs.putBoolean(this, ChatHeadPrefs.prefsName, "com.whatsappbusiness", false);
                this.whatsAppBusinessToggle.setImageResource(R.mipmap.switch_off);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disable and re-enable the listener component so the system rebinds the notification listener
        ComponentName componentName = new ComponentName(this, ChatHeadNotificationService.class);
        PackageManager packageManager = this.getPackageManager();
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

}
