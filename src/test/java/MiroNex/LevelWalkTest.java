/*
 * Holds right through the whole of level 0 until the level complete dialog 17 opens. Along the way
 * it records every other dialog id as a tip, and every change of score, lives and the key item.
 * Each tip is confirmed with the left soft key, and right is pressed again once gameplay resumes.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelWalkTest
{
    @Test
    public void holdingRightWalksLevel0ToTheExitPastTipsAndItems() throws Exception
    {
        GameScreen game = Play.level(0, 0);
        int right = game.getKeyCode(Canvas.RIGHT);
        List<Integer> tips = new ArrayList<>();
        // score, lives and the key item (its HUD icon) each time one of them changes
        List<String> items = new ArrayList<>(Arrays.asList("0 3 0"));
        Play.hold(right);
        Play.waitFor("the exit", 90, () -> {
            // Lives are a float, so they are rounded. The key item is slot 2 of pickups.
            String now = Play.get("score") + " " + Math.round(Play.getFloat("lives")) + " " + ((short[])Play.get("pickups"))[2];
            if(!now.equals(items.get(items.size() - 1)))
            {
                items.add(now);
            }
            // Any dialog other than 17 that has finished opening counts as a tip.
            if(GameScreen.state == 3 && DialogScreen.screenId != 17 && game.transition == 1)
            {
                tips.add(DialogScreen.screenId);
                Host.press(Host.LEFT_SOFT);
                Host.waitFor("gameplay", () -> GameScreen.state == 2);
                Play.hold(right);
            }
            return GameScreen.state == 3 && DialogScreen.screenId == 17;
        });
        Play.release(right);
        assertEquals("tips: at the key, at the spring, before the vampire", Arrays.asList(40, 34, 33), tips);
        // Score rises to 100 and then 400, and the key item goes to 1 and back to 0. Lives drop to
        // 2 and return to 3.
        assertEquals(Arrays.asList("0 3 0", "100 3 0", "400 3 0", "400 3 1", "400 3 0", "400 2 0", "400 3 0"), items);
        // The exit is at position 9.6, with a tolerance of 0.05.
        assertEquals("the exit", 9.6f, Play.getFloat("heroPos"), 0.05f);
    }
}
