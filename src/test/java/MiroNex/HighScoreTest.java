/*
 * Plays the last level (9) with a score of 500 and walks to its exit. It goes on through dialogs
 * 15 and 30 to name entry (dialog 19) and types a two-character name. It then checks that the map
 * keeps level 9 and that the high score table (menu item 4) lists that name and 500 first.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoreTest
{
    @Test
    public void aRecordAfterTheLastLevelAsksForANameAndEntersTheTable() throws Exception
    {
        GameScreen game = Play.level(9, 9);
        Play.betweenFrames(() -> {
            Play.set("score", 500);
            Play.set("heroPos", 10.4f);
            return true;
        });
        Play.walkToExit();
        Host.press(Host.LEFT_SOFT);
        Host.waitForDialog(15);
        Host.press(Host.LEFT_SOFT);
        Host.waitForDialog(30);
        assertEquals(DataLoader.loadText(52), String.join(" ", DialogScreen.lines));
        // Dialog 30 shows string 52 and is answered with yes (command 9).
        Host.answer(9);
        Host.waitForDialog(19);
        // FIRE types the character under the cursor into the title, and RIGHT moves the cursor, so
        // two FIRE presses leave a two-character name.
        Host.press(game.getKeyCode(Canvas.FIRE));
        Host.press(game.getKeyCode(Canvas.RIGHT));
        Host.press(game.getKeyCode(Canvas.FIRE));
        String name = DialogScreen.title;
        assertEquals("two characters typed", 2, name.length());
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the map", () -> GameScreen.state == 1 && game.transition == 1);
        assertEquals("the last level stays chosen", 9, GameScreen.currentLevel);

        Host.press(Host.RIGHT_SOFT);
        Host.waitForMenu();
        Host.choose(4);
        Host.waitForDialog(9);
        assertEquals(name, DialogScreen.lines[0]);
        assertEquals(500, game.scoreValues[0]);
    }
}
