/*
 * Sets the options through menu entry 5 (answer 33 in dialog 10, then 34 in dialog 3), starts the
 * game again, and checks that the sound question preselects 34 and that soundOn and vibraOn are
 * true.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SettingsTest
{
    @Test
    public void soundAndVibrationAreKeptAcrossARestart() throws Exception
    {
        Host.toMenu(true);
        Host.choose(5);
        Host.waitForDialog(10);
        Host.answer(33);
        Host.waitForDialog(3);
        Host.answer(34);
        Host.waitForDialog(10);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForMenu();

        GameScreen game = Host.start();
        Host.waitFor("the cover", () -> GameScreen.state == 5);
        Host.press(Canvas.KEY_NUM1);
        Host.waitForDialog(14);
        assertEquals("the sound question offers the saved On", 34, DialogScreen.commands[DialogScreen.selectedIndex]);
        assertTrue(game.soundOn);
        assertTrue(game.vibraOn);
    }
}
