package j.d.a;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window set-up shared by the activities.
 */
public class ScreenUtils {

    /**
     * 游戏界面显示时保持屏幕常亮
     */
    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
