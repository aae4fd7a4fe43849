/*
 * With maxLevel set to 3, Play offers continue or new game. Continue opens the map at level 3: up
 * stays there, and down reaches level 2, whose brief FIRE opens. The right soft key backs out to
 * the map and then to the menu. New game asks for confirmation in dialog 6, and yes resets the
 * progress to 0 and opens dialog 41.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void continueOpensTheMapAtTheLastLevelAndNewGameResetsProgress() throws Exception
    {
        GameScreen game = Host.toMenu(false);
        game.maxLevel = 3; // as if three levels had been cleared
        Host.choose(2);
        Host.waitForDialog(5);
        assertArrayEquals("continue, new game", new byte[] {27, 28}, DialogScreen.commands);
        Host.answer(27);
        Host.waitFor("the map", () -> GameScreen.state == 1 && PathMap.maxIndex == 3 && game.transition == 1);
        assertEquals(3, GameScreen.currentLevel);
        Host.press(game.getKeyCode(Canvas.UP));
        // Up would go to level 4, above maxIndex 3, so the cursor stays.
        assertEquals("level 4 is locked", 3, GameScreen.currentLevel);
        Host.press(game.getKeyCode(Canvas.DOWN));
        assertEquals(2, GameScreen.currentLevel);
        Host.press(game.getKeyCode(Canvas.FIRE));
        Host.waitForDialog(18);
        assertEquals("level 2's brief", DataLoader.loadText(58), String.join(" ", DialogScreen.lines));
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the map", () -> GameScreen.state == 1 && game.transition == 1);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForMenu();

        Host.choose(2);
        Host.waitForDialog(5);
        Host.answer(28);
        Host.waitForDialog(6);
        Host.answer(9);
        Host.waitForDialog(41);
        // All three counters are back at 0.
        assertEquals(0, game.maxLevel);
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(0, PathMap.maxIndex);
    }
}
