package j.a.a.v;

import android.app.AlertDialog;
import android.content.Context;

import com.lanlevio.app.R;

/**
 * The age-suitability notice, shown when the menu's age image is tapped.
 */
public class AgeNoticeDialog {

    /**
     * 显示适龄提示对话框
     */
    public static void show(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.age_title)
                .setMessage(R.string.age_notice)
                .setPositiveButton(R.string.got_it, null)
                .show();
    }
}
