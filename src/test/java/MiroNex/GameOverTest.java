/*
 * Checks losing the last life on level 0, which opens a dialog with yes and no. Answering yes
 * (command 9) restarts the level with three lives and the hero at position 0. Answering no (10)
 * returns to the menu. The helper is called once for each answer, so each call needs gameplay
 * running.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest
{
    @Test
    public void losingTheLastLifeOffersARestartOrTheMenu() throws Exception
    {
        // A maxLevel of 1 sends Play.level through the continue dialog rather than dialog 41.
        Play.level(0, 1);
        loseTheLastLife();
        assertArrayEquals("yes, no", new byte[] {9, 10}, DialogScreen.commands);
        Host.answer(9);
        Host.waitForDialog(31);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("gameplay", () -> GameScreen.state == 2);
        assertEquals("lives are back", 3, Play.getFloat("lives"), 0);
        assertEquals("at the start", 0, Play.getFloat("heroPos"), 0);

        loseTheLastLife();
        Host.answer(10);
        Host.waitForMenu();
    }

    /** With one life left the hero meets the vampire. */
    private static void loseTheLastLife() throws Exception
    {
        Enemy vampire = Play.vampire();
        // Lives and position change together between frames, so no frame logic sees one set
        // without the other.
        Play.betweenFrames(() -> {
            Play.set("lives", 1f);
            Play.set("heroPos", vampire.position);
            return true;
        });
        Host.waitForDialog(16);
        // The dialog splits its text into lines, so the lines are joined with spaces before being
        // compared with string 26.
        assertEquals(DataLoader.loadText(26), String.join(" ", DialogScreen.lines));
    }
}
