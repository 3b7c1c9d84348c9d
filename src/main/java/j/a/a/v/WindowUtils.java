/*
 * Static helpers that hide an activity's status bar and convert dp lengths to rounded pixels.
 */
package j.a.a.v;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Window and size helpers for the activities.
 */
public class WindowUtils {

    /**
     * 全屏显示，隐藏状态栏
     */
    public static void setFullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * dp 转换为像素
     */
    public static int dpToPx(Context context, int dp) {
        // Multiplies by the screen density and rounds, so 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
