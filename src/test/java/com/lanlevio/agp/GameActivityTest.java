/*
 * Robolectric tests that start GameActivity through an intent carrying a mode extra, then drive it
 * by clicking grid cells and buttons and by moving the main looper's clock forward. The helpers
 * that read the game field need open to run first. The tests swap private fields (numberGrid,
 * specialGrid, score, random, difficultyLevel) by reflection to set up exact positions. tap then
 * waits out the match animation, so scores, refills and toasts can be checked against those
 * positions.
 */
package com.lanlevio.agp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.lanlevio.app.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game screen as the menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Rule text for each mode, indexed by the mode number passed to open, so RULES[mode] is the
     * text the rules dialog must show.
     */
    private static final int[] RULES = {R.string.rules_classic, R.string.rules_time, R.string.rules_special, R.string.rules_difficulty};

    /**
     * The activity under test, replaced on each open call.
     */
    private GameActivity game;

    private void open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(MainActivity.EXTRA_GAME_MODE, mode);
        // setup() takes the activity through create, start and resume, so the rules dialog and the
        // first board already exist when open returns.
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    private TextView cell(int index) {
        // Child index of the game grid; the tests treat it as the same index board uses, row i / 4
        // and column i % 4.
        return (TextView) ((GridLayout) game.findViewById(R.id.gameGrid)).getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** A board of filler values, with the given values in cells 0, 1, 2... */
    private int[][] board(int filler, int... first) {
        int[][] grid = new int[4][4];
        for (int[] row : grid) Arrays.fill(row, filler);
        // Value i goes to row i / 4, column i % 4, so with five values the fifth lands in
        // grid[1][0].
        for (int i = 0; i < first.length; i++) grid[i / 4][i % 4] = first[i];
        // Installs this very array and returns it, so a test can later read the values the game
        // writes into it after a match.
        ReflectionHelpers.setField(game, "numberGrid", grid);
        return grid;
    }

    /** Taps two cells and lets the match animation end. */
    private void tap(int first, int second) {
        cell(first).performClick();
        cell(second).performClick();
        // One second of looper time covers the match animation; before it ends the matched cells
        // still show their old values.
        idle(Duration.ofSeconds(1));
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A zero-length idle runs the tasks the click posted, such as dismissing the dialog and
        // starting the next round.
        idle(Duration.ZERO);
    }

    private int score() {
        // Reads the private score field rather than the label text.
        return ReflectionHelpers.getField(game, "score");
    }

    private static void idle(Duration duration) {
        // Moves the paused main looper's clock forward, running each delayed message and animation
        // frame due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static int backgroundOf(View view) {
        // Resource id the background drawable was created from, used to tell the selected and
        // normal cell backgrounds apart.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private int color(int id) {
        return game.getResources().getColor(id);
    }

    private boolean boardHasEven() {
        // Any even cell means a move exists under the level-one rule, since its product with any
        // neighbour is even, so this checks that a dealt board is playable.
        for (int i = 0; i < 16; i++) if (Integer.parseInt(cell(i).getText().toString()) % 2 == 0) return true;
        return false;
    }

    @Test
    public void opensEachModeWithTitleTimerAndRulesOnce() {
        for (int mode = 0; mode < 4; mode++) {
            open(mode);
            // NAMES comes from MainActivityTest and uses the same mode order.
            assertEquals(game.getString(MainActivityTest.NAMES[mode]), text(R.id.tvModeTitle));
            // Only the timed mode shows the countdown card.
            assertEquals(mode == MainActivity.MODE_TIME ? View.VISIBLE : View.GONE, game.findViewById(R.id.timerCardView).getVisibility());
            Dialog rules = ShadowDialog.getLatestDialog();
            assertTrue(rules.isShowing());
            assertEquals(game.getString(R.string.rules_title), ((TextView) rules.findViewById(R.id.tvRulesTitle)).getText().toString());
            assertEquals(game.getString(RULES[mode]), ((TextView) rules.findViewById(R.id.tvRulesContent)).getText().toString());
            assertEquals(16, ((GridLayout) game.findViewById(R.id.gameGrid)).getChildCount());
            assertTrue(boardHasEven());
            // Restarting deals a new board but must not reopen the rules, so the latest dialog is
            // still the one shown on opening.
            game.findViewById(R.id.btnRestart).performClick();
            assertEquals(rules, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void moveSelectsDeselectsAndScoresOnlyAMatchingNeighbour() {
        open(MainActivity.MODE_CLASSIC);
        // Cells 0 to 5 hold 1, 3, 2, 1, 1, 2 and the rest hold 1: cell 1 is a neighbour with
        // product 3, cell 2 gives product 2 but is not adjacent, and cell 5 at row 1, column 1 is
        // a diagonal neighbour with product 2.
        board(1, 1, 3, 2, 1, 1, 2);
        cell(0).performClick();
        assertEquals(R.drawable.enhanced_cell_selected_background, backgroundOf(cell(0)));
        assertNotNull(cell(0).getAnimation());
        // A second click on the selected cell deselects it and stops its animation.
        cell(0).performClick();
        assertEquals(R.drawable.enhanced_cell_background, backgroundOf(cell(0)));
        assertNull(cell(0).getAnimation());

        tap(0, 1); // neighbours, odd product
        tap(0, 2); // even product, two columns apart
        assertEquals(0, score());
        assertEquals(R.drawable.enhanced_cell_background, backgroundOf(cell(0)));

        // Seeding the game's generator and a local one with 7 makes the refills predictable: they
        // must equal the first two nextInt(9) + 1 draws, cell 0 before cell 5.
        ReflectionHelpers.setField(game, "random", new Random(7));
        Random expected = new Random(7);
        cell(0).performClick();
        cell(5).performClick(); // diagonal neighbour, product 2
        assertEquals("1", cell(0).getText().toString());
        idle(Duration.ofSeconds(1));
        // A level-one match is worth 10 points.
        assertEquals("得分：10", text(R.id.tvScore));
        assertEquals(String.valueOf(expected.nextInt(9) + 1), cell(0).getText().toString());
        assertEquals(String.valueOf(expected.nextInt(9) + 1), cell(5).getText().toString());
    }

    @Test
    public void helpShowsTheModesRulesAndGotItCloses() {
        open(MainActivity.MODE_DIFFICULTY);
        game.findViewById(R.id.btnHelp).performClick();
        Dialog rules = ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.rules_difficulty), ((TextView) rules.findViewById(R.id.tvRulesContent)).getText().toString());
        rules.findViewById(R.id.btnGotIt).performClick();
        assertTrue(rules.isShowing());
        // Got it closes the dialog only after a delay, so it is still showing right after the
        // click and gone after 150 ms.
        idle(Duration.ofMillis(150));
        assertFalse(rules.isShowing());
    }

    @Test
    public void restartResetsScoreAndDealsABoardWithAMove() {
        open(MainActivity.MODE_CLASSIC);
        ReflectionHelpers.setField(game, "score", 30);
        // Score 30 and a board of all ones, which has no move, so the restart must both reset the
        // score and deal a fresh board.
        board(1);
        game.findViewById(R.id.btnRestart).performClick();
        assertEquals("得分：0", text(R.id.tvScore));
        assertTrue(boardHasEven());
    }

    @Test
    public void timedModeCountsDownTurnsRedAndEndsWithADialog() {
        open(MainActivity.MODE_TIME);
        TextView timer = game.findViewById(R.id.tvTimer);
        idle(Duration.ofSeconds(48)); // the first tick already shows 59: the count is floored
        // With 11 seconds left the timer keeps the normal colour and has no animation; at 10 it
        // turns the bomb colour and starts animating.
        assertEquals(game.getString(R.string.time_remaining, 11), timer.getText().toString());
        assertEquals(color(R.color.text_primary), timer.getCurrentTextColor());
        assertNull(timer.getAnimation());
        idle(Duration.ofSeconds(1));
        assertEquals(game.getString(R.string.time_remaining, 10), timer.getText().toString());
        assertEquals(color(R.color.enhanced_bomb), timer.getCurrentTextColor());
        assertNotNull(timer.getAnimation());

        // Eleven more seconds reach zero: the cells are disabled and the time-up dialog reports
        // the score.
        idle(Duration.ofSeconds(11));
        assertFalse(cell(0).isEnabled());
        AlertDialog timeUp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你的最终得分是：0", ((TextView) timeUp.findViewById(android.R.id.text1)).getText().toString());
        // The positive button starts a new round, so the cells are enabled again and the countdown
        // restarts from 59 after one second.
        press(timeUp, AlertDialog.BUTTON_POSITIVE);
        assertTrue(cell(0).isEnabled());
        idle(Duration.ofSeconds(1));
        assertEquals(game.getString(R.string.time_remaining, 59), timer.getText().toString());

        // A second full minute ends the round again, and the negative button closes the activity.
        idle(Duration.ofSeconds(60));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(game.isFinishing());
    }

    @Test
    public void specialCellsShowTheirColourAndDoubleOrBomb() {
        open(MainActivity.MODE_SPECIAL);
        int[][] special = new int[4][4];
        special[0][0] = 1;
        special[3][3] = 2;
        special[2][0] = 3;
        // Code 1 doubles points, 2 is a bomb and 3 freezes, going by the colours checked below;
        // they sit at cells 0, 15 and 8.
        ReflectionHelpers.setField(game, "specialGrid", special);
        // Cell 0 holds 2 and every other cell 1; tapping cells 1 and 2 gives product 1, no match,
        // yet the board is redrawn so the colours can be read.
        board(1, 2);
        tap(1, 2); // no match: the board is redrawn
        assertEquals(color(R.color.enhanced_double_points), cell(0).getCurrentTextColor());
        assertEquals(color(R.color.enhanced_bomb), cell(15).getCurrentTextColor());
        assertEquals(color(R.color.enhanced_freeze), cell(8).getCurrentTextColor());
        assertEquals(color(R.color.text_primary), cell(1).getCurrentTextColor());

        // 2 times 1 is even, and the double cell turns the usual 10 into 20.
        tap(0, 1);
        assertEquals(20, score());
        assertEquals("双倍得分！", ShadowToast.getTextOfLatestToast());

        special = new int[4][4];
        special[3][3] = 2;
        ReflectionHelpers.setField(game, "specialGrid", special);
        // An all-zero board makes every product 0, which is even, so cells 15 and 14 match and the
        // bomb cell adds 10 for a total of 30.
        int[][] grid = board(0);
        tap(15, 14);
        assertEquals(30, score());
        assertEquals("炸弹触发！", ShadowToast.getTextOfLatestToast());
        // Zero filler stays zero unless refilled, so a fully nonzero row 3 or column 3 shows that
        // the bomb cleared and refilled a line through cell 15.
        boolean row = true, column = true;
        for (int i = 0; i < 4; i++) {
            row &= grid[3][i] != 0;
            column &= grid[i][3] != 0;
        }
        assertTrue(row || column);
    }

    @Test
    public void difficultyRisesAt50And100() {
        open(MainActivity.MODE_DIFFICULTY);
        ReflectionHelpers.setField(game, "score", 40);
        // 40 plus one 10-point match on a board of twos (product 4) reaches 50, the first level
        // step.
        board(2);
        tap(0, 1);
        assertEquals("难度提升到第2级！", ShadowToast.getTextOfLatestToast());

        ReflectionHelpers.setField(game, "score", 90);
        ReflectionHelpers.setField(game, "random", new Random() {
            @Override public int nextInt(int bound) { return 5; } // level 3 gives 5 - 5 = 0, shown as 1
        });
        // Cell 0 holds 3 and cell 1 holds 2; at level two product 6 divides by 3, giving 100 and
        // the second step.
        int[][] grid = board(2, 3);
        tap(0, 1);
        assertEquals(100, score());
        assertEquals("难度提升到第3级！", ShadowToast.getTextOfLatestToast());
        // The returned array shows the refilled values directly.
        assertEquals(1, grid[0][0]);
        assertEquals(1, grid[0][1]);
    }

    @Test
    public void levelTwoAndThreeRulesDecideMatches() {
        open(MainActivity.MODE_DIFFICULTY);
        // Setting difficultyLevel directly skips the score thresholds.
        ReflectionHelpers.setField(game, "difficultyLevel", 2);
        // Cells 0, 1 and 2 hold 2, 4 and 3, each next to the one before.
        board(0, 2, 4, 3);
        tap(0, 1); // product 8: even is no longer enough
        assertEquals(0, score());
        tap(1, 2); // product 12 divides by 3
        assertEquals(10, score());

        ReflectionHelpers.setField(game, "difficultyLevel", 3);
        board(0, 4, 5, 4, -5, 2);
        tap(0, 1); // difference 1
        tap(0, 2); // difference 0
        assertEquals(10, score());
        tap(4, 5); // difference 7, a prime
        assertEquals(20, score());
    }

    @Test
    public void noMatchLeftEndsTheGameAndItsButtonStartsANewOne() {
        open(MainActivity.MODE_TIME); // the countdown must stop with the game
        ReflectionHelpers.setField(game, "random", new Random() {
            @Override public int nextInt(int bound) { return 0; } // refills with 1
        });
        // Cells 0 and 1 hold 1 and 2, all others 1: the match scores 10 and its refills leave only
        // ones, with no even product left.
        board(1, 2);
        tap(0, 1);
        AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(over.isShowing());
        assertEquals("没有可合并的数字了！\n\n最终得分：10", ((TextView) over.findViewById(android.R.id.text1)).getText().toString());
        // A minute later the same dialog is still the latest, so no time-up dialog followed, and
        // the cells stay enabled.
        idle(Duration.ofSeconds(60));
        assertEquals(over, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(cell(0).isEnabled());

        // A normal generator again, so the new board can hold an even value.
        ReflectionHelpers.setField(game, "random", new Random());
        press(over, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, score());
        assertTrue(boardHasEven());
        idle(Duration.ofSeconds(1));
        // The countdown restarts with the new game.
        assertEquals(game.getString(R.string.time_remaining, 59), text(R.id.tvTimer));
    }
}
