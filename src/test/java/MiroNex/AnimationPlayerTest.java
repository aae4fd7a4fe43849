/*
 * Drives AnimationPlayer with real sleeps. Judging by the assertions, advance() returns the
 * current frame, -1 once a play-once segment has ended, and -2 while stopped.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimationPlayerTest
{
    /** On /hero.m3g as the game loads it (65 frames); "run" plays at 96 frames a second. */
    private static AnimationPlayer player()
    {
        return AnimationPlayer.create("/hero.m3g", 13, new String[] {"idle", "run", "hit"},
            new int[][] {{0, 4}, {10, 20}, {30, 32}}, new float[] {1, 4, 4}, 65, 1);
    }

    private static void assertWithin(int from, int to, int frame)
    {
        assertTrue(frame + " not in " + from + ".." + to, frame >= from && frame <= to);
    }

    @Test
    public void aLoopWrapsBackIntoItsSegment() throws InterruptedException
    {
        AnimationPlayer player = player();
        assertEquals("the start segment loops", "run", player.currentName());
        player.resume();
        // A fresh play gives a frame near its segment's start, and 10..12 leaves about two frames
        // of slack for scheduling.
        assertWithin(10, 12, player.advance());
        // At 96 frames a second, 150 ms is about 14 frames, more than the 11 in 10..20, so a frame
        // still in range means the loop wrapped.
        Thread.sleep(150);
        player.advance();
        assertWithin(10, 20, player.advance());
        player.play("idle", AnimationPlayer.MODE_LOOP);
        assertEquals("idle", player.currentName());
        assertWithin(0, 1, player.advance());
    }

    @Test
    public void playOnceEndsAndStopHoldsTheFirstFrame() throws InterruptedException
    {
        AnimationPlayer player = player();
        player.resume();
        player.play("hit", AnimationPlayer.MODE_ONCE);
        assertWithin(30, 31, player.advance());
        // Here 60 ms is about 6 frames, past the 3 in 30..32, so the single play has ended.
        Thread.sleep(60);
        player.advance();
        assertEquals("over", -1, player.advance());
        player.stop();
        assertWithin(30, 31, player.frame);
        assertEquals("stopped", -2, player.advance());
        player.resume();
        assertWithin(30, 31, player.advance());
    }

    @Test
    public void playStartsCountingWhenItIsCalled() throws InterruptedException
    {
        // Wait until the game clock passes 300 ms, so a player timed from game start would already
        // be far past frame 12.
        while(GameScreen.elapsedMs() < 300)
        {
            Thread.sleep(20);
        }
        AnimationPlayer player = player();
        assertWithin(10, 12, player.advance());
        player.stop();
        Thread.sleep(300);
        // The 300 ms spent stopped must not count either, because play starts counting anew.
        player.play("run", AnimationPlayer.MODE_LOOP);
        assertWithin(10, 12, player.advance());
    }

    @Test
    public void namesWithoutFrameRangesGiveNoPlayer()
    {
        // Two names but only one frame range make create return null.
        assertNull(AnimationPlayer.create("/hero.m3g", 13, new String[] {"idle", "run"},
            new int[][] {{0, 4}}, new float[] {1, 1}, 65, 0));
    }
}
