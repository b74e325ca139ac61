/*
 * Runs the app in Robolectric, its host here, as a user would (not a test; README gives the
 * command): -Dimage (default stubs/sample.png), -Daction=main|send|view (default main) and
 * -Dsteps, a list split by ';' of: x,y (tap), x,y,L (long press), menu:ID, type:TEXT, ok, cancel,
 * back. It prints what the user sees and gets, and saves the screen as target/screen.png.
 */
package com.rentenia.chessocrpict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs CamaraView once as a scripted session. Host starts it with the chosen action and image, and
 * each step from the steps property is applied as a touch, menu click, dialog entry or back press.
 * After the start and after every step, report prints what changed on screen, and intents prints
 * and drains the activities started. The fields keep what report printed last, so only changes
 * appear. At the end it prints the result if the app finished, then the title, clipboard and PGN
 * file, and draws the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * How many toasts have been printed so far; compared with the shadow's total to find new ones.
     */
    private int toasts;
    /**
     * The last dialog printed, so the same dialog is not printed twice.
     */
    private Dialog dialog;
    /**
     * The FEN of the last shown board, or null when no board was shown.
     */
    private String board;

    @Test
    public void run() throws Exception {
        // An action value such as send becomes android.intent.action.SEND.
        String action = "android.intent.action." + System.getProperty("action", "main").toUpperCase();
        Uri image = Uri.fromFile(new File(System.getProperty("image", "stubs/sample.png")).getAbsoluteFile());
        ActivityController<CamaraView> controller = Host.start(action, image);
        CamaraView activity = controller.get();
        report(activity);
        intents(controller);
        // An empty property gives one empty step, which is skipped; once the app is finishing, all
        // further steps are skipped too.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty() || activity.isFinishing()) {
                continue;
            }
            System.out.println("> " + step);
            // Splits at the first comma or colon only, so type:a:b types "a:b"; touch coordinates
            // are split again further down.
            String[] parts = step.split("[,:]", 2);
            // Taken before the step acts, so type, ok, cancel and back work on the dialog that is
            // already open.
            AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
            if (step.startsWith("menu:")) {
                shadowOf(activity).clickMenuItem(Integer.parseInt(parts[1]));
            } else if (step.startsWith("type:")) {
                ((EditText) shadowOf(open).getView()).setText(parts[1]);
            } else if (step.equals("ok") || step.equals("cancel")) {
                open.getButton(step.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            } else if (step.equals("back")) {
                if (open != null && open.isShowing()) {
                    open.cancel();
                } else {
                    activity.onBackPressed();
                }
            } else {
                String[] xy = step.split(",");
                // Any third field, whatever its value, makes the touch a long press.
                Host.touch(activity, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), xy.length > 2);
            }
            ShadowLooper.idleMainLooper();
            report(activity);
            intents(controller);
        }
        if (activity.isFinishing()) {
            // Pausing lets the activity set its result on leaving, as after a completion, before
            // the result is read.
            controller.pause();
            boolean ok = shadowOf(activity).getResultCode() == Activity.RESULT_OK;
            System.out.println(ok ? "result: RESULT_OK, EXTRA_TEXT " + shadowOf(activity).getResultIntent()
                    .getStringExtra(Intent.EXTRA_TEXT) : "result: RESULT_CANCELED");
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("title: " + activity.getTitle());
        System.out.println("clipboard: " + clipboard.getText());
        System.out.println("PGN file " + activity.pgnFile.getName() + ":\n" + new String(Files.readAllBytes(activity.pgnFile.toPath())));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/screen.png");
    }

    /** Prints the board, the toasts and the dialog that appeared since the last step. */
    private void report(CamaraView activity) {
        String shown = activity.overlay != null && activity.overlay.isBoardVisible() ? activity.preview.fen : null;
        // A board is printed only when it differs from the last one; because board also takes null
        // while hidden, the same FEN shown again later is printed again.
        if (shown != null && !shown.equals(board)) {
            System.out.println("board: " + shown);
        }
        board = shown;
        // Each new toast adds one line carrying the text of the latest toast.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is printed once, and only while it is still showing.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            System.out.println("dialog: " + shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage());
        }
    }

    /** Prints each intent the app started; the settings screen's is shown as the app's own. */
    private static void intents(ActivityController<CamaraView> controller) {
        Intent started;
        // getNextStartedActivity removes each intent it returns, so the loop drains them and the
        // next call prints only new ones.
        while ((started = shadowOf(controller.get()).getNextStartedActivity()) != null) {
            // For choosers, the wrapped intent and its extras are printed too.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("intent started: " + started.toUri(0) + (inner == null ? "" : " for " + inner.toUri(0)
                    + (inner.getExtras() == null ? "" : " " + inner.getExtras())));
            // For the app's settings action, the preference screen is built and listed here, then
            // the app is brought back.
            if ("com.example.chessocrpict.PREFERENCE".equals(started.getAction())) {
                settings(controller, started);
            }
        }
    }

    /** The settings screen, as the preference activity shows it, then back to the app. */
    private static void settings(ActivityController<CamaraView> app, Intent intent) {
        // The app is paused and stopped as it would be when another activity covers it, so the
        // restart and resume below follow the usual order.
        app.pause().stop();
        PreferenceActivity screen = Robolectric.buildActivity(preference.class, intent).setup().get();
        PreferenceScreen preferences = screen.getPreferenceScreen();
        for (int i = 0; i < preferences.getPreferenceCount(); i++) {
            System.out.println("setting: " + preferences.getPreference(i).getTitle() + " ("
                    + preferences.getPreference(i).getKey() + ")");
        }
        screen.finish();
        app.restart().resume();
        // The resumed preview's surface must be set up again, as Host does after a start.
        Host.surfaceUp(app.get());
    }
}
