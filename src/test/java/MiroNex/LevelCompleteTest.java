/*
 * Takes level 1 to its exit with a score of 300 and a bonus of 100. Checks that the level complete
 * dialog stored a total of 400 and opened level 2, and that dialog 15 lists score, bonus and
 * total. Then checks that the flight (state 6) ends on the map with the cursor at level 2, and
 * that maxLevel 2 is still there after the MIDlet is started again.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelCompleteTest
{
    @Test
    public void theExitLeadsThroughScoreAndFlightToTheMapWithTheNextLevelOpenAndKept() throws Exception
    {
        GameScreen game = Play.level(1, 1);
        Play.betweenFrames(() -> {
            Play.set("score", 300);
            Play.set("bonus", 100);
            Play.set("heroPos", 7.3f);
            return true;
        });
        Play.walkToExit();
        assertEquals(DataLoader.loadText(55), String.join(" ", DialogScreen.lines));
        // The total is 300 + 100 = 400.
        assertEquals("the level's total is stored", 400, game.scores[1]);
        assertEquals("level 2 is open", 2, game.maxLevel);

        Host.press(Host.LEFT_SOFT);
        Host.waitForDialog(15);
        assertArrayEquals(new String[] {DataLoader.loadText(68), "300", DataLoader.loadText(69), "100", DataLoader.loadText(70), "400"},
            DialogScreen.lines);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the flight", () -> GameScreen.state == 6);
        // The flight can outlast Host.waitFor's ten seconds, so this wait allows 20.
        Play.waitFor("the flight's end", 20, () -> game.transition == 1);
        Host.press(game.getKeyCode(Canvas.FIRE));
        Host.waitFor("the map", () -> GameScreen.state == 1 && game.transition == 1);
        assertEquals(2, PathMap.maxIndex);
        assertEquals("the cursor is on the next level", 2, GameScreen.currentLevel);

        // Host.start relaunches through the same host, which keeps the in-memory record stores, so
        // this maxLevel is read back from storage.
        assertEquals("kept after a restart", 2, Host.start().maxLevel);
    }
}
