/*
 * Robolectric tests that drive MainActivity through its controller and check the word-tapping
 * game, its saved level, progress markers, music and end-of-run flow. setUp pauses the
 * Choreographer, gives every MediaPlayer a media length, records each created player, then calls
 * launch(), which swaps in a fresh controller and activity. Helpers read tile letters, move the
 * paused main looper's clock in fixed steps, read and write the level under key "SC", and read the
 * private fields backgroundMusic and interstitialAd by reflection. tap() and spell() wait through
 * deals until the wanted letter is on a showing tile, so every test that types must first tap
 * Start (textView3).
 */
package com.mivavia.bubblemash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.prefs.store.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The thirteen letter tiles in a fixed order; dealt() joins their texts in this order, so its
     * result is only compared with another dealt() result.
     */
    private static final int[] TILES = {R.id.a, R.id.b, R.id.c, R.id.d, R.id.e, R.id.f, R.id.g, R.id.h,
            R.id.i, R.id.j, R.id.k, R.id.l, R.id.m};
    /**
     * Replaced on every launch(); all helpers read through the current activity, so a test that
     * relaunches sees only the new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Every MediaPlayer created since the last launch(), in creation order; a test takes the last
     * entry as the player the latest action created.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Host settings: the deal loop never lets setup() return with a running Choreographer, and
        // MediaPlayer.create needs media info. A long track keeps the music player unchanged.
        ShadowChoreographer.setPaused(true);
        // Duration 600000 ms with no preparation delay; tests that need a track to end set a
        // shorter length before the players are created, e.g. 500 ms in
        // musicRepeatsAndStopsWithTheActivity.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launch();
    }

    private void launch() {
        // Cleared first, so assertOnlyCurrentMusicLives never checks players left over from an
        // earlier activity, such as the one destroyed in levelIsKeptAcrossLaunches.
        players.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private TextView textView(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return textView(id).getText().toString();
    }

    /**
     * Joins all tile letters so that two reads can show whether any deal ran between them.
     */
    private String dealt() {
        StringBuilder letters = new StringBuilder();
        for (int id : TILES) {
            letters.append(text(id));
        }
        return letters.toString();
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that has come due, so
     * deals, flashes and track ends happen only inside these calls.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns "1" when nothing is stored, which is the level whose word is AIM in these tests.
     */
    private static String storedLevel() {
        return PrefStore.with(RuntimeEnvironment.getApplication()).get("SC").orDefault("1").read();
    }

    /**
     * Tests call this after launch but before Start, and the word shown after Start follows it:
     * "3" gives WIN and "4" gives JOY.
     */
    private static void storeLevel(String level) {
        PrefStore.with(RuntimeEnvironment.getApplication()).put("SC").value(level).save();
    }

    private MediaPlayer music() {
        return ReflectionHelpers.getField(activity, "backgroundMusic");
    }

    /**
     * Every earlier background-music player must have reached END, and the current one must be
     * playing, so exactly one track is live; bubble players are skipped by the resource check.
     */
    private void assertOnlyCurrentMusicLives() {
        for (MediaPlayer player : players) {
            if (player != music() && shadowOf(player).getSourceResId() == R.raw.background) {
                assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            }
        }
        assertTrue(music().isPlaying());
    }

    // A tapped tile stays INVISIBLE, and shows again (drawn and tappable) once its next swing is set.
    private boolean showing(TextView tile) {
        return tile.getVisibility() == View.VISIBLE || tile.getAnimation() != null;
    }

    /** Taps the first showing tile with the letter, waiting for deals until one holds it. */
    private TextView tap(char letter) {
        // Up to 500 deals of 850 ms each, 425 s of looper time, before failing; each pass scans in
        // TILES order, so the first matching showing tile wins.
        for (int deal = 0; deal < 500; deal++) {
            for (int id : TILES) {
                TextView tile = textView(id);
                if (tile.getText().toString().equals("" + letter) && showing(tile)) {
                    tile.performClick();
                    return tile;
                }
            }
            // One deal interval, so each new pass sees a freshly dealt row.
            idle(850);
        }
        throw new AssertionError("no tile dealt " + letter);
    }

    private void spell(String word) {
        for (char letter : word.toCharArray()) {
            tap(letter);
        }
        // Lets the work posted after the last letter run, so callers can check the stored level
        // and progress panel at once.
        idle(200);
    }

    private boolean finished(int markerId) {
        GradientDrawable marker = (GradientDrawable) view(markerId).getBackground();
        // The marker's fill is compared by its default colour; it equals level_done only for a
        // finished level.
        return marker.getColor().getDefaultColor() == activity.getColor(R.color.level_done);
    }

    @Test
    public void launchDealsAllowedLettersAndCoversTheBoard() {
        assertEquals(View.VISIBLE, view(R.id.relative1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.textView3).getVisibility());
        assertEquals(View.GONE, view(R.id.relative).getVisibility());
        assertEquals(View.GONE, view(R.id.center).getVisibility());
        // F to J get their first letters 850 ms after launch; from then on a row is dealt every
        // 850 ms, each deal swapping the tiles' swing sets.
        Animation swing = view(R.id.a).getAnimation();
        for (int deal = 0; deal < 40; deal++) {
            idle(850);
            // A new swing set on every 850 ms step proves that each step dealt; 40 steps cover 34
            // s.
            assertNotSame(swing, view(R.id.a).getAnimation());
            swing = view(R.id.a).getAnimation();
            for (int id : TILES) {
                String letter = text(id);
                assertEquals(1, letter.length());
                // Each letter must be a single capital outside GHPQSVXZ; the letter itself is the
                // failure message.
                assertTrue(letter, letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z' && !"GHPQSVXZ".contains(letter));
                assertNotNull(view(id).getAnimation());
            }
        }
    }

    @Test
    public void introShowsUntilGotchaIsTapped() {
        assertEquals(View.VISIBLE, view(R.id.intsMoti).getVisibility());
        view(R.id.intrGotcha).performClick();
        assertEquals(View.GONE, view(R.id.intsMoti).getVisibility());
        assertEquals(View.GONE, view(R.id.intrGotcha).getVisibility());
        // The new activity still hides the intro, so the dismissal must outlast the first activity
        // object.
        launch();
        assertEquals(View.GONE, view(R.id.intsMoti).getVisibility());
        assertEquals(View.GONE, view(R.id.intrGotcha).getVisibility());
    }

    @Test
    public void startShowsTheWordAndFlashesItsFirstLetter() {
        view(R.id.textView3).performClick();
        assertEquals("AIM", text(R.id.textView2));
        assertEquals(View.VISIBLE, view(R.id.center).getVisibility());
        assertEquals("A", text(R.id.center));
        assertEquals(View.GONE, view(R.id.relative1).getVisibility());
        // 900 ms is enough for the first-letter flash to end and hide center.
        idle(900);
        assertEquals(View.GONE, view(R.id.center).getVisibility());
    }

    @Test
    public void tappingTheNextLetterTypesIt() {
        view(R.id.textView3).performClick();
        // Only players created from here on get 100 ms, so the bubble sound ends within the later
        // idle(200) while the launch music keeps its long length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        TextView tile = tap('A');
        assertEquals(View.INVISIBLE, tile.getVisibility());
        MediaPlayer bubble = players.get(players.size() - 1);
        assertEquals(R.raw.bubble, shadowOf(bubble).getSourceResId());
        assertTrue(bubble.isPlaying());
        Spanned word = (Spanned) textView(R.id.textView2).getText();
        assertEquals("AIM", word.toString());
        // Exactly the typed prefix is coloured: the span covers 0 to 1, the "A" of "AIM".
        ForegroundColorSpan typed = word.getSpans(0, word.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, word.getSpanStart(typed));
        assertEquals(1, word.getSpanEnd(typed));
        assertEquals("I", text(R.id.center));
        assertEquals(View.VISIBLE, view(R.id.center).getVisibility());
        idle(200);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bubble).getState());
    }

    @Test
    public void wrongTilesAndTilesBeforeStartDoNothing() {
        // Before Start, every tap is ignored: each tile stays VISIBLE and no word is set.
        for (int id : TILES) {
            view(id).performClick();
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals("", text(R.id.textView2));
        view(R.id.textView3).performClick();
        for (int id : TILES) {
            if (!text(id).equals("A")) {
                view(id).performClick();
                assertEquals(View.VISIBLE, view(id).getVisibility());
            }
        }
        // A wrong tap adds no coloured span, and center still asks for "A".
        assertFalse(textView(R.id.textView2).getText() instanceof Spanned);
        assertEquals("A", text(R.id.center));
    }

    @Test
    public void finishingAWordStoresTheLevelAndShowsProgress() {
        view(R.id.textView3).performClick();
        spell("AIM");
        // Finishing level 1's word stores the next level, "2".
        assertEquals("2", storedLevel());
        assertEquals(View.VISIBLE, view(R.id.relative).getVisibility());
        assertTrue(finished(R.id.one));
        assertFalse(finished(R.id.two));
        view(R.id.play).performClick();
        assertEquals(View.GONE, view(R.id.relative).getVisibility());
        assertEquals("FUN", text(R.id.textView2));
    }

    @Test
    public void markersMatchTheLevelsFinished() {
        storeLevel("3");
        view(R.id.textView3).performClick();
        spell("WIN");
        assertEquals("4", storedLevel());
        assertTrue(finished(R.id.one) && finished(R.id.two) && finished(R.id.three));
        assertFalse(finished(R.id.four));
        view(R.id.play).performClick();
        assertEquals("JOY", text(R.id.textView2));
    }

    @Test
    public void finishingTheRunShowsTheAdAndReplayStartsAgain() {
        // Level 4 gives JOY; finishing COOL, the word after it, ends the run: the level goes back
        // to "1" and a new background track replaces the stopped one.
        storeLevel("4");
        view(R.id.textView3).performClick();
        spell("JOY");
        assertTrue(finished(R.id.four));
        view(R.id.play).performClick();
        MediaPlayer before = music();
        spell("COOL");
        assertFalse(before.isPlaying());
        assertNotSame(before, music());
        assertTrue(music().isPlaying());
        assertEquals("1", storedLevel());
        // On a device the shown ad stops the activity, and closing it starts the activity and
        // calls onAdClosed(): still one track plays.
        controller.pause().stop().start().resume();
        ((InterstitialAd) ReflectionHelpers.getField(activity, "interstitialAd")).show();
        assertOnlyCurrentMusicLives();
        assertEquals(View.GONE, view(R.id.relative).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so only its positive button leads to the replay.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dismissal and the restart posted by the button run.
        idle(20);
        assertFalse(dialog.isShowing());
        assertEquals("AIM", text(R.id.textView2));
        for (int id : new int[]{R.id.one, R.id.two, R.id.three, R.id.four}) {
            assertFalse(finished(id));
        }
    }

    @Test
    public void levelIsKeptAcrossLaunches() {
        view(R.id.textView3).performClick();
        spell("AIM");
        // Destroying and relaunching keeps the stored "2", so Start shows FUN instead of AIM.
        controller.pause().stop().destroy();
        launch();
        view(R.id.textView3).performClick();
        assertEquals("FUN", text(R.id.textView2));
    }

    @Test
    public void musicRepeatsAndStopsWithTheActivity() {
        // A 500 ms track ends within idle(600); launching again makes the music player take this
        // length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        launch();
        MediaPlayer first = music();
        assertEquals(R.raw.background, shadowOf(first).getSourceResId());
        assertTrue(first.isPlaying());
        idle(600);
        // When a track ends, the activity plays a new player, and assertOnlyCurrentMusicLives
        // checks that the ended one was released.
        assertNotSame(first, music());
        assertOnlyCurrentMusicLives();
        // Stopping the activity must stop the track that is current at that moment.
        controller.pause().stop();
        assertFalse(music().isPlaying());
    }

    @Test
    public void backEndsTheTask() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // The deal loop ends with the task.
        String letters = dealt();
        // 1700 ms spans two deal intervals, yet no tile letter changes after finishing.
        idle(1700);
        assertEquals(letters, dealt());
    }
}
