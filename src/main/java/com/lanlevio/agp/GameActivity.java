/*
 * Runs a 4x4 number-pairing game in one of four modes, chosen by an int Intent extra. buildGrid
 * creates the cell views once and later games reuse them. startNewGame resets the score, mode
 * state and timer, then generateBoard fills numberGrid with values that give at least one
 * matchable pair. Taps go to handleCellClick, which checks two touching cells with canMatch;
 * applyMatchEffects then scores the pair, replaces both numbers and, by mode, fires specials or
 * level-ups, and checkGameOver ends the round when hasValidPairFor finds no pair left.
 * refreshCells copies numberGrid and specialGrid onto the cell TextViews and clears the selection.
 */
package com.lanlevio.agp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.lanlevio.app.R;

import j.a.a.v.WindowUtils;
import j.d.a.ScreenUtils;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class GameActivity extends AppCompatActivity {
    private TextView scoreText, timerText, modeTitle;
    private GridLayout gameGrid;
    private Button restartButton, helpButton;
    /**
     * The first tapped cell, kept while waiting for a second tap; it is null when nothing is
     * selected, and refreshCells and disableGridCells reset it.
     */
    private View selectedView;

    /**
     * Cell values indexed [row][column]; the cell view at child index i shows numberGrid[i / 4][i
     * % 4].
     */
    private int[][] numberGrid;
    /**
     * Only used in the special mode; both entries of a matched pair are cleared and then every
     * special is redealt by initSpecialCells.
     */
    private int[][] specialGrid; // 特殊单元格：0=普通，1=双倍分，2=炸弹，3=冻结
    private int gameMode;
    private int score = 0;
    private CountDownTimer countDownTimer;
    /**
     * Round length in time mode; startTimer turns it into 60,000 ms.
     */
    private static final int TIME_LIMIT_SECONDS = 60;
    private Random random = new Random();
    /**
     * Limits the rules dialog to the first game of this activity instance; restarts skip it.
     */
    private boolean rulesShown = false;
    /**
     * Only advanced in difficulty mode: level 1 uses the classic even-product rule, level 2 the
     * multiple-of-3 rule, level 3 and above the prime-difference rule.
     */
    private int difficultyLevel = 1; // 难度等级
    /**
     * Score needed per level: at 10 points per match, level 2 comes at score 50 and level 3 at
     * 100.
     */
    private static final int LEVEL_STEP_SCORE = 50;
    /**
     * Points for a match that includes a double-points cell, in place of the usual 10.
     */
    private static final int DOUBLE_POINTS = 20;
    private CardView timerCard; // 定时器卡片引用

    // 游戏模式常量
    private static final int MODE_TIME = 1;
    /**
     * These mode values must equal MainActivity's constants of the same names, because the mode
     * arrives as a plain int from that activity's Intent extra.
     */
    private static final int MODE_SPECIAL = 2;
    private static final int MODE_DIFFICULTY = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WindowUtils.setFullScreen(this);
        ScreenUtils.keepScreenOn(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deng_mi);

        // Falls back to the classic mode when the extra is missing.
        gameMode = getIntent().getIntExtra(MainActivity.EXTRA_GAME_MODE, MainActivity.MODE_CLASSIC);

        // Order matters: views must be bound before buildGrid adds cells to gameGrid, and
        // startNewGame needs those 16 children to enable and fill them.
        bindViews();
        buildGrid();
        setupListeners();
        startNewGame();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the countdown, so onFinish cannot show the time-up dialog after the
        // activity is gone.
        if (countDownTimer != null) countDownTimer.cancel();
        EventBus.getDefault().unregister(this);
    }

    private void bindViews() {
        scoreText = findViewById(R.id.tvScore);
        timerText = findViewById(R.id.tvTimer);
        modeTitle = findViewById(R.id.tvModeTitle);
        gameGrid = findViewById(R.id.gameGrid);
        restartButton = findViewById(R.id.btnRestart);
        helpButton = findViewById(R.id.btnHelp);
        timerCard = findViewById(R.id.timerCardView);

        updateModeTitle();

        // 仅计时模式下显示定时器卡片
        if (gameMode == MODE_TIME) {
            // The timer card and text are shown only in time mode, the only mode that starts the
            // countdown.
            timerCard.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.VISIBLE);
        } else {
            timerCard.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
        }
    }

    private void updateModeTitle() {
        switch (gameMode) {
            case MODE_TIME:
                modeTitle.setText(R.string.mode_time);
                break;
            case MODE_SPECIAL:
                modeTitle.setText(R.string.mode_special);
                break;
            case MODE_DIFFICULTY:
                modeTitle.setText(R.string.mode_difficulty);
                break;
            // Classic mode and any unknown value share the classic title.
            case MainActivity.MODE_CLASSIC:
            default:
                modeTitle.setText(R.string.mode_classic);
                break;
        }
    }

    private void setupListeners() {
        restartButton.setOnClickListener(this::onRestartButtonClicked);
        helpButton.setOnClickListener(this::onHelpButtonClicked);
    }

    private void onRestartButtonClicked(View view) {
        startNewGame();
    }

    private void onHelpButtonClicked(View view) {
        showRules();
    }

    /**
     * Builds the 16 cell views once; later games only change their text, colors and enabled state.
     */
    private void buildGrid() {
        gameGrid.setColumnCount(4);
        gameGrid.setRowCount(4);
        gameGrid.setBackgroundResource(R.drawable.enhanced_grid_background);

        for (int i = 0; i < 16; i++) {
            TextView cell = new TextView(this);
            cell.setBackgroundResource(R.drawable.enhanced_cell_background);
            cell.setTextSize(26);
            cell.setTypeface(Typeface.DEFAULT_BOLD);
            cell.setTextColor(getResources().getColor(R.color.text_primary));
            cell.setGravity(Gravity.CENTER);
            // The tag holds the cell index 0 to 15, which handleCellClick and refreshCells turn
            // back into a row and column.
            cell.setTag(i);
            cell.setShadowLayer(1.5f, 1, 1, ContextCompat.getColor(this, R.color.enhanced_animation_shadow));

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Zero size plus weight 1 in both specs makes the grid split its width and height
            // evenly among the four rows and four columns.
            params.width = 0;
            params.height = 0;
            int margin = WindowUtils.dpToPx(this, 4);
            params.setMargins(margin, margin, margin, margin);
            // Index 6, for example, lands at row 1, column 2.
            params.rowSpec = GridLayout.spec(i / 4, 1f);
            params.columnSpec = GridLayout.spec(i % 4, 1f);

            cell.setLayoutParams(params);
            cell.setOnClickListener(this::onCellClick);
            gameGrid.addView(cell);
        }
    }

    private void onCellClick(View view) {
        handleCellClick(view);
    }

    private void showRules() {
        // Picks rule text for the current mode; an unknown mode gets empty text.
        String rulesText;
        switch (gameMode) {
            case MainActivity.MODE_CLASSIC:
                rulesText = getString(R.string.rules_classic);
                break;
            case MODE_TIME:
                rulesText = getString(R.string.rules_time);
                break;
            case MODE_SPECIAL:
                rulesText = getString(R.string.rules_special);
                break;
            case MODE_DIFFICULTY:
                rulesText = getString(R.string.rules_difficulty);
                break;
            default:
                rulesText = "";
                break;
        }

        Dialog rulesDialog = new Dialog(this);
        rulesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rulesDialog.setCancelable(true);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_game_rules, null);
        rulesDialog.setContentView(dialogView);

        TextView title = dialogView.findViewById(R.id.tvRulesTitle);
        TextView content = dialogView.findViewById(R.id.tvRulesContent);
        Button gotItButton = dialogView.findViewById(R.id.btnGotIt);

        title.setText(getString(R.string.rules_title));
        content.setText(rulesText);

        gotItButton.setBackgroundResource(R.drawable.enhanced_rules_button_background);
        gotItButton.setOnClickListener(v -> {
            Animation scaleDown = AnimationUtils.loadAnimation(GameActivity.this, R.anim.scale_down);
            v.startAnimation(scaleDown);
            // Dismissal waits 150 ms so the button's scale-down animation can be seen first.
            new Handler().postDelayed(rulesDialog::dismiss, 150);
        });

        Window window = rulesDialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout supply the visible shape;
            // the width fills the screen while the height wraps the content.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.DialogAnimation);
        }

        rulesDialog.show();
        dialogView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
    }

    /**
     * Shown from the timer's onFinish; the dialog cannot be cancelled, so the player must either
     * restart or leave the activity.
     */
    private void showTimeUpDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        // Reuses the platform's one-line list item layout as the message view.
        View dialogView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
        TextView messageView = dialogView.findViewById(android.R.id.text1);
        messageView.setText("你的最终得分是：" + score);
        messageView.setTextSize(20);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(30, 40, 30, 40);

        dialog.setTitle("时间到！");
        dialog.setView(dialogView);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "再来一次",
                (d, w) -> {
                    startNewGame();
                });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "返回主菜单",
                (d, w) -> {
                    finish();
                });

        dialog.setCancelable(false);
        dialog.setOnShowListener(dialogInterface -> {
            // Window and button styling happens in the show listener because getButton returns the
            // buttons only after the dialog is shown.
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.enhanced_dialog_background);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.enhanced_primary));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        });

        dialog.show();
    }

    /**
     * Resets per-game state for the current mode and then deals a new board; it is called on
     * create, by the restart button and from both end-of-game dialogs.
     */
    private void startNewGame() {
        score = 0;
        updateScoreText();
        if (gameMode == MODE_DIFFICULTY) difficultyLevel = 1;
        // A fresh all-zero grid, which generateBoard then fills through initSpecialCells.
        if (gameMode == MODE_SPECIAL) specialGrid = new int[4][4];
        // startTimer cancels any running countdown, so a restart gets a full 60 seconds.
        if (gameMode == MODE_TIME) startTimer();
        // 计时结束后格子被禁用，新游戏需重新启用
        for (int i = 0; i < gameGrid.getChildCount(); i++) {
            gameGrid.getChildAt(i).setEnabled(true);
        }
        generateBoard();
        if (!rulesShown) {
            showRules();
            rulesShown = true;
        }
    }

    private void startTimer() {
        if (countDownTimer != null) countDownTimer.cancel();
        timerText.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        timerText.clearAnimation();

        // Counts down 60,000 ms with a tick every 1,000 ms; integer division truncates, so 9,600
        // ms left shows as 9 seconds.
        countDownTimer = new CountDownTimer(TIME_LIMIT_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                timerText.setText(getString(R.string.time_remaining, seconds));

                // In the last 10 seconds the text takes the bomb color and pulses; the null check
                // starts the pulse once instead of restarting it on each tick.
                if (seconds <= 10) {
                    timerText.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.enhanced_bomb));
                    if (timerText.getAnimation() == null) {
                        Animation pulse = AnimationUtils.loadAnimation(GameActivity.this, R.anim.enhanced_cell_pulse);
                        timerText.startAnimation(pulse);
                    }
                } else {
                    timerText.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.text_primary));
                    timerText.clearAnimation();
                }
            }

            @Override
            public void onFinish() {
                timerText.setText(getString(R.string.time_remaining, 0));
                timerText.clearAnimation();
                // Disabled cells take no taps while the time-up dialog is open; startNewGame
                // enables them again.
                runOnUiThread(() -> {
                    disableGridCells();
                    showTimeUpDialog();
                });
            }
        }.start();
    }

    /**
     * Draws random boards again and again until hasValidPairFor finds at least one matchable pair
     * under the current mode and level.
     */
    private void generateBoard() {
        int[][] newGrid;
        do {
            newGrid = new int[4][4];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    if (gameMode == MODE_DIFFICULTY && difficultyLevel > 1) {
                        if (difficultyLevel == 2) {
                            // 关卡2：三的倍数模式，1-12
                            newGrid[i][j] = random.nextInt(12) + 1;
                        } else if (difficultyLevel >= 3) {
                            // 关卡3：质数相减模式，-5到9（0替换为1）
                            newGrid[i][j] = random.nextInt(15) - 5;
                            // At level 3 and above values run from -5 to 9; a drawn 0 becomes 1,
                            // so 1 comes up twice as often as any other value (2 in 15).
                            if (newGrid[i][j] == 0) newGrid[i][j] = 1;
                        }
                    } else {
                        // 普通关卡：经典偶数模式，1-9
                        newGrid[i][j] = random.nextInt(9) + 1;
                    }
                }
            }
        } while (!hasValidPairFor(newGrid));

        numberGrid = newGrid;
        // Special cells are placed only after the numbers are final.
        if (gameMode == MODE_SPECIAL) initSpecialCells();
        refreshCells();
    }

    /**
     * Clears all specials, then makes one to three placement tries, each landing with a 20% chance
     * on a random cell with a random type from 1 to 3; a later try may overwrite an earlier one,
     * and a board can end up with no special cell at all.
     */
    private void initSpecialCells() {
        if (specialGrid == null) specialGrid = new int[4][4];
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) specialGrid[i][j] = 0;

        int specialCount = random.nextInt(3) + 1;
        for (int k = 0; k < specialCount; k++) {
            if (random.nextInt(100) < 20) {
                int r = random.nextInt(4);
                int c = random.nextInt(4);
                int type = random.nextInt(3) + 1; // 1,2,3
                specialGrid[r][c] = type;
            }
        }
    }

    /**
     * A first tap selects and pulses a cell, a second tap on the same cell deselects it, and a tap
     * on another cell tries to match the pair.
     */
    private void handleCellClick(View view) {
        if (selectedView == null) {
            selectedView = view;
            view.setBackgroundResource(R.drawable.enhanced_cell_selected_background);
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enhanced_cell_pulse));
        } else if (selectedView == view) {
            selectedView.setBackgroundResource(R.drawable.enhanced_cell_background);
            selectedView.clearAnimation();
            selectedView = null;
        } else {
            int firstIndex = (int) selectedView.getTag();
            int secondIndex = (int) view.getTag();
            // Indices map back to grid positions: 13 becomes row 3, column 1.
            int r1 = firstIndex / 4, c1 = firstIndex % 4;
            int r2 = secondIndex / 4, c2 = secondIndex % 4;

            if (canMatch(r1, c1, r2, c2)) {
                selectedView.clearAnimation();
                Animation success = AnimationUtils.loadAnimation(this, R.anim.match_success_animation);
                selectedView.startAnimation(success);
                view.startAnimation(success);

                // When the animation ends the listener resets the selection and redraws all cells,
                // so the numbers already replaced by applyMatchEffects only then appear.
                success.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {
                        if (selectedView != null) {
                            selectedView.setBackgroundResource(R.drawable.enhanced_cell_background);
                            selectedView = null;
                        }
                        refreshCells();
                    }
                });

                // Game state changes right away, before the animation ends, so checkGameOver sees
                // the updated numberGrid.
                applyMatchEffects(r1, c1, r2, c2);
                checkGameOver();
            } else {
                selectedView.setBackgroundResource(R.drawable.enhanced_cell_background);
                selectedView.clearAnimation();
                selectedView = null;
                refreshCells(); // 重置选中状态
            }
        }
    }

    /**
     * Scores a match and replaces both matched numbers. In special mode a double-points cell in
     * the pair gives 20 points instead of 10, and a bomb in the pair rerolls, with values 1 to 9,
     * either the row or the column of the first selected cell; after that all specials are
     * redealt.
     */
    private void applyMatchEffects(int r1, int c1, int r2, int c2) {
        int pointsToAdd = 10;
        if (gameMode == MODE_SPECIAL) {
            // 检查双倍分
            if (specialGrid[r1][c1] == 1 || specialGrid[r2][c2] == 1) {
                pointsToAdd = DOUBLE_POINTS;
                Toast.makeText(this, "双倍得分！", Toast.LENGTH_SHORT).show();
            }
            // 检查炸弹
            if (specialGrid[r1][c1] == 2 || specialGrid[r2][c2] == 2) {
                // 随机重置整行或整列
                if (random.nextBoolean()) {
                    // 重置整行
                    for (int c = 0; c < 4; c++) {
                        numberGrid[r1][c] = random.nextInt(9)+1;
                    }
                } else {
                    // 重置整列
                    for (int r = 0; r < 4; r++) {
                        numberGrid[r][c1] = random.nextInt(9) + 1;
                    }
                }
                Toast.makeText(this, "炸弹触发！", Toast.LENGTH_SHORT).show();
            }
            // 消除特殊格子
            specialGrid[r1][c1] = 0;
            specialGrid[r2][c2] = 0;
        }
        score += pointsToAdd;
        updateScoreText();

        // 关卡升级逻辑
        if (gameMode == MODE_DIFFICULTY && score >= difficultyLevel * LEVEL_STEP_SCORE) {
            // Rises at most one level per match: at level 1, reaching score 50 moves to level 2,
            // and the next step is at 100.
            difficultyLevel++;
            Toast.makeText(this, "难度提升到第" + difficultyLevel + "级！", Toast.LENGTH_SHORT).show();
        }

        // 更新格子数字
        if (gameMode == MODE_DIFFICULTY && difficultyLevel > 1) {
            // Replacement values follow the level just reached, so after a level-up the two new
            // numbers use the new range while the other cells keep the old one.
            if (difficultyLevel == 2) {
                // 关卡2：三的倍数模式
                numberGrid[r1][c1] = random.nextInt(12) + 1;
                numberGrid[r2][c2] = random.nextInt(12) + 1;
            } else if (difficultyLevel >= 3) {
                // 关卡3：质数相减模式
                numberGrid[r1][c1] = random.nextInt(15) - 5;
                numberGrid[r2][c2] = random.nextInt(15) - 5;
                if (numberGrid[r1][c1] == 0) numberGrid[r1][c1] = 1;
                if (numberGrid[r2][c2] == 0) numberGrid[r2][c2] = 1;
            }
        } else {
            // Classic, time and special modes, and level 1 of difficulty mode, refill with 1 to 9.
            numberGrid[r1][c1] = random.nextInt(9) + 1;
            numberGrid[r2][c2] = random.nextInt(9) + 1;
        }

        if (gameMode == MODE_SPECIAL) initSpecialCells();
    }

    /**
     * Redraws every cell from numberGrid, coloring the text by special type in special mode. It
     * restores the default background on all cells, which also removes any selection highlight,
     * and clears selectedView to match.
     */
    private void refreshCells() {
        for (int i = 0; i < 16; i++) {
            TextView cell = (TextView) gameGrid.getChildAt(i);
            int r = i / 4, c = i % 4;
            cell.setText(String.valueOf(numberGrid[r][c]));

            if (gameMode == MODE_SPECIAL && specialGrid != null && specialGrid[r][c] > 0) {
                switch(specialGrid[r][c]) {
                    case 1: // 双倍分
                        cell.setBackgroundResource(R.drawable.enhanced_cell_background);
                        cell.setTextColor(ContextCompat.getColor(this, R.color.enhanced_double_points));
                        break;
                    case 2: // 炸弹
                        cell.setBackgroundResource(R.drawable.enhanced_cell_background);
                        cell.setTextColor(ContextCompat.getColor(this, R.color.enhanced_bomb));
                        break;
                    case 3: // 冻结
                        cell.setBackgroundResource(R.drawable.enhanced_cell_background);
                        cell.setTextColor(ContextCompat.getColor(this, R.color.enhanced_freeze));
                        break;
                    default:
                        cell.setBackgroundResource(R.drawable.enhanced_cell_background);
                        cell.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                }
            } else {
                cell.setBackgroundResource(R.drawable.enhanced_cell_background);
                cell.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            }

            cell.setShadowLayer(1.5f, 1, 1, ContextCompat.getColor(this, R.color.enhanced_animation_shadow));
        }
        selectedView = null;
    }

    private void updateScoreText() {
        scoreText.setText("得分：" + score);
    }

    /**
     * Two cells can match only if they touch across, down or diagonally, with row and column each
     * differing by at most 1. The classic rule needs an even product, so 3 and 4 (12) match; level
     * 2 needs a product divisible by 3, so 4 and 5 (20) fail; level 3 and above need a prime
     * absolute difference, so -2 and 5 (7) match.
     */
    private boolean canMatch(int r1, int c1, int r2, int c2) {
        if (Math.abs(r1 - r2) > 1 || Math.abs(c1 - c2) > 1) return false;
        int product = numberGrid[r1][c1] * numberGrid[r2][c2];
        int diff = Math.abs(numberGrid[r1][c1] - numberGrid[r2][c2]);

        if (gameMode == MODE_DIFFICULTY && difficultyLevel >= 3) {
            return isPrime(diff); // 质数相减模式
        }
        if (gameMode == MODE_DIFFICULTY && difficultyLevel == 2) {
            // 关卡2：三的倍数模式，两个数字的乘积能被3整除即可匹配
            return product % 3 == 0;
        }
        return product % 2 == 0; // 经典偶数模式
    }

    /**
     * Trial division: after ruling out 2 and 3, it tests only divisors of the form 6k-1 and 6k+1
     * up to the square root, so 25 is rejected at i = 5 and 29 passes.
     */
    private boolean isPrime(int n) {
        if (n <= 1) return false;
        if (n <= 3) return true;
        if (n % 2 == 0 || n % 3 == 0) return false;
        for (int i = 5; i * i <= n; i += 6) {
            if (n % i == 0 || n % (i + 2) == 0) return false;
        }
        return true;
    }

    /**
     * Applies the same rules as canMatch to every cell and each of its up to eight neighbors,
     * returning true at the first matchable pair; each pair is checked from both sides, which
     * gives the same answer because both rules are symmetric.
     */
    private boolean hasValidPairFor(int[][] grid) {
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++)
            for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 1; dj++) {
                int x = i + di, y = j + dj;
                if (x>=0 && x<4 && y>=0 && y<4 && (di!=0||dj!=0)) {
                    int product = grid[i][j] * grid[x][y];
                    int diff = Math.abs(grid[i][j] - grid[x][y]);

                    if (gameMode == MODE_DIFFICULTY && difficultyLevel >= 3) {
                        if (isPrime(diff)) return true; // 质数相减模式
                    } else if (gameMode == MODE_DIFFICULTY && difficultyLevel == 2) {
                        // 关卡2：三的倍数模式，两个数的乘积能被3整除
                        if (product % 3 == 0) return true;
                    } else if (product % 2 == 0) {
                        // 经典偶数模式
                        return true;
                    }
                }
            }
        return false;
    }

    /**
     * Used when time runs out; disabled views get no click events, and any half-made selection is
     * cleared.
     */
    private void disableGridCells() {
        for (int i = 0; i < gameGrid.getChildCount(); i++) {
            gameGrid.getChildAt(i).setEnabled(false);
        }
        if (selectedView != null) {
            selectedView.setBackgroundResource(R.drawable.enhanced_cell_background);
            selectedView = null;
        }
    }

    private boolean hasAnyMove(int[][] grid) {
        // Reuses the board-generation check, so game over follows exactly the rule that decides
        // whether a board is playable.
        return hasValidPairFor(grid);
    }

    /**
     * Runs after each match; when no touching pair can match, the countdown stops and a dialog
     * that cannot be cancelled offers only a new game.
     */
    private void checkGameOver() {
        if (!hasAnyMove(numberGrid)) {
            if (countDownTimer != null) countDownTimer.cancel();
            AlertDialog dialog = new AlertDialog.Builder(this).create();

            View dialogView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
            TextView messageView = dialogView.findViewById(android.R.id.text1);
            messageView.setText("没有可合并的数字了！\n\n最终得分：" + score);
            messageView.setTextSize(18);
            messageView.setGravity(Gravity.CENTER);
            messageView.setPadding(30, 40, 30, 40);

            dialog.setTitle("游戏结束");
            dialog.setView(dialogView);

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "再来一局",
                    (d, w) -> {
                        startNewGame();
                    });

            dialog.setCancelable(false);
            dialog.setOnShowListener(dialogInterface -> {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.enhanced_dialog_background);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.enhanced_primary));
            });

            dialog.show();
        }
    }
}
