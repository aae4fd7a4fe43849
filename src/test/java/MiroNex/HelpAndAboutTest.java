/*
 * Opens help (menu item 3) and about (item 6) and checks their titles and texts. It then checks
 * scrolling: the help text is longer than the dialog, so down moves firstLine by one and stops
 * once the last page is full, while the short about text does not scroll at all.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpAndAboutTest
{
    @Test
    public void helpAndAboutOpenAndTextTooLongForTheDialogScrolls() throws Exception
    {
        GameScreen game = Host.toMenu(false);
        // press sends raw key codes, so the codes for up and down are read from the game's canvas.
        int up = game.getKeyCode(Canvas.UP);
        int down = game.getKeyCode(Canvas.DOWN);
        Host.choose(3);
        Host.waitForDialog(7);
        assertEquals(DataLoader.loadText(3), DialogScreen.title);
        assertEquals(DataLoader.loadText(53), String.join(" ", DialogScreen.lines));
        Host.waitFor("the scroll arrows", () -> DialogScreen.scrollable);
        Host.press(down);
        assertEquals(1, DialogScreen.firstLine);
        // Pressing down once for every line overshoots any scroll range, so the next assertion
        // sees where firstLine is clamped.
        for(int i = 0; i < DialogScreen.lines.length; i++)
        {
            Host.press(down);
        }
        assertEquals("the last page stays full", DialogScreen.lines.length - DialogScreen.visibleLines, DialogScreen.firstLine);
        Host.press(up);
        assertEquals(DialogScreen.lines.length - DialogScreen.visibleLines - 1, DialogScreen.firstLine);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForMenu();

        Host.choose(6);
        Host.waitForDialog(8);
        assertEquals(DataLoader.loadText(6), DialogScreen.title);
        assertEquals(DataLoader.loadText(66), String.join(" ", DialogScreen.lines));
        Thread.sleep(600); // the dialog has grown to its full height
        Host.press(down);
        assertFalse("the short text fits", DialogScreen.scrollable);
        assertEquals(0, DialogScreen.firstLine);
    }
}
