/*
 * Robolectric tests of the start screen: the two messaging-app toggles, the first-run information
 * dialog, the return from listener settings with an auto-start offer, the drawer and its buttons,
 * the chat preview, and the dialogs back presses lead to. Each test starts with listener access
 * cleared and resets the static state it may touch afterwards: the listener's chatHeadService,
 * NotificationCache's content intents and Build.BRAND. Helpers install packages, grant access as
 * the system records it, read stored flags through ChatHeadPrefs and tap views in the activity or
 * in the latest dialog. Tests then assert on toasts, dialogs, started activities and services, and
 * the switch images.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadNotificationService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.NotificationCache;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller of the activity last built by start(), kept so tests can drive pause, stop,
     * restart and resume on the same instance.
     */
    private ActivityController<ChatHeadStartActivity> controller;

    /**
     * Runs before each test, and is also called inside a test to revoke access again.
     */
    @Before
    public void noListenerAccess() {
        // NotificationManagerCompat keeps the last list it read while the setting is unset.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
    }

    @After
    public void tearDown() {
        ChatHeadNotificationService.chatHeadService = null;
        NotificationCache.contentIntents.clear();
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "robolectric");
    }

    private ChatHeadStartActivity start() {
        // setup runs the activity up to resume. Services started during that, such as the stop
        // action sent when flags are cleared, are dropped, so a test sees only the services its
        // own taps start.
        controller = Robolectric.buildActivity(ChatHeadStartActivity.class).setup();
        shadowOf(app).clearStartedServices();
        return controller.get();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        // packageName is also set on the ApplicationInfo, as an installed package reports it.
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Listener access as the system stores it, and ChatHeadService listed as running. */
    private void grantAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, ChatHeadNotificationService.class).flattenToString());
        // ChatHeadService is listed as running; without that, the start screen treats the service
        // as stopped and clears both flags, as the first-run test shows.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ChatHeadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    private boolean flag(String key) {
        // Reads a flag from the app's preferences with false as the default, so an unset flag
        // reads as off.
        return ChatHeadPrefs.getBoolean(app, ChatHeadPrefs.prefsName, key, false);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static Dialog clickInLatestDialog(int id) {
        // Fails unless the most recent dialog is showing, then taps a view in it. The dialog is
        // returned so callers can check whether the tap closed it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        return dialog;
    }

    private static int shown(ImageView view) {
        // The resource id the shown drawable was loaded from, compared against switch_on and
        // switch_off.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String nextAction(Activity activity) {
        // Takes the next started activity off the queue, so a second call sees the one after it.
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    /** Lets the drawer's slide run to its end (views aren't drawn here, so computeScroll is called). */
    private static void settle(DrawerLayout drawer) {
        // One second of clock time lets the slide run; computeScroll then moves the drawer to
        // where its scroller ended, and a last idle runs whatever is still queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachToggleChecksAppOverlayAndAccessInOrderThenStoresFlagAndStartsService() {
        ChatHeadStartActivity activity = start();
        // For each toggle: the package to install, the preference key for its flag (the second
        // differs from its package name), and the toast shown while that package is missing; ids
        // lists the switches in the same order.
        String[][] toggles = {{"com.whatsapp", "com.whatsapp", "Install WhatsApp to use this option"},
                {"com.whatsapp.w4b", "com.whatsappbusiness", "Install WhatsApp business to use this option"}};
        int[] ids = {R.id.whatsapponoff, R.id.whatsappbusinessonoff};
        for (int i = 0; i < 2; i++) {
            // Each pass starts with overlay permission and listener access revoked, because the
            // first pass ends with both granted.
            ShadowSettings.setCanDrawOverlays(false);
            noListenerAccess();
            // First check: the package is missing, so a toast is shown and nothing starts.
            click(activity, ids[i]);
            assertEquals(toggles[i][2], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());

            // Second check: the package is present but overlay permission is not, so OK in the
            // dialog opens the overlay permission screen for this app's package URI.
            install(toggles[i][0]);
            click(activity, ids[i]);
            clickInLatestDialog(R.id.okbtn);
            Intent overlay = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
            assertEquals("package:" + app.getPackageName(), overlay.getDataString());

            // Third check: overlay is allowed but listener access is not, so OK opens listener
            // settings while the flag stays off and no service starts.
            ShadowSettings.setCanDrawOverlays(true);
            click(activity, ids[i]);
            clickInLatestDialog(R.id.okbtn);
            assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextAction(activity));
            assertFalse(flag(toggles[i][1]));
            assertNull(shadowOf(app).getNextStartedService());

            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(app, ChatHeadNotificationService.class).flattenToString());
            // With all three checks passing, one tap stores the flag, shows switch_on and starts
            // ChatHeadService.
            click(activity, ids[i]);
            assertTrue(flag(toggles[i][1]));
            assertEquals(R.mipmap.switch_on, shown(activity.findViewById(ids[i])));
            assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

            // A second tap turns the toggle off and shows switch_off.
            click(activity, ids[i]);
            assertFalse(flag(toggles[i][1]));
            assertEquals(R.mipmap.switch_off, shown(activity.findViewById(ids[i])));
        }
    }

    @Test
    public void firstRunDialogShowsOnceAndResumeResyncsToggles() {
        // Both flags start on while no service is listed as running.
        ChatHeadPrefs.putBoolean(app, ChatHeadPrefs.prefsName, "com.whatsapp", true);
        ChatHeadPrefs.putBoolean(app, ChatHeadPrefs.prefsName, "com.whatsappbusiness", true);
        // The first launch shows the information dialog, which can't be cancelled, so only OK
        // closes it.
        Robolectric.buildActivity(ChatHeadStartActivity.class).setup();
        Dialog information = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(information).isCancelable());
        clickInLatestDialog(R.id.okbtn);
        assertFalse(information.isShowing());
        // The service isn't running, so both flags are cleared and the stop action is sent.
        assertFalse(flag("com.whatsapp") || flag("com.whatsappbusiness"));
        assertEquals("ACTION.stopaction", shadowOf(app).getNextStartedService().getAction());

        // Second launch: both flags on, overlay allowed, and access granted with the service
        // listed as running.
        ChatHeadPrefs.putBoolean(app, ChatHeadPrefs.prefsName, "com.whatsapp", true);
        ChatHeadPrefs.putBoolean(app, ChatHeadPrefs.prefsName, "com.whatsappbusiness", true);
        ShadowSettings.setCanDrawOverlays(true);
        grantAccess();
        ChatHeadStartActivity activity = start();
        // Still only one dialog has ever been shown, so the information dialog does not come back
        // on a later launch.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(flag("com.whatsapp") && flag("com.whatsappbusiness"));
        assertEquals(R.mipmap.switch_on, shown(activity.whatsAppToggle));
        assertEquals(R.mipmap.switch_on, shown(activity.whatsAppBusinessToggle));

        // Revoking overlay permission and then pausing and resuming makes the screen check again,
        // which clears both flags and turns both switches off.
        ShadowSettings.setCanDrawOverlays(false);
        controller.pause().resume();
        assertFalse(flag("com.whatsapp") || flag("com.whatsappbusiness"));
        assertEquals(R.mipmap.switch_off, shown(activity.whatsAppToggle));
        assertEquals(R.mipmap.switch_off, shown(activity.whatsAppBusinessToggle));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text, so lines break as on a device
    public void firstRunDialogShowsItsWholeMessage() {
        start();
        Dialog information = ShadowDialog.getLatestDialog();
        // Idling lets the dialog lay out before any sizes are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The message is taken as the first child of the layout that holds the OK button.
        TextView message = (TextView) ((ViewGroup) information.findViewById(R.id.okbtn).getParent()).getChildAt(0);
        // The laid-out text must fit inside the view's height minus its top and bottom padding, so
        // no line is cut off.
        assertTrue(message.getLayout().getHeight() <= message.getHeight() - message.getTotalPaddingTop() - message.getTotalPaddingBottom());
    }

    @Test
    public void returnFromListenerSettingsTurnsChosenToggleOnAndOffersAutoStart() {
        // This brand, together with the security app installed below, leads the screen to offer an
        // auto-start screen.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        // Only the business app is installed, so only its toggle can turn on.
        install("com.whatsapp.w4b");
        install("com.miui.securitycenter");
        ShadowSettings.setCanDrawOverlays(true);
        ChatHeadStartActivity activity = start();

        // Coming back without access: no toggle turns on.
        click(activity, R.id.whatsappbusinessonoff);
        clickInLatestDialog(R.id.okbtn);
        // OK in the notification dialog goes to listener settings; pausing, stopping, restarting
        // and resuming imitates coming back from them.
        controller.pause().stop().restart().resume();
        assertEquals("Please allow notification access permission", ShadowToast.getTextOfLatestToast());
        assertFalse(flag("com.whatsappbusiness"));

        click(activity, R.id.whatsappbusinessonoff);
        Dialog notification = clickInLatestDialog(R.id.okbtn);
        // Access is granted while the user is away, so on return only the toggle that was tapped
        // turns on.
        grantAccess();
        controller.pause().stop().restart().resume();
        assertTrue(flag("com.whatsappbusiness"));
        assertFalse(flag("com.whatsapp"));
        assertEquals(R.mipmap.switch_on, shown(activity.whatsAppBusinessToggle));

        // After the return a new dialog is shown, not the notification one: the auto-start offer.
        assertTrue(ShadowDialog.getLatestDialog() != notification);
        clickInLatestDialog(R.id.okbtn);
        // peek leaves the entry in place, so the following get can still read its request code;
        // the intent names the installed security app's auto-start screen.
        Intent autoStart = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(103, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), autoStart.getComponent());
        // The auto-start screen's result (103) leaves the toggle on.
        shadowOf(activity).receiveResult(autoStart, Activity.RESULT_OK, null);
        assertTrue(flag("com.whatsappbusiness"));
    }

    @Test
    public void drawerAndButtonsOpenTheirScreens() {
        ChatHeadStartActivity activity = start();
        // The drawer's information item opens the tutorial and sets the static howToUseOpened
        // flag.
        click(activity, R.id.information_ly);
        assertEquals(ChatHeadHowToUseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ChatHeadStartActivity.howToUseOpened);
        click(activity, R.id.privacypolicy_ly);
        assertEquals(ChatHeadPolicyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.chathistory_btn);
        assertEquals(ChatHeadHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.settings_btn);
        assertEquals(ChatHeadSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The store listing for this package, which both rate and share use.
        String listing = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        click(activity, R.id.rateapp_ly);
        // Opened from the drawer, the rate dialog hides its later button; rate closes the dialog
        // and opens the listing.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.later_btn).getVisibility());
        assertFalse(clickInLatestDialog(R.id.rate_btn).isShowing());
        assertEquals(listing, shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, R.id.shareapps_ly);
        // Share opens a chooser that wraps a send intent whose text ends with the listing link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(listing));
    }

    @Test
    public void previewNeedsAToggleThenCachesItsIntentAndShowsAMessage() {
        ChatHeadStartActivity activity = start();
        // The preview's key has the same package#sender form that chat heads use, with the app
        // name as the sender.
        String key = "dc#" + activity.getString(R.string.app_name);
        // With no toggle on, the preview shows a toast and caches nothing.
        click(activity, R.id.preview_chat);
        assertEquals("Start service to open preview", ShadowToast.getTextOfLatestToast());
        assertFalse(NotificationCache.contentIntents.containsKey(key));

        String[] shown = new String[1];
        // A subclass that records the key and the message instead of drawing a chat head; it is
        // only assigned to the static field the preview calls through.
        ChatHeadNotificationService.chatHeadService = new ChatHeadService() {
            @Override
            public void showMessage(String k, Spannable message, Long time, byte[] picture, boolean animate) {
                shown[0] = k + " " + message;
            }
        };
        // One toggle turned on is enough to allow the preview.
        ChatHeadPrefs.putBoolean(app, ChatHeadPrefs.prefsName, "com.whatsappbusiness", true);
        click(activity, R.id.preview_chat);
        // The cached PendingIntent reopens this start screen and is immutable.
        ShadowPendingIntent content = shadowOf(NotificationCache.contentIntents.get(key));
        assertEquals(ChatHeadStartActivity.class.getName(), content.getSavedIntent().getComponent().getClassName());
        assertTrue(content.isImmutable());
        assertTrue(shown[0].startsWith(key + " "));
    }

    @Test
    public void backShowsRateDialogFirstThenExitDialog() {
        ChatHeadStartActivity activity = start();
        click(activity, R.id.drawer_btn);
        settle(activity.drawerLayout);
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Back first closes the open drawer and shows no new dialog, so the count stays at the one
        // first-run dialog.
        activity.onBackPressed();
        settle(activity.drawerLayout);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The next back offers the rate dialog with its later button shown, and later closes it.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.later_btn).getVisibility());
        assertFalse(clickInLatestDialog(R.id.later_btn).isShowing());
        // After that, back shows the exit dialog: no keeps the activity open and yes finishes it.
        activity.onBackPressed();
        assertFalse(clickInLatestDialog(R.id.no).isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        clickInLatestDialog(R.id.yes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateNowStopsOfferingTheRateDialog() {
        ChatHeadStartActivity activity = start();
        activity.onBackPressed();
        // Rate now opens the listing and stores show_never = 1 in the apprater preferences.
        clickInLatestDialog(R.id.rate_btn);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, app.getSharedPreferences("apprater", 0).getInt("show_never", 0));

        // On a new start screen the first back goes straight to the exit dialog, which holds the
        // yes button.
        start().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.yes) != null);
    }
}
