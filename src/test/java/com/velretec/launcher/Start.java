package com.velretec.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The launcher's start under Robolectric, its host here; not a test. Like Android, the host creates
 * LauncherApp and launches the manifest's launcher activity, on a device that reports arm64-v8a (or -Dabi), and prints
 * what the screen shows. -Dsteps="STEP; STEP; ..." then drives the app through its own views and prints the
 * screen after each step:
 *   click ID        taps the button with that R.id name: primary, play, check, local_apk, pause, settings
 *   type TEXT       types TEXT into the settings dialog's address field
 *   dialog LABEL    taps the shown dialog's button with that label, such as Opslaan
 *   pick FILE       answers the document picker with FILE; "pick" alone cancels it
 *   allow           the user allows installs from the launcher in Android's settings and comes back
 *   result STATUS   Android's installer reports PackageInstaller status STATUS for the recorded session
 *   wait            until the running job has ended; "sleep MS" lets MS milliseconds pass
 *   restart         LauncherApp.onCreate runs again and the activity is launched anew; files and settings stay
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    ActivityController<? extends Activity> controller;
    Activity activity;
    private Intent lastOpened;

    @Test public void start() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {System.getProperty("abi", "arm64-v8a")});
        launch();
        System.out.println(screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            step(step.trim());
            System.out.println("> " + step.trim() + "\n" + screen());
        }
    }

    /** Starts the activity that the manifest names for the launcher. */
    void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo.name;
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup();
        activity = controller.get();
        idle();
    }

    void step(String step) throws Exception {
        String verb = step.split(" ", 2)[0], argument = step.substring(verb.length()).trim();
        LauncherApp app = (LauncherApp) activity.getApplication();
        AlertDialog dialog = dialog();
        switch (verb) {
            case "click":
                activity.findViewById(ReflectionHelpers.getStaticField(R.id.class, argument)).performClick();
                break;
            case "type":
                ((EditText) dialog.findViewById(R.id.feed_url)).setText(argument);
                break;
            case "dialog":
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    if (dialog.getButton(which) != null && argument.contentEquals(dialog.getButton(which).getText())) {
                        dialog.getButton(which).performClick();
                    }
                }
                break;
            case "pick":
                shadowOf(activity).receiveResult(lastOpened, argument.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        argument.isEmpty() ? null : new Intent().setData(Uri.fromFile(new File(argument))));
                break;
            case "allow":
                controller.pause();
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                controller.resume();
                break;
            case "result":
                installerReports(Integer.parseInt(argument));
                break;
            case "wait": // the app's single job thread has finished the job, its last notifyChanged included
                ReflectionHelpers.<ExecutorService>getField(app, "executor").submit(() -> { }).get(30, TimeUnit.SECONDS);
                break;
            case "sleep":
                Thread.sleep(Long.parseLong(argument));
                break;
            case "restart":
                controller.pause().stop().destroy();
                app.onCreate();
                launch();
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
        idle();
    }

    /**
     * Delivers what Android's installer sends for the launcher's recorded session: the launcher's own result
     * intent (see LauncherApp.install) with the installer's session id, status and confirmation intent.
     */
    void installerReports(int status) {
        SharedPreferences prefs = activity.getSharedPreferences("launcher", Activity.MODE_PRIVATE);
        int id = prefs.getInt("installSession", -1);
        String nonce = prefs.getString("installNonce", null);
        activity.sendBroadcast(new Intent(activity, InstallReceiver.class)
                .setAction(activity.getPackageName() + ".INSTALL_RESULT")
                .setData(Uri.parse("velretec-install://session/" + nonce))
                .putExtra("expectedSession", id).putExtra("nonce", nonce)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
    }

    /** The dialog on top: the last shown that is still showing. */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        return null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** What the screen shows: its texts, buttons as [label] (disabled: [label: uit]), an open dialog, opened screens. */
    String screen() {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        AlertDialog dialog = dialog();
        if (dialog != null) {
            text.append("dialog:\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; lastOpened = opened) {
            text.append("opened: ").append(opened.getAction()).append('\n');
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.Button) {
            text.append('[').append(((TextView) view).getText()).append(view.isEnabled() ? "]\n" : ": uit]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
