/*
 * Robolectric tests that open the menu the way the launcher does and check what it shows and
 * starts. launch looks up the launcher activity through the package manager and runs it through
 * setup. The tests then click the age image, whose notice closes from its button, and each mode
 * button. Each mode button animates before starting GameActivity with its index as the mode extra.
 */
package com.lanlevio.agp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanlevio.app.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Mode buttons in mode order, so index i is the mode number that button must send.
     */
    private static final int[] BUTTONS = {R.id.startButton, R.id.timeButton, R.id.specialButton, R.id.difficultyButton};
    /**
     * Package-private so GameActivityTest can check the game title against the same names.
     */
    static final int[] NAMES = {R.string.mode_classic, R.string.mode_time, R.string.mode_special, R.string.mode_difficulty};

    /** Starts the manifest's launcher activity, as Android does. */
    private static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the intent's component, so the test follows whichever activity the
        // manifest marks as the launcher.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void launcherOpensTheMenu() throws Exception {
        Activity menu = launch();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ageImage).getVisibility());
        StringBuilder shown = new StringBuilder(menu.getClass().getSimpleName() + ": age image");
        for (int i = 0; i < 4; i++) {
            Button button = menu.findViewById(BUTTONS[i]);
            assertEquals(menu.getString(NAMES[i]), button.getText().toString());
            shown.append(" | ").append(button.getText());
        }
        // Prints the activity name followed by each button label, joined by " | ".
        System.out.println(shown);
    }

    @Test
    public void ageImageShowsNoticeThatCloses() throws Exception {
        Activity menu = launch();
        menu.findViewById(R.id.ageImage).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(menu.getString(R.string.age_notice),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted dismiss before checking that the dialog is closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
    }

    @Test
    public void modeButtonsStartGameWithTheirMode() throws Exception {
        Activity menu = launch();
        for (int mode = 0; mode < 4; mode++) {
            View button = menu.findViewById(BUTTONS[mode]);
            button.performClick();
            assertNotNull(button.getAnimation());
            // No activity starts until the click animation's delay has passed; 150 ms of looper
            // time lets it run.
            assertNull(shadowOf(menu).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
            // The -1 default makes a missing extra fail the check, since the modes run from 0 to
            // 3.
            assertEquals(mode, started.getIntExtra(MainActivity.EXTRA_GAME_MODE, -1));
        }
    }
}
