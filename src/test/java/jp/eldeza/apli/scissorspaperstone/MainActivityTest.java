/*
 * Drives MainActivity under Robolectric and checks the janken game end to end. Before resume
 * starts the game thread, launch swaps MainView's private holder for a Screen. The helpers then
 * tap buttons at fixed offsets from the display centre. Each check reads the texts of the next
 * frame as well as the coins and counts saved in shared preferences. checkRound judges each round
 * on its own from the CPU hand shown, so the random CPU choice needs no control, and each started
 * view's thread is stopped after every test.
 */
package jp.eldeza.apli.scissorspaperstone;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final List<String> HANDS = Arrays.asList("グー", "チョキ", "パー");
    private static final String DRAW = "あいこです";
    private static final String LOSS = "CPUの勝ちです";
    private static final String WIN = "あなたの勝ちです";

    /**
     * Holds every view launched in the test, so stopGames can end their threads even when an
     * assertion fails midway.
     */
    private final List<MainView> views = new ArrayList<>();
    private MainView view;
    private Screen screen;
    private int centerX;
    private int centerY;

    @After
    public void stopGames() {
        for (MainView started : views) {
            started.stopThread();
        }
    }

    @Test
    public void launchShowsScreen001WithSavedCoinsAndCounts() throws Exception {
        ActivityController<MainActivity> first = launch(true);
        assertTrue(thread().isAlive());
        assertEquals(screen001(10, 0, 0, 0), screen.shown());
        press(0);
        // Waits for the result frame, so the round has finished and been saved before the activity
        // is torn down.
        screen.shown();
        first.pause().stop().destroy();

        // The relaunch must show exactly what the pressed round saved, not the first-run defaults.
        int[] saved = saved();
        launch(true);
        assertEquals(screen001(saved[0], saved[1], saved[2], saved[3]), screen.shown());
    }

    @Test
    public void handButtonPlaysOneRoundAndSavesIt() throws Exception {
        launch(true);
        press(2);
        checkRound(new int[] {10, 0, 0, 0}, "パー", screen.shown());
    }

    @Test
    public void everyHandPairIsJudgedAndBookedByJanken() throws Exception {
        // A thousand coins keep the game clear of game over across up to 300 rounds, since each
        // loss costs one coin.
        save(1000, 0, 0, 0);
        launch(true);
        Set<String> pairs = new HashSet<>();
        // Cycles your hand through all three and stops once all nine pairs of CPU hand and your
        // hand have been seen; the 300-round cap bounds the random wait.
        for (int round = 0; pairs.size() < 9; round++) {
            assertTrue("hand pairs seen: " + pairs, round < 300);
            String you = HANDS.get(round % 3);
            int[] before = saved();
            press(round % 3);
            // The pair key is the CPU hand followed by yours, for example チョキグー.
            pairs.add(checkRound(before, you, screen.shown()) + you);
            // Rematch must return to screen 001 showing the counts just saved.
            pressRematch();
            int[] after = saved();
            assertEquals(screen001(after[0], after[1], after[2], after[3]), screen.shown());
        }
    }

    @Test
    public void touchesOutsideButtonsOrNotDownPlayNothing() throws Exception {
        launch(true);
        // The centre holds no button on screen 001. x-45 lies between グー and チョキ, and x-130 lies
        // left of グー. MOVE and UP over グー must be ignored, since only presses play.
        touch(ACTION_DOWN, centerX, centerY);
        touch(ACTION_DOWN, centerX - 45, centerY + 75);
        touch(ACTION_DOWN, centerX - 130, centerY + 75);
        touch(ACTION_MOVE, centerX - 90, centerY + 75);
        touch(ACTION_UP, centerX - 90, centerY + 75);
        assertEquals(screen001(10, 0, 0, 0), screen.shown());
        // No key was ever written, so not even the coin default has been saved.
        assertFalse(prefs().contains("coin"));
    }

    @Test
    public void rematchReturnsToScreen001WithTheNewCounts() throws Exception {
        launch(true);
        press(1);
        List<String> result = screen.shown();
        // A press off the rematch button, followed by an UP on it, must leave screen 002 as it
        // was.
        touch(ACTION_DOWN, centerX, centerY);
        touch(ACTION_UP, centerX, centerY + 75);
        assertEquals(result, screen.shown());
        pressRematch();
        int[] saved = saved();
        assertEquals(screen001(saved[0], saved[1], saved[2], saved[3]), screen.shown());
    }

    @Test
    public void gameOverRefillsTenCoinsAndKeepsTheCounts() throws Exception {
        // Zero coins make the launch land on the game-over screen with the stored counts.
        save(0, 2, 12, 3);
        launch(true);
        assertEquals(Arrays.asList("コイン：0", "勝ち数：2　負け数：12　あいこ数：3", "ゲームオーバー"),
                screen.shown());
        // A tap at グー's spot refills the coins to ten while wins, losses and draws stay.
        press(0);
        assertArrayEquals(new int[] {10, 2, 12, 3}, saved());
        assertEquals(screen001(10, 2, 12, 3), screen.shown());
    }

    @Test
    public void pauseEndsTheGameThreadAndResumeReloadsAndPlaysOn() throws Exception {
        // Robolectric's own holder gives no canvas, so the loop spins without a lock.
        ActivityController<MainActivity> controller = launch(false);
        MainThread first = thread();
        // Lets the game loop run a while before pausing.
        Thread.sleep(200);
        controller.pause();
        // The old thread has already finished by the time pause returns.
        assertEquals(Thread.State.TERMINATED, first.getState());

        // Values saved while paused show that resume reads the saved values again.
        save(5, 1, 2, 3);
        // A fresh Screen counts only the frames drawn by the resumed thread.
        screen = new Screen(centerX * 2, centerY * 2);
        field("holder").set(view, screen);
        controller.resume();
        // Resume starts a new thread rather than reusing the finished one.
        assertNotSame(first, thread());
        assertEquals(screen001(5, 1, 2, 3), screen.shown());
        press(0);
        checkRound(new int[] {5, 1, 2, 3}, "グー", screen.shown());
    }

    /** Starts MainActivity from the launcher intent; with a screen, its game draws there. */
    private ActivityController<MainActivity> launch(boolean withScreen) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Checks that the manifest's launcher entry resolves to MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).create();
        // The MainView set as the content view is the first child of the content frame.
        view = (MainView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        Display display = controller.get().getWindowManager().getDefaultDisplay();
        // Centre of the default display; every tap is an offset from it.
        centerX = display.getWidth() / 2;
        centerY = display.getHeight() / 2;
        screen = null;
        if (withScreen) {
            screen = new Screen(display.getWidth(), display.getHeight());
            // The holder is swapped after create but before resume, so the thread started on
            // resume draws into Screen.
            field("holder").set(view, screen);
        }
        views.add(view);
        controller.start().resume();
        if (withScreen) {
            screen.shown(); // touches come once the game has loaded and drawn
        }
        return controller;
    }

    private MainThread thread() throws Exception {
        return (MainThread) field("thread").get(view);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = MainView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Hands a touch to the view, as the device does on the main thread. */
    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are zero; only the action and the position vary
        // between taps.
        MotionEvent ev = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        // Returns the event to the pool once dispatch is done.
        ev.recycle();
    }

    /** Presses グー (0), チョキ (1) or パー (2) on screen 001. */
    private void press(int hand) {
        // Buttons sit 75 below the centre and 90 apart: グー at x-90, チョキ at x, パー at x+90. For
        // example, hand 2 taps centerX+90.
        touch(ACTION_DOWN, centerX - 90 + 90 * hand, centerY + 75);
    }

    private void pressRematch() {
        // Rematch sits where チョキ does on screen 001, at centre x and 75 below.
        touch(ACTION_DOWN, centerX, centerY + 75);
    }

    /**
     * Checks screen 002 after pressing a hand, and the saved coins and counts against those before.
     * Returns the CPU's hand.
     */
    private static String checkRound(int[] before, String you, List<String> shown) {
        // The first text of screen 002 is the CPU hand.
        String cpu = shown.get(0);
        assertTrue(shown.toString(), HANDS.contains(cpu));
        // You win when the CPU holds the hand after yours in グー, チョキ, パー, wrapping round. For
        // example, you パー (2) against CPU グー (0) gives (2+1)%3 = 0, a win.
        String result = cpu.equals(you) ? DRAW
                : HANDS.indexOf(cpu) == (HANDS.indexOf(you) + 1) % 3 ? WIN : LOSS;
        assertEquals(Arrays.asList(cpu, you, result, "再戦"), shown);
        // Indices are coins, wins, losses and draws: a win adds a coin and a win, a loss takes a
        // coin and adds a loss, and a draw only adds a draw.
        int[] change = result.equals(WIN) ? new int[] {1, 1, 0, 0}
                : result.equals(LOSS) ? new int[] {-1, 0, 1, 0} : new int[] {0, 0, 0, 1};
        int[] expected = new int[4];
        for (int i = 0; i < 4; i++) {
            expected[i] = before[i] + change[i];
        }
        assertArrayEquals(cpu + " against " + you, expected, saved());
        return cpu;
    }

    private static List<String> screen001(int coin, int kachi, int make, int aiko) {
        // Texts in draw order: coins, the counts line, the heading, then the three hand buttons.
        return Arrays.asList("コイン：" + coin, "勝ち数：" + kachi + "　負け数：" + make + "　あいこ数：" + aiko,
                "ジャンケン", "グー", "チョキ", "パー");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("scissorspaperstone", Context.MODE_PRIVATE);
    }

    /** Coins, wins, losses and draws as saved, with the game's first-run defaults. */
    private static int[] saved() {
        SharedPreferences prefs = prefs();
        // The defaults match a first run: ten coins and no rounds.
        return new int[] {prefs.getInt("coin", 10), prefs.getInt("kachi", 0), prefs.getInt("make", 0),
                prefs.getInt("aiko", 0)};
    }

    private static void save(int coin, int kachi, int make, int aiko) {
        // commit writes synchronously, so the game sees these values when it loads.
        prefs().edit().putInt("coin", coin).putInt("kachi", kachi).putInt("make", make)
                .putInt("aiko", aiko).commit();
    }
}
