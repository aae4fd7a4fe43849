/*
 * Opens the pause dialog (11) in level 1 with the hero at position 2 and checks its five commands.
 * A repaint must show the dialog's colour mid-screen and level 1's clear colour near the top.
 * Continue resumes at position 2, and keys held or pressed across a pause leave keyMask at 0 once
 * released. Restart, confirmed with yes in dialog 13, returns the hero to 0 with the same world
 * object.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void thePauseMenuContinuesAndRestartsTheLevel() throws Exception
    {
        GameScreen game = Play.level(1, 1);
        Object world = Play.get("world");
        Play.moveHero(2);
        Play.pause();
        assertArrayEquals("continue, restart, settings, menu, exit", new byte[] {27, 28, 31, 30, 7}, DialogScreen.commands);
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        // Paints into an offscreen image on the event thread, repeating until the dialog's colour
        // reaches mid-height.
        Host.waitFor("the pause dialog on the screen", () -> {
            Host.onEventThread(() -> game.paint(screen.getGraphics()));
            return pixel(screen, screen.getHeight() / 2) == 0xeedd6f;
        });
        // Row 2 is above the dialog, so it shows the level's clear colour, 0.
        assertEquals("level 1's clear colour above the dialog", 0, pixel(screen, 2));
        Host.answer(27);
        Host.waitFor("gameplay", () -> GameScreen.state == 2 && game.transition == 0);
        assertEquals(2, Play.getFloat("heroPos"), 0.001f);

        // right held over the pause, fire pressed after it, then both released: none stays held
        int right = game.getKeyCode(Canvas.RIGHT), fire = game.getKeyCode(Canvas.FIRE);
        Play.hold(right);
        Play.pause();
        Host.answer(27);
        Host.waitFor("gameplay", () -> GameScreen.state == 2 && game.transition == 0);
        Play.hold(fire);
        Play.release(right);
        Play.release(fire);
        // The empty task waits until the key events already queued are handled, so keyMask is read
        // after both releases.
        Host.onEventThread(() -> {});
        assertEquals((byte)0, Play.get("keyMask"));

        Play.pause();
        Host.answer(28);
        Host.waitForDialog(13);
        Host.answer(9);
        Host.waitFor("the restart", () -> GameScreen.state == 7);
        Host.waitForDialog(31);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("gameplay", () -> GameScreen.state == 2);
        assertEquals("back at the start", 0, Play.getFloat("heroPos"), 0);
        // assertSame checks identity, so a freshly loaded world would fail here.
        assertSame("the level is not loaded again", world, Play.get("world"));
    }

    /** The colour at height y in the middle of the image. */
    private static int pixel(Image image, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, y, 1, 1);
        // The mask drops the alpha byte and leaves only RGB.
        return rgb[0] & 0xffffff;
    }
}
