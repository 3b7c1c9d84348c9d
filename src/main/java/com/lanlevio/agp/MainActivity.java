/*
 * Shows the mode menu: each of four styled buttons plays a short press animation and then starts
 * GameActivity with its mode constant in the EXTRA_GAME_MODE extra, while tapping the age image
 * opens a notice dialog.
 */
package com.lanlevio.agp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlevio.app.R;

import j.a.a.v.AgeNoticeDialog;
import j.a.a.v.WindowUtils;
import j.d.a.ScreenUtils;

public class MainActivity extends AppCompatActivity {

    // 游戏模式常量定义
    public static final int MODE_CLASSIC = 0;
    /**
     * GameActivity reads these ints from the Intent and keeps its own constants with the same
     * values, so the two sets must stay equal.
     */
    public static final int MODE_TIME = 1;
    public static final int MODE_SPECIAL = 2;
    public static final int MODE_DIFFICULTY = 3;

    // 意图常量
    public static final String EXTRA_GAME_MODE = "game_mode";

    // 视图控件
    private Button startButton, timeButton, specialButton, difficultyButton;
    private ImageView ageImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.keepScreenOn(this);

        WindowUtils.setFullScreen(this);

        setContentView(R.layout.activity_main);

        // 初始化视图并绑定事件
        bindViews();
        bindModeButtons();
    }

    /**
     * 绑定视图控件并应用样式
     */
    private void bindViews() {
        ageImage = findViewById(R.id.ageImage);
        startButton = findViewById(R.id.startButton);
        timeButton = findViewById(R.id.timeButton);
        specialButton = findViewById(R.id.specialButton);
        difficultyButton = findViewById(R.id.difficultyButton);
        styleButton(startButton);
        styleButton(timeButton);
        styleButton(specialButton);
        styleButton(difficultyButton);
        ageImage.setOnClickListener(this::onAgeImageClicked);
    }

    /**
     * 应用按钮样式
     */
    private void styleButton(Button button) {
        button.setBackgroundResource(R.drawable.enhanced_button_background);
        button.setTextColor(getResources().getColor(R.color.text_white));
        button.setTextSize(18);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setShadowLayer(3f, 1, 1, getResources().getColor(R.color.enhanced_animation_shadow));
        button.setGravity(android.view.Gravity.CENTER);
        // A single line with an end ellipsis keeps long mode labels from wrapping inside the
        // button.
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * 年龄图片点击事件
     */
    private void onAgeImageClicked(View view) {
        AgeNoticeDialog.show(this);
    }

    /**
     * 设置模式按钮点击事件
     */
    private void bindModeButtons() {
        bindModeButton(startButton, MODE_CLASSIC);
        bindModeButton(timeButton, MODE_TIME);
        bindModeButton(specialButton, MODE_SPECIAL);
        bindModeButton(difficultyButton, MODE_DIFFICULTY);
    }

    /**
     * 绑定单个模式按钮点击事件
     */
    private void bindModeButton(Button button, int gameMode) {
        // The lambda captures the mode, so each button launches its own mode through the shared
        // handler.
        button.setOnClickListener(view -> onModeClicked(gameMode, view));
    }

    /**
     * 模式按钮点击处理
     */
    private void onModeClicked(int gameMode, View view) {
        Animation scaleDown = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        view.startAnimation(scaleDown);
        // The launch is posted 150 ms later so the scale-down animation shows before the new
        // activity opens; posting on the view runs it on the UI thread.
        view.postDelayed(() -> onDelayedStart(gameMode), 150);
    }

    /**
     * 延迟启动游戏
     */
    private void onDelayedStart(int gameMode) {
        launchGame(gameMode);
    }

    /**
     * 启动游戏Activity
     */
    private void launchGame(int gameMode) {
        Intent intent = new Intent(this, GameActivity.class);
        // The mode travels as an int extra, and GameActivity falls back to the classic mode if it
        // is absent.
        intent.putExtra(EXTRA_GAME_MODE, gameMode);
        startActivity(intent);
    }
}
