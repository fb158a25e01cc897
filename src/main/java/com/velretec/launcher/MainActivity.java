/*
 * Builds a one-screen game launcher entirely in code, shows the shared LauncherApp model in its
 * views and passes taps on to that model. The activity registers as the model's observer in
 * onStart and detaches in onStop. Each changed() callback redraws the screen and, only while the
 * activity is resumed, launches any confirmation intent the model hands over. The primary button's
 * label in render and the branch taken in primaryAction follow the same order: play, then install
 * a ready APK, then pick a local file when the entry has no URL, then download. Permission to
 * install packages is sought through the system settings screen, and a flag saved across
 * recreation lets onResume continue the install when the user returns.
 */
package com.velretec.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

public final class MainActivity extends Activity implements LauncherApp.Observer {
    /**
     * Request codes for startActivityForResult. onActivityResult acts only on PICK_APK; the return
     * from the ALLOW_INSTALL settings screen is handled in onResume through waitingPermission.
     */
    private static final int PICK_APK = 11, ALLOW_INSTALL = 12;

    private static final int
            DARK = Color.rgb(16, 24, 22),
            PANEL = Color.rgb(23, 33, 30),
            GOLD = Color.rgb(210, 176, 109),
            INK = Color.rgb(237, 234, 219),
            MUTED = Color.rgb(168, 185, 169);

    /**
     * Taken from getApplication(), so the cast in onCreate requires the app's Application class to
     * be LauncherApp.
     */
    private LauncherApp model;
    private TextView version, notes, status, detail, error, amount;
    private ProgressBar progress;
    private Button primary, play, check, local, pause, settings;
    /**
     * resumed gates launching confirmation intents, waitingPermission marks that the
     * install-permission settings screen was opened, and checkedOnOpen limits the automatic update
     * check to one per activity, including after recreation.
     */
    private boolean resumed, waitingPermission, checkedOnOpen;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        model = (LauncherApp) getApplication();
        // Restoring both flags on recreation, such as a rotation, keeps a pending permission
        // return and avoids a second automatic update check.
        if (saved != null) {
            waitingPermission = saved.getBoolean("permission");
            checkedOnOpen = saved.getBoolean("checked");
        }
        // render writes to the view fields, so buildScreen must run first.
        buildScreen();
        render();
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding; at density 2.75, 20 dp gives 55 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(2), 1f);
        return view;
    }

    /**
     * A main button gets a gold fill with dark text; any other gets a panel fill with a green-grey
     * border and light text. Both get a white ripple over the shape.
     */
    private Button button(String label, int id, boolean main) {
        Button item = new Button(this);
        item.setId(id);
        item.setText(label);
        item.setAllCaps(false);
        item.setTextSize(15);
        item.setMinHeight(dp(50));
        item.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        item.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(main ? GOLD : PANEL);
        shape.setCornerRadius(dp(6));
        shape.setStroke(dp(1), main ? GOLD : Color.rgb(60, 78, 63));
        item.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(70, 255, 255, 255)), shape, null));
        // ColorStateList takes the first matching state set, so the disabled entry (state_enabled
        // negated) must come before the empty set that matches everything.
        item.setTextColor(new ColorStateList(
                new int[][] {new int[] { -android.R.attr.state_enabled }, new int[0]},
                new int[] {Color.rgb(123, 141, 127), main ? DARK : INK}));
        return item;
    }

    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    private void buildScreen() {
        final ScrollView page = new ScrollView(this);
        page.setFillViewport(true);
        page.setBackgroundColor(DARK);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(8), dp(20), dp(24));
        page.addView(root);
        // Pads the scroll view by the system bars, display cutout and keyboard, so content stays
        // clear of them. API 30 and up uses typed insets, which include the IME; older versions
        // fall back to system window insets. The insets are returned unconsumed.
        page.setOnApplyWindowInsetsListener((unused, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                page.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return windowInsets;
            }
            page.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                    windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
            return windowInsets;
        });

        // Stacks the header and tool row vertically when text is scaled above 1.15 or the screen
        // is under 360 dp wide; for example, a width of 340 dp stacks them.
        boolean narrow = getResources().getConfiguration().fontScale > 1.15f
                || getResources().getConfiguration().screenWidthDp < 360;

        final LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBaselineAligned(false);
        if (narrow) header.setOrientation(LinearLayout.VERTICAL);
        ImageView wordmark = new ImageView(this);
        wordmark.setImageResource(R.drawable.velretec_wordmark);
        wordmark.setContentDescription("Velretec");
        wordmark.setScaleType(ImageView.ScaleType.FIT_START);
        wordmark.setAdjustViewBounds(true);
        // When wide, a zero width with weight 1 lets the wordmark fill whatever space the settings
        // button leaves beside it.
        header.addView(wordmark, narrow
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, dp(54), 1f));
        wordmark.setMinimumHeight(dp(54));
        wordmark.setPadding(0, dp(6), dp(16), dp(6));
        settings = button("Instellingen", R.id.settings, false);
        header.addView(settings, new LinearLayout.LayoutParams(
                narrow ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        add(root, header, 0);

        FrameLayout hero = new FrameLayout(this);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The stream is closed by try-with-resources. Any failure to open or decode the asset
        // leaves a plain panel-coloured background instead of an image.
        try (InputStream source = getAssets().open("valley.png")) {
            image.setImageBitmap(BitmapFactory.decodeStream(source));
        } catch (Exception ignored) {
            image.setBackgroundColor(PANEL);
        }
        hero.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        View shade = new View(this);
        // A top-to-bottom gradient, nearly transparent to nearly opaque, darkens the lower image
        // so the overlaid title stays readable.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Color.argb(20, 10, 23, 15), Color.argb(245, 12, 24, 19)}));
        hero.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setPadding(dp(16), 0, dp(16), dp(15));
        TextView invitation = text("JOUW VOLGENDE AVONTUUR", 10, GOLD);
        invitation.setLetterSpacing(0.08f);
        overlay.addView(invitation);
        TextView title = text("Terug naar de vallei", 27, INK);
        title.setTypeface(Typeface.SERIF);
        add(overlay, title, 5);
        hero.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(166));
        heroParams.topMargin = dp(12);
        root.addView(hero, heroParams);

        version = text("Velretec", 23, INK);
        version.setTypeface(Typeface.SERIF);
        add(root, version, 22);
        notes = text("", 13, MUTED);
        add(root, notes, 8);
        status = text("", 16, INK);
        status.setId(R.id.status);
        status.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // A polite live region makes screen readers announce status changes without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(root, status, 23);
        detail = text("", 13, MUTED);
        add(root, detail, 5);
        error = text("", 13, Color.rgb(246, 181, 155));
        add(root, error, 5);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 gives per-mille resolution; render scales done/total into this range.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(GOLD));
        add(root, progress, 6);
        amount = text("", 12, MUTED);
        add(root, amount, 2);

        primary = button("Kies spel-APK", R.id.primary, true);
        add(root, primary, 14);
        play = button("Start geïnstalleerd spel", R.id.play, false);
        add(root, play, 9);

        LinearLayout tools = new LinearLayout(this);
        tools.setBaselineAligned(false);
        if (narrow) tools.setOrientation(LinearLayout.VERTICAL);
        check = button("Controleer updates", R.id.check, false);
        local = button("Kies lokaal APK", R.id.local_apk, false);
        tools.addView(check, narrow
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams localParams = narrow
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Stacked buttons are spaced with a top margin; side-by-side buttons with a left margin.
        if (narrow) localParams.topMargin = dp(9); else localParams.leftMargin = dp(9);
        tools.addView(local, localParams);
        add(root, tools, 9);
        pause = button("Pauzeren", R.id.pause, false);
        add(root, pause, 9);
        TextView legal = text("Privéplaytest  •  Launcher 0.1.0\nAanmelden voor online spel doe je in Velretec.", 11, MUTED);
        legal.setGravity(Gravity.CENTER);
        add(root, legal, 18);
        setContentView(page);

        primary.setOnClickListener(item -> primaryAction());
        play.setOnClickListener(item -> startGame());
        check.setOnClickListener(item -> model.checkUpdates());
        local.setOnClickListener(item -> chooseApk());
        // The status text is set at once as feedback; the next render replaces it with
        // model.status.
        pause.setOnClickListener(item -> {
            model.pause();
            status.setText("Bezig met pauzeren…");
        });
        settings.setOnClickListener(item -> settings());
    }

    /**
     * Does nothing while no available entry exists, which render also covers by disabling the
     * button. An exception, for example from installedVersion, is shown in a dialog instead of
     * propagating.
     */
    private void primaryAction() {
        try {
            if (model.available == null) return;
            // Install is chosen when a reinstall was requested or the installed version code is
            // older. An available code of 7 with 5 installed takes this branch; 7 with 7 installed
            // and no request starts the game.
            if (model.installRequested || model.installedVersion() < model.available.versionCode) {
                if (model.readyApk != null) requestInstall();
                else if (model.available.url.isEmpty()) chooseApk();
                else model.download();
            } else startGame();
        } catch (Exception failure) {
            showError(failure);
        }
    }

    private void startGame() {
        try {
            model.startGame();
        } catch (Exception failure) {
            showError(failure);
        }
    }

    private void chooseApk() {
        // Opens the system document picker with a wildcard type, while EXTRA_MIME_TYPES narrows it
        // to APK and generic binary files. The chosen URI arrives in onActivityResult.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/vnd.android.package-archive", "application/octet-stream"});
        startActivityForResult(pick, PICK_APK);
    }

    private void requestInstall() {
        // Installs straight away when installs from this app are already allowed; otherwise
        // explains why, and lets the user open the per-app unknown-sources settings screen.
        if (getPackageManager().canRequestPackageInstalls()) model.install();
        else new AlertDialog.Builder(this)
                .setTitle("Installeren toestaan")
                .setMessage("Android vraagt eenmalig toestemming om het spel vanuit Velretec Launcher te installeren. Daarna bevestig je de spelinstallatie.")
                .setNegativeButton("Later", null)
                .setPositiveButton("Instellingen openen", (dialog, option) -> {
                    // Set before launching settings so that onResume retries the install on
                    // return. It is cleared again if the settings screen cannot be launched.
                    waitingPermission = true;
                    try {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())), ALLOW_INSTALL);
                    } catch (Exception failure) {
                        waitingPermission = false;
                        showError(failure);
                    }
                })
                .show();
    }

    private void settings() {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(12), dp(24), dp(8));
        add(body, text("DOWNLOADSERVER", 11, GOLD), 0);
        EditText field = new EditText(this);
        field.setId(R.id.feed_url);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setText(model.feedUrl());
        field.setTextColor(INK);
        field.setTextSize(13);
        field.setHint("HTTPS-adres volgt later");
        field.setHintTextColor(MUTED);
        add(body, field, 8);
        add(body, text("Dit adres krijg je van de beheerder. Zonder downloadserver kun je het bestaande spel-APK kiezen.\n\nDownloads gebruiken de interne appopslag. Houd de launcher tijdens het downloaden open; een onderbroken internetdownload kun je hervatten.", 13, MUTED), 12);
        // All three buttons get null listeners here; Save and Reinstall are rebound in the show
        // listener so that a failed save shows an error while the dialog stays open.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Instellingen").setView(body)
                .setNegativeButton("Sluiten", null).setNeutralButton("Spel opnieuw installeren", null)
                .setPositiveButton("Opslaan", null).create();
        dialog.setOnShowListener(unused -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                try {
                    model.setFeedUrl(field.getText().toString());
                    dialog.dismiss();
                    // A non-empty address starts an update check; an empty one just redraws the
                    // screen.
                    if (!model.feedUrl().isEmpty()) model.checkUpdates(); else render();
                } catch (Exception failure) {
                    showError(failure);
                }
            });
            // Reinstall is enabled only with an available entry on a supported device, which the
            // listener below relies on when it reads model.available.url.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(
                    model.available != null && model.supportedDevice());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> {
                dialog.dismiss();
                // After marking the install as requested, this follows the same order as
                // primaryAction: install a ready APK, download from the URL, or pick a local file.
                model.requestInstallation();
                if (model.readyApk != null) requestInstall();
                else if (!model.available.url.isEmpty()) model.download();
                else chooseApk();
            });
        });
        dialog.show();
    }

    @Override public void changed() {
        // Model callbacks can arrive after the activity is finishing or destroyed; touching its
        // views or starting activities then is skipped.
        if (isFinishing() || isDestroyed()) return;
        render();
        if (resumed) {
            // The confirmation is taken only while resumed; otherwise it is left with the model
            // until onResume calls changed() again.
            Intent confirmation = model.takeConfirmation();
            if (confirmation != null) {
                try { startActivity(confirmation); }
                catch (Exception failure) { showError(failure); }
            }
        }
    }

    private void render() {
        // With no available entry only status and error are refreshed, and the other views keep
        // their earlier contents.
        if (model.available == null) {
            status.setText(model.status);
            error.setText(model.error);
            primary.setEnabled(false);
            return;
        }
        long installed = 0;
        String installedError = "";
        // If reading the installed version fails, installed stays 0, so the game counts as not
        // installed and the exception message replaces the model's error.
        try { installed = model.installedVersion(); }
        catch (Exception installError) { installedError = installError.getMessage(); }
        boolean current = installed >= model.available.versionCode;
        version.setText("Velretec " + model.available.version);
        String installedText = installed > 0 ? "Spel geïnstalleerd"
                : "Android • " + String.format(Locale.getDefault(), "%.0f MB", model.available.bytes / 1_000_000.0);
        notes.setText(installedText + "\n" + model.available.notes);
        status.setText(model.status);
        detail.setText(model.detail);
        error.setText(installedError.isEmpty() ? model.error : installedError);
        error.setVisibility(error.getText().length() > 0 ? View.VISIBLE : View.GONE);
        progress.setVisibility(model.busy ? View.VISIBLE : View.GONE);
        amount.setVisibility(model.busy ? View.VISIBLE : View.GONE);
        // With an unknown total the bar runs indeterminate while busy.
        progress.setIndeterminate(model.busy && model.total == 0);
        if (model.total > 0) {
            // done 25,000,000 of total 100,000,000 gives progress 250 of 1000 and the text "25.0 /
            // 100.0 MB".
            progress.setProgress((int) (model.done * 1000.0 / model.total));
            amount.setText(String.format(Locale.getDefault(), "%.1f / %.1f MB",
                    model.done / 1_000_000.0, model.total / 1_000_000.0));
        } else amount.setText("");
        // Label order matches primaryAction's branches, so the label names the action a tap will
        // take.
        primary.setText(current && !model.installRequested ? "Spelen"
                : model.readyApk != null ? "Installeren"
                : model.available.url.isEmpty() ? "Kies spel-APK" : "Downloaden");
        primary.setEnabled(!model.busy);
        play.setEnabled(!model.busy && installed > 0);
        check.setEnabled(!model.busy);
        local.setEnabled(!model.busy);
        settings.setEnabled(!model.busy);
        pause.setVisibility(model.busy ? View.VISIBLE : View.GONE);
        // Applied after the general enabling so that, on an unsupported device, this message and
        // the disabled buttons take precedence whatever the busy state.
        if (!model.supportedDevice()) {
            error.setVisibility(View.VISIBLE);
            error.setText("Het spel vereist een ARM64-toestel. Deze launcher kan wel updates controleren.");
            primary.setEnabled(false);
            local.setEnabled(false);
        }
    }

    private void showError(Exception failure) {
        // The dialog shows only the exception's message, which may be null and leave the body
        // empty.
        new AlertDialog.Builder(this).setTitle("Velretec").setMessage(failure.getMessage())
                .setPositiveButton("OK", null).show();
    }

    @Override protected void onStart() {
        super.onStart();
        // Pairs with detach in onStop, so the model notifies the activity only while it is
        // started.
        model.observe(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Set before changed() so a pending confirmation can launch in the same pass.
        resumed = true;
        if (waitingPermission) {
            waitingPermission = false;
            // Resumes the install only if permission was granted; if it was refused, the flag is
            // simply cleared.
            if (getPackageManager().canRequestPackageInstalls()) model.install();
        }
        changed();
        // Runs the automatic update check once, and only when a feed address is configured.
        if (!checkedOnOpen) {
            checkedOnOpen = true;
            if (!model.feedUrl().isEmpty()) model.checkUpdates();
        }
    }

    @Override protected void onPause() {
        // Cleared before super.onPause so that no confirmation is started once pausing begins.
        resumed = false;
        super.onPause();
    }

    @Override protected void onStop() {
        // An active download is paused when the activity truly stops, but not during a
        // configuration change such as a rotation.
        if (!isChangingConfigurations() && model.downloading) model.pause();
        model.detach(this);
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Saves the two flags that onCreate restores.
        state.putBoolean("permission", waitingPermission);
        state.putBoolean("checked", checkedOnOpen);
        super.onSaveInstanceState(state);
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Imports only when the picker returned OK together with a document URI; a cancelled pick
        // is ignored.
        if (code == PICK_APK && result == Activity.RESULT_OK && data != null && data.getData() != null)
            model.importApk(data.getData());
    }
}
