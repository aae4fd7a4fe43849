/*
 * Checks that the menu opens on Play (id 2) and that up wraps to Exit (7). Two presses of down
 * then wrap back to Play and reach Settings (5). The right soft key opens the exit question,
 * dialog 2, titled with string 7 and offering yes and no.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void movesWrapAroundAndTheRightSoftKeyAsksToExit() throws Exception
    {
        GameScreen game = Host.toMenu(false);
        assertEquals("Play first", 2, MenuController.items[MenuController.selected]);
        Host.press(game.getKeyCode(Canvas.UP));
        assertEquals("up from the first item wraps to Exit", 7, MenuController.items[MenuController.selected]);
        Host.press(game.getKeyCode(Canvas.DOWN));
        Host.press(game.getKeyCode(Canvas.DOWN));
        assertEquals("Settings", 5, MenuController.items[MenuController.selected]);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForDialog(2);
        assertEquals(DataLoader.loadText(7), DialogScreen.title);
        assertArrayEquals("yes, no", new byte[] {9, 10}, DialogScreen.commands);
    }
}
