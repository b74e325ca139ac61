/*
 * The rules that the jobs rest on: castling flags, the side from each band, the demo counter, the
 * pro title, the long press's store pages, the direct return, the rename that fails and the
 * settings' defaults.
 */
package com.rentenia.chessocrpict;

import static com.rentenia.chessocrpict.CamaraViewTest.SAMPLE;
import static com.rentenia.chessocrpict.CamaraViewTest.answerDialog;
import static com.rentenia.chessocrpict.CamaraViewTest.clipboard;
import static com.rentenia.chessocrpict.CamaraViewTest.completed;
import static com.rentenia.chessocrpict.CamaraViewTest.longPressBoard;
import static com.rentenia.chessocrpict.CamaraViewTest.pgn;
import static com.rentenia.chessocrpict.CamaraViewTest.send;
import static com.rentenia.chessocrpict.CamaraViewTest.tapBoard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks the rules the jobs rest on, using the same helpers as CamaraViewTest: which castling
 * flags a completed FEN gets, what each band does, how the demo count is kept and runs out, what a
 * pro package with a matching signature changes, where a long press goes with no handler app, when
 * the caller gets its answer, what a failed rename keeps, and which settings exist by default.
 * Each test first sets preferences, files or installed packages, then drives the activity with
 * taps and menu items.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The app-wide default preferences, which hold the settings screen's values; the demo count
     * lives in activity.getPreferences(0) instead.
     */
    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void castlingFlagsFromKingsAndRooksElseDash() throws IOException {
        // White king on e1 with a rook on h1 gives K; black king on e8 with a rook on a8 gives q.
        assertEquals("r3k3/8/8/8/8/8/8/4K2R w Kq - 0 1", clipboard(completed("r3k3/8/8/8/8/8/8/4K2R")));
        // "R2K3R" puts the white king on d1, so neither rook counts for white, and the black king
        // has no rook, so the field is a dash.
        assertEquals("4k3/8/8/8/8/8/8/R2K3R w - - 0 1", clipboard(completed("4k3/8/8/8/8/8/8/R2K3R")));
    }

    @Test
    public void bottomBandGivesBlackAndTopBandInvertsBoard() throws IOException {
        CamaraView activity = send(SAMPLE).get();
        tapBoard(activity);
        // The bottom band completes the position with black to move.
        Host.tapBand(activity, 2);
        assertEquals(SAMPLE + " b KQkq - 0 1", clipboard(activity));

        // The first tap hides the finished board, and the second recognises it again.
        tapBoard(activity);
        tapBoard(activity);
        // The top band leaves the board shown but turned; the middle band then completes it with
        // white to move.
        Host.tapBand(activity, 0);
        assertTrue(activity.overlay.isBoardVisible());
        Host.tapBand(activity, 1);
        // Reversing the placement character by character turns the board through 180 degrees: both
        // the rank order and each rank's squares flip, so a8's piece lands on h1.
        assertEquals(new StringBuilder(SAMPLE).reverse() + " w KQkq - 0 1", clipboard(activity));
    }

    @Test
    public void demoTakesSmallerCountAndEndsInFixedFenAndStorePage() throws IOException {
        // The stats file sits in DiagramFen under external storage. Writing the byte 1 makes its
        // count smaller than the one in preferences, and the test expects the smaller count to
        // apply.
        File stats = new File(Environment.getExternalStorageDirectory(), "DiagramFen/stats");
        stats.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stats)) {
            out.write(1);
        }
        CamaraView activity = send(SAMPLE).get();
        tapBoard(activity);
        // With the last recognition spent, the result is a fixed FEN rather than the drawn SAMPLE,
        // and the pro version's store page opens.
        assertEquals("r2qr1k1/p4pbp/bp3np1/3p4/8/BPN1P1P1/P1Q1NnBP/R2R2K1 w KQkq - 0 1", activity.preview.fen);
        assertEquals("market://details?id=com.example.chessocrpro",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Both counters are written back as 0.
        assertEquals(0, activity.getPreferences(0).getInt("demo_count", -1));
        try (FileInputStream in = new FileInputStream(stats)) {
            assertEquals(0, in.read());
        }

        // Hide the board, then try again: with no recognitions left, the action bar title reads
        // used up, and a new start shows the same title at once.
        tapBoard(activity);
        tapBoard(activity);
        assertEquals("DiagramFen demo (used up)", activity.getActionBar().getTitle());
        assertEquals("DiagramFen demo (used up)", send(SAMPLE).get().getTitle());
    }

    @Test
    public void proSignatureGivesProTitleAndNoCount() throws IOException {
        // Giving the app and the pro package the same signature is what makes them match.
        Signature signature = new Signature("0102");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {signature};
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.example.chessocrpro";
        pro.signatures = new Signature[] {signature};
        shadowOf(app.getPackageManager()).installPackage(pro);

        CamaraView activity = send(SAMPLE).get();
        assertEquals("DiagramFen Pro", activity.getTitle());
        tapBoard(activity);
        // No toast appears at all, so no demo count is shown or spent.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void longPressOpensStorePageWithoutApp() throws IOException {
        CamaraView activity = completed(SAMPLE);
        longPressBoard(activity);
        // By default a long press sends the FEN to a FEN app; with none installed, it opens this
        // store page instead.
        assertEquals("market://details?id=org.scid.android", shadowOf(activity).getNextStartedActivity().getDataString());

        settings().edit().putString("longpresscolouraction", "urifenintent").commit();
        tapBoard(activity);
        Host.tapBand(activity, 1);
        longPressBoard(activity);
        assertEquals("market://details?id=chessbase.android.chessdb",
                shadowOf(activity).getNextStartedActivity().getDataString());
        CamaraViewTest.installChessBase();
        tapBoard(activity);
        Host.tapBand(activity, 1);
        longPressBoard(activity);
        assertEquals("fen://" + SAMPLE + " w KQkq - 0 1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void directReturnAnswersCallerAtOnceAndLeavingAfterCompletionGivesFen() throws IOException {
        // With directReturnCaller on, completing alone finishes the activity with the FEN in
        // EXTRA_TEXT, whose key is the string used here.
        settings().edit().putBoolean("directReturnCaller", true).commit();
        CamaraView activity = completed(SAMPLE);
        assertTrue(activity.isFinishing());
        assertEquals(SAMPLE + " w KQkq - 0 1", shadowOf(activity).getResultIntent().getStringExtra("android.intent.extra.TEXT"));

        settings().edit().putBoolean("directReturnCaller", false).commit();
        ActivityController<CamaraView> left = send(SAMPLE);
        tapBoard(left.get());
        Host.tapBand(left.get(), 1);
        // With the setting off, the result is set when the activity leaves, here by a pause after
        // a completion.
        left.pause();
        assertEquals(Activity.RESULT_OK, shadowOf(left.get()).getResultCode());
    }

    @Test
    public void failedRenameKeepsCurrentFile() throws IOException {
        CamaraView activity = completed(SAMPLE);
        File old = activity.pgnFile;
        CamaraViewTest.menu(activity, 10);
        // The slashes name folders that do not exist, so the move fails, and the current file and
        // its game stay as they were.
        answerDialog("no/such/folder", AlertDialog.BUTTON_POSITIVE);
        assertEquals(old, activity.pgnFile);
        assertTrue(pgn(activity).contains(SAMPLE));
    }

    @Test
    public void settingsDefaultsAndNoSavingWithoutSavePgn() throws IOException {
        CamaraView activity = send(SAMPLE).get();
        SharedPreferences settings = settings();
        // Each fallback is the opposite of the expected value, so the asserts pass only if the
        // start stored these defaults.
        assertFalse(settings.getBoolean("toastHelp", true));
        assertFalse(settings.getBoolean("immediateRecog", true));
        assertTrue(settings.getBoolean("savePgn", false));
        assertFalse(settings.getBoolean("directReturnCaller", true));
        assertEquals("xfenintent", settings.getString("longpresscolouraction", null));

        // With savePgn off, a completion writes nothing, though the file still exists to be read.
        settings.edit().putBoolean("savePgn", false).commit();
        tapBoard(activity);
        Host.tapBand(activity, 1);
        assertEquals("", pgn(activity));
    }
}
