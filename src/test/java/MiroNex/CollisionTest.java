package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Collisions and damage in GameScreen on level 0 (see TerrainTest for where things are). */
public class CollisionTest
{
    @Test
    public void floorsDoorsPitsStunAndShots() throws Exception
    {
        GameScreen game = Play.level(0, 1);
        Thread.sleep(500);
        assertEquals("standing on the floor", (byte)0, Play.get("moveState"));
        assertEquals(0.01f, Play.getFloat("heroY"), 0);
        assertEquals(0, Play.getFloat("floorY"), 0);
        assertNotNull(Play.get("ground"));

        // without the key the door stops the hero at its near edge and tells why
        int right = game.getKeyCode(Canvas.RIGHT);
        Play.moveHero(2.3f);
        Play.hold(right);
        Host.waitForDialog(38);
        Play.release(right);
        assertEquals(2.524f, Play.getFloat("heroPos"), 0.002f);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("gameplay", () -> GameScreen.state == 2);
        Play.betweenFrames(() -> {
            assertEquals("pushed out to the nearer side", -0.076f, (Float)Play.call("moveHeroTo", 2.6f), 0.001f);
            return true;
        });

        // a fall below -2 costs a life and puts the hero back at the last checkpoint, stunned
        Play.moveHero(5.2f);
        Host.waitFor("the checkpoint", () -> Play.getFloat("groundPos") == 5.1f);
        Play.moveHero(6.55f);
        Host.waitFor("the fall", () -> (Byte)Play.get("moveState") == 4);
        assertEquals("nothing under the pit", -100, Play.getFloat("floorY"), 0);
        assertNull(Play.get("ground"));
        Host.waitFor("a life lost", () -> Play.getFloat("lives") == 2);
        assertEquals(5.1f, Play.getFloat("heroPos"), 0.001f);

        // while stunned the hero blinks and takes no damage; afterwards it does
        assertTrue((Integer)Play.get("stunStart") != 0);
        Host.waitFor("a blink", () -> !(Boolean)Play.get("blink"));
        damage();
        assertEquals("immune", 2, Play.getFloat("lives"), 0);
        Host.waitFor("the stun's end", () -> (Integer)Play.get("stunStart") == 0 && (Boolean)Play.get("blink"));
        damage();
        assertEquals(1, Play.getFloat("lives"), 0);

        // three shots kill the vampire for a bonus of 100
        Enemy vampire = Play.vampire();
        for(int shot = 0; shot < 10 && !vampire.dying; shot++)
        {
            Play.betweenFrames(() -> {
                Play.set("heroPos", vampire.position - 0.2f);
                return true;
            });
            Play.tap(game.getKeyCode(Canvas.FIRE));
            Thread.sleep(700);
        }
        assertTrue(vampire.dying);
        assertEquals(100, (int)(Integer)Play.get("bonus"));
        assertEquals("never touched", 1, Play.getFloat("lives"), 0);
    }

    private static void damage() throws Exception
    {
        Play.betweenFrames(() -> {
            Play.call("damageHero", (byte)1, 1);
            return true;
        });
    }
}
