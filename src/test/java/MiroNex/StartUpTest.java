/*
 * Checks the start sequence: state 8 (the logo) at once, state 5 (the cover) after more than 1.5
 * s, then a key opens dialog 14 titled with text 31 and offering commands 34 and 35, and the left
 * soft key leads back to the menu.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartUpTest
{
    @Test
    public void logoThenCoverThenAnyKeyOpensTheMenuWithTheSoundQuestion() throws Exception
    {
        Host.start();
        long logo = System.currentTimeMillis();
        assertEquals("logo", 8, GameScreen.state);
        Host.waitFor("the cover", () -> GameScreen.state == 5);
        assertTrue("the logo shows about 2 s", System.currentTimeMillis() - logo > 1500);
        Host.press(Canvas.KEY_NUM7);
        Host.waitForDialog(14);
        assertEquals(DataLoader.loadText(31), DialogScreen.title);
        assertArrayEquals(new byte[] {34, 35}, DialogScreen.commands);
        Host.press(Host.LEFT_SOFT);
        Host.waitForMenu();
    }
}
