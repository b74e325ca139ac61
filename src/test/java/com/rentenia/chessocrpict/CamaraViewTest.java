/*
 * One test for each job of the app (../shared/JOBS.md), through CamaraView as Robolectric builds
 * it from its intent, on diagrams drawn to the recogniser stand-in's convention.
 */
package com.rentenia.chessocrpict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives CamaraView end to end through Robolectric. Each test starts it with a drawn diagram by
 * the send, view or launcher path, then taps or long-presses the preview, picks menu items or
 * answers dialogs, and checks what the user would see or get. The static helpers are shared with
 * RulesTest, and they rely on one layout: a tap on the left half of the preview recognises or
 * hides the board, and a tap on one of three bands of the right half acts on it. Tests read
 * CamaraView's preview, overlay, pgnFile and statsFile fields directly, and they read toasts,
 * dialogs, the clipboard and started intents through Robolectric shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class CamaraViewTest {
    /**
     * The placement has both kings on their home squares and rooks in all four corners, so
     * completing it yields the full KQkq castling field seen in COMPLETED.
     */
    static final String SAMPLE = "r2qk2r/8/2n5/2b1p3/4P3/5N2/8/R2QK2R";
    /**
     * The result of completing SAMPLE with the middle band: white to move, all castling rights, no
     * en passant square, halfmove clock 0 and move 1.
     */
    static final String COMPLETED = SAMPLE + " w KQkq - 0 1";

    /**
     * Draws the placement to diagram.png in the app's cache folder and starts CamaraView as if
     * another app had shared that image. Host.draw always uses the same file name, so each call
     * overwrites the previous picture.
     */
    static ActivityController<CamaraView> send(String placement) throws IOException {
        return Host.start(Intent.ACTION_SEND, Host.draw(RuntimeEnvironment.getApplication().getCacheDir(), placement));
    }

    /**
     * Taps at a quarter of the width and half the height, the middle of the preview's left half;
     * on an 800 by 480 preview that is (200, 240). Depending on the state, this recognises the
     * picture or hides a shown board.
     */
    static void tapBoard(CamaraView activity) {
        Host.touch(activity, activity.preview.getWidth() / 4f, activity.preview.getHeight() / 2f, false);
    }

    /**
     * Same point as tapBoard, but Host holds the finger down for the long-press timeout plus 100
     * ms before lifting it.
     */
    static void longPressBoard(CamaraView activity) {
        Host.touch(activity, activity.preview.getWidth() / 4f, activity.preview.getHeight() / 2f, true);
    }

    /** Recognises the diagram and completes it with white to move. */
    static CamaraView completed(String placement) throws IOException {
        CamaraView activity = send(placement).get();
        tapBoard(activity);
        // Band 1 is the middle third of the right half, which Host taps at half the height, the
        // same row as tapBoard; it completes the position with white to move.
        Host.tapBand(activity, 1);
        return activity;
    }

    static String clipboard(CamaraView activity) {
        // Completion writes the FEN to the clipboard, so tests read the clipboard's current text
        // as the completed FEN.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    static String pgn(CamaraView activity) throws IOException {
        // Reads the whole current PGN file. The file must already exist or readAllBytes throws, so
        // this also checks that CamaraView created it.
        return new String(Files.readAllBytes(activity.pgnFile.toPath()));
    }

    /** Makes an app that answers intents like the given one. */
    static void installAppFor(Intent intent) {
        // The package and class names only have to be consistent. Once this entry is registered,
        // the package manager resolves any intent matching the given one to it, so the app finds
        // an installed handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.chess";
        info.activityInfo.name = "org.example.chess.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static void installChessBase() {
        PackageInfo chessBase = new PackageInfo();
        chessBase.packageName = "chessbase.android.chessdb";
        // Installs only a package record under this name, which is enough for an installed-package
        // check; no activity is added.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chessBase);
    }

    static void menu(CamaraView activity, int id) {
        // Clicks the options-menu item with this id through the activity shadow, as a user's
        // choice from the menu would.
        shadowOf(activity).clickMenuItem(id);
    }

    static void answerDialog(String text, int button) {
        // Acts on whichever alert dialog was shown last, so the menu item that opens the dialog
        // must be clicked first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pass null for dialogs without a text field, such as the clear confirmation; otherwise
        // the dialog's custom view is taken to be an EditText.
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(button).performClick();
        // Runs whatever the button's handler posted to the main looper before the test checks its
        // effects.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherOpensPickerLoadsPickedImageAndClosesWhenBackedOut() throws IOException {
        CamaraView activity = Host.start(Intent.ACTION_MAIN,
                Host.draw(RuntimeEnvironment.getApplication().getCacheDir(), SAMPLE)).get();
        // The started intent is a chooser; the actual picker request travels inside it as
        // EXTRA_INTENT.
        Intent picker = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        tapBoard(activity);
        assertEquals(SAMPLE, activity.preview.fen);

        // With a null image, Host answers the picker with RESULT_CANCELED, and the app must then
        // close.
        assertTrue(Host.start(Intent.ACTION_MAIN, null).get().isFinishing());
    }

    @Test
    public void imageFromAnotherAppBySendOrView() throws IOException {
        CamaraView sent = send("4k3/8/8/8/8/8/8/4K3").get();
        tapBoard(sent);
        assertEquals("4k3/8/8/8/8/8/8/4K3", sent.preview.fen);

        CamaraView viewed = Host.start(Intent.ACTION_VIEW,
                Host.draw(RuntimeEnvironment.getApplication().getCacheDir(), "8/8/8/3q4/8/8/8/7K")).get();
        tapBoard(viewed);
        assertEquals("8/8/8/3q4/8/8/8/7K", viewed.preview.fen);

        // README.md in the working folder exists but is not a picture, so decoding fails; the
        // activity finishes at once and says why in a toast.
        CamaraView unreadable = Host.start(Intent.ACTION_VIEW, Uri.fromFile(new File("README.md").getAbsoluteFile())).get();
        assertTrue(unreadable.isFinishing());
        assertEquals("The picture could not be read", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recognisesAtOnceAndDrawsBoardAndBands() throws IOException {
        // Both preferences must be committed before the start because the activity reads them as
        // it comes up. immediateRecog makes it recognise without a tap, and toastHelp adds the
        // hint toast.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("immediateRecog", true).putBoolean("toastHelp", true).commit();
        CamaraView activity = send(SAMPLE).get();
        assertTrue(activity.overlay.isBoardVisible());
        assertEquals(SAMPLE, activity.preview.fen);
        assertEquals("If the position is wrong, tap twice to recognise again", ShadowToast.getTextOfLatestToast());

        int width = activity.overlay.getWidth();
        int height = activity.overlay.getHeight();
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        activity.overlay.draw(new Canvas(screen));
        // The board's side is half of min(width, 2 * height), centred in the left half. On an 800
        // by 480 overlay, boardSize is 800, the board side 400 and one square 50, so the board
        // starts at x 0, y 40, and the pixel read is (52, 42): two pixels inside the second square
        // of the top rank.
        int boardSize = Math.min(width, 2 * height);
        assertEquals(Color.rgb(15, 168, 49), screen.getPixel((width / 2 - boardSize / 2) / 2 + boardSize / 16 + 2,
                (height - boardSize / 2) / 2 + 2));
        // Two pixels in from the right edge lies in the band column: black at the top band, white
        // at the middle band and black at the bottom band.
        assertEquals(Color.BLACK, screen.getPixel(width - 2, 2));
        assertEquals(Color.WHITE, screen.getPixel(width - 2, height / 2));
        assertEquals(Color.BLACK, screen.getPixel(width - 2, height - 2));
    }

    @Test
    public void frameWithoutPositionSaysSoAndCloses() throws IOException {
        // An empty placement draws only the gray ground, so no position can be found.
        CamaraView activity = send("8/8/8/8/8/8/8/8").get();
        tapBoard(activity);
        assertEquals("No position found in the picture", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void completingCopiesFenAppendsGameAndNextTapHidesBoard() throws IOException {
        CamaraView activity = completed(SAMPLE);
        assertEquals(COMPLETED, clipboard(activity));
        // The game is stored with its starting position in a FEN header tag.
        assertTrue(pgn(activity).contains("[FEN \"" + COMPLETED + "\"]"));
        // The board stays shown after completion; only the next tap on the left half hides it.
        assertTrue(activity.overlay.isBoardVisible());
        tapBoard(activity);
        assertFalse(activity.overlay.isBoardVisible());
    }

    @Test
    public void callerGetsFenAfterCompletionElseCanceled() throws IOException {
        CamaraView activity = completed(SAMPLE);
        // Back after a completion returns the completed FEN to the caller in EXTRA_TEXT.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(COMPLETED, shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));

        // A fresh start with no completion: menu item 5 leaves at once, and the caller gets
        // RESULT_CANCELED.
        CamaraView exited = send(SAMPLE).get();
        menu(exited, 5);
        assertTrue(exited.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(exited).getResultCode());
    }

    @Test
    public void longPressSendsFenToFenApp() throws IOException {
        // The handler is registered before the start, so the long press finds an app for the FEN
        // type and sends the FEN to it.
        installAppFor(new Intent(Intent.ACTION_SEND).setType("application/x-chess-fen"));
        CamaraView activity = completed(SAMPLE);
        longPressBoard(activity);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/x-chess-fen", sent.getType());
        assertEquals(COMPLETED, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void analyseSendsClipboardFenOrSaysNoApp() throws IOException {
        CamaraView activity = completed(SAMPLE);
        // With no handler registered, menu item 2 only shows a toast; after one is registered, the
        // same item sends the completed FEN.
        menu(activity, 2);
        assertEquals("No app to analyse a FEN is installed", ShadowToast.getTextOfLatestToast());

        installAppFor(new Intent(Intent.ACTION_SEND).setType("application/x-chess-fen"));
        menu(activity, 2);
        assertEquals(COMPLETED, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chessBaseGetsFenUriOrStorePage() throws IOException {
        CamaraView activity = completed(SAMPLE);
        menu(activity, 12);
        assertEquals("market://details?id=chessbase.android.chessdb", shadowOf(activity).getNextStartedActivity().getDataString());

        installChessBase();
        menu(activity, 12);
        assertEquals("fen://" + COMPLETED, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openShowsPgnFileInPgnAppOrSaysNoApp() throws IOException {
        CamaraView activity = send(SAMPLE).get();
        menu(activity, 6);
        assertEquals("No app to open a PGN file is installed", ShadowToast.getTextOfLatestToast());

        // The resolve entry matches both the file URI and the PGN type, because the intent sent by
        // menu item 6 carries both.
        installAppFor(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(activity.pgnFile), "application/x-chess-pgn"));
        menu(activity, 6);
        assertEquals(Uri.fromFile(activity.pgnFile), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void shareOffersPgnFileThroughChooser() throws IOException {
        CamaraView activity = send(SAMPLE).get();
        menu(activity, 13);
        // Menu item 13 wraps a share of the file in a chooser, and the file URI is the wrapped
        // intent's EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(activity.pgnFile), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void infoCountsPositionsInFile() throws IOException {
        CamaraView activity = completed(SAMPLE);
        // One completion appended one game, so the info dialog of menu item 7 counts 1 position in
        // the default file recogFigs.pgn.
        menu(activity, 7);
        assertEquals("Saving in recogFigs.pgn, which contains 1 positions.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void newFileBecomesCurrentUnlessCanceled() throws IOException {
        CamaraView activity = send(SAMPLE).get();
        // Menu item 8 asks for a file name; the negative button keeps the default file.
        menu(activity, 8);
        answerDialog("other", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("recogFigs.pgn", activity.pgnFile.getName());

        menu(activity, 8);
        // The app adds the .pgn extension to the typed name, and the new file receives the next
        // completed game.
        answerDialog("club", AlertDialog.BUTTON_POSITIVE);
        tapBoard(activity);
        Host.tapBand(activity, 1);
        assertEquals("club.pgn", activity.pgnFile.getName());
        assertTrue(pgn(activity).contains(COMPLETED));
    }

    @Test
    public void clearEmptiesFileUnlessCanceled() throws IOException {
        CamaraView activity = completed(SAMPLE);
        menu(activity, 9);
        // The clear confirmation has no text field, hence null; its negative button leaves the
        // game in place.
        answerDialog(null, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(pgn(activity).contains(COMPLETED));

        menu(activity, 9);
        answerDialog(null, AlertDialog.BUTTON_POSITIVE);
        // After confirming, the file still exists but holds no bytes.
        assertEquals("", pgn(activity));
    }

    @Test
    public void renameMovesCurrentFile() throws IOException {
        CamaraView activity = completed(SAMPLE);
        File old = activity.pgnFile;
        // Renaming through menu item 10 moves the file: the old path no longer exists, and its
        // games go with it.
        menu(activity, 10);
        answerDialog("games", AlertDialog.BUTTON_POSITIVE);
        assertEquals("games.pgn", activity.pgnFile.getName());
        assertFalse(old.exists());
        assertTrue(pgn(activity).contains(COMPLETED));
    }

    @Test
    public void settingsOpenPreferenceScreen() throws IOException {
        CamaraView activity = send(SAMPLE).get();
        menu(activity, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Resolving the started intent through the package manager shows that it targets the app's
        // own preference activity.
        ActivityInfo target = activity.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(preference.class.getName(), target.name);
        // Builds that activity from the same intent to count the top-level entries of its screen.
        PreferenceActivity screen = Robolectric.buildActivity(preference.class, intent).setup().get();
        assertEquals(5, screen.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void helpShowsAboutWithClickableLinks() throws IOException {
        CamaraView activity = send(SAMPLE).get();
        menu(activity, 4);
        // The about dialog's message view must use LinkMovementMethod for its single URL span to
        // respond to taps.
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) message.getText();
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void demoCountsRecognitionsInPreferencesAndStatsFile() throws IOException {
        CamaraView activity = send(SAMPLE).get();
        tapBoard(activity);
        // One recognition lowers the demo count to 24, and that number is kept in two places: the
        // activity's own preferences under demo_count and the first byte of the stats file.
        assertEquals("Demo recognitions left: 24", ShadowToast.getTextOfLatestToast());
        assertEquals(24, activity.getPreferences(0).getInt("demo_count", -1));
        try (FileInputStream stats = new FileInputStream(activity.statsFile)) {
            assertEquals(24, stats.read());
        }
        // While recognitions remain, nothing else is started, not even a store page.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
