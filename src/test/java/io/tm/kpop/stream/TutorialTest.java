/*
 * Drives the tutorial dialog that MainActivity shows on launch through its three messages by
 * pressing the positive button. On the last page it ticks the stop checkbox, then checks that the
 * dialog is gone, that the stored tutorial flag is off and that a fresh MainActivity shows no
 * dialog. The opening assertion needs the preferences from AppTestBase to start with the tutorial
 * turned on.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.tm.kpop.stream.ui.MainActivity;
import io.tm.kpop.stream.ui.dialog.TutorialDialog;

import org.junit.Test;

/** Job 3: the tutorial dialog on MainActivity, three steps and "don't show again". */
public class TutorialTest extends AppTestBase {
    @Test
    public void tutorialStepsThroughThreePagesAndStopsWhenAsked() {
        MainActivity main = launch(MainActivity.class);
        View dialog = dialog(main, TutorialDialog.TAG);
        assertNotNull(dialog);
        TextView message = dialog.findViewById(R.id.text_message);
        View check = dialog.findViewById(R.id.check_tutorial);
        Button button = dialog.findViewById(R.id.button_positive);
        assertEquals(main.getString(R.string.tutorial_add_guide), message.getText().toString());
        // On the first page the stop checkbox is not shown.
        assertFalse(check.isShown());

        click(button);
        assertEquals(main.getString(R.string.tutorial_recommend_guide1), message.getText().toString());
        click(button);
        assertEquals(main.getString(R.string.tutorial_recommend_guide2), message.getText().toString());
        // On the third page the button reads the OK string, which marks the last step.
        assertEquals(main.getString(R.string.ok), button.getText().toString());
        // The checkbox is ticked before the final press, so that one press both closes the dialog
        // and turns the stored flag off.
        click(check);
        click(button);

        assertNull(dialog(main, TutorialDialog.TAG));
        assertFalse(sp().isShowTutorial());
        // The second launch reads the flag at start and now shows no dialog.
        assertNull(dialog(launch(MainActivity.class), TutorialDialog.TAG));
    }
}
