/*
 * Plays named segments of a keyframe animation loaded from an M3G file. The private constructor
 * loads the world and derives frameLength from one keyframe sequence's duration divided by the
 * frame count. create registers each segment, converting its frame range to world time, and starts
 * one segment looping. Each frame, the caller calls advance to animate the world at the current
 * time and move that time forward by scaled elapsed milliseconds, then calls render to draw the
 * world with the public transform. play, stop and resume all reset time to a segment start.
 */
package MiroNex;

import java.io.IOException;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.World;

public final class AnimationPlayer
{
    public static byte MODE_ONCE = 0;
    public static byte MODE_LOOP = 1;
    public static byte STATE_STOPPED = 1;
    public static byte STATE_PLAYING = 0;
    public byte playMode;
    public byte state;
    public TransformAngles transform;
    /**
     * Capacity of the parallel segment arrays, equal to the number of names given to create; play
     * searches up to this bound.
     */
    private int segmentSlots;
    private int segmentCount;
    private int segmentIndex;
    private int loopStart;
    private int loopEnd;
    private float speed;
    private String[] segmentNames;
    private int[] segmentStarts;
    private int[] segmentEnds;
    private float[] segmentSpeeds;
    /**
     * Current position in world time units, the same units as segmentStarts and segmentEnds
     * (frames times frameLength).
     */
    private int time;
    /**
     * Last value returned by a normal advance: time divided by frameLength.
     */
    public int frame;
    private int frameLength;
    private int lastTime;
    /**
     * World time units added per elapsed millisecond, recomputed by play from frameLength and the
     * segment speed.
     */
    private float timeScale;
    private World world;

    public AnimationPlayer()
    {
        playMode = MODE_ONCE;
        state = STATE_PLAYING;
        transform = new TransformAngles();
        time = 0;
        frame = 0;
        lastTime = 0;
    }

    private AnimationPlayer(String file, int sequenceId, int segments, int frames)
    {
        playMode = MODE_ONCE;
        state = STATE_PLAYING;
        transform = new TransformAngles();
        time = 0;
        frame = 0;
        lastTime = 0;
        try
        {
            world = (World)Loader.load(file)[0];
            // Looks up sequenceId as a KeyframeSequence, so that id must name one in the loaded
            // world.
            frameLength = ((KeyframeSequence)world.find(sequenceId)).getDuration() / frames;
            // frameLength is world time per frame; for example, a duration of 2400 over 100 frames
            // gives 24.
            segmentSlots = segments;
            loopStart = 0;
            speed = 1.0F;
            segmentCount = 0;
            segmentNames = new String[segments];
            segmentStarts = new int[segments];
            segmentEnds = new int[segments];
            segmentSpeeds = new float[segments];
        }
        catch(IOException e)
        {
        }
    }

    /**
     * names, starts and speeds are parallel arrays, and starts[j] holds {startFrame, endFrame}.
     * startIndex picks the segment that begins in loop mode. Returns null when names and starts
     * differ in length.
     */
    public static AnimationPlayer create(String file, int nodeId, String[] names, int starts[][], float speeds[], int frames, int startIndex)
    {
        AnimationPlayer player = new AnimationPlayer(file, nodeId, names.length, frames);
        if(names.length != starts.length)
        {
            return null;
        }
        for(int j = 0; j < names.length; j++)
        {
            player.addSegment(names[j], starts[j][0], starts[j][1], speeds[j]);
        }

        player.play(names[startIndex], MODE_LOOP);
        return player;
    }

    /**
     * Returns -1 once a one-shot segment has run past its end, -2 while stopped, and otherwise the
     * frame reached. The world is animated at the time before the increment, so the pose drawn
     * trails the returned frame by one step.
     */
    public final int advance()
    {
        if(playMode == MODE_ONCE && time > loopEnd)
        {
            return -1;
        }
        if(state == STATE_STOPPED)
        {
            return -2;
        }
        if(time > loopEnd && playMode == MODE_LOOP)
        {
            // The remainder is taken against loopEnd, not against the segment length. For example,
            // loopStart 240, loopEnd 480 and time 500 give 240 + 20 = 260.
            time = loopStart + time % loopEnd;
        }
        world.animate(time);
        int lt = GameScreen.elapsedMs();
        // The compound assignment truncates the scaled float increment back to int.
        time += (float)(lt - lastTime) * timeScale;
        lastTime = lt;
        return frame = time / frameLength;
    }

    public final void render(Graphics3D g3d)
    {
        g3d.render(world, transform.getTransform());
    }

    public final String currentName()
    {
        return segmentNames[segmentIndex];
    }

    private void addSegment(String name, int start, int end, float speed)
    {
        segmentNames[segmentCount] = name;
        // Converts frames to world time; for example, start frame 10 with frameLength 24 becomes
        // 240.
        segmentStarts[segmentCount] = start * frameLength;
        segmentEnds[segmentCount] = end * frameLength;
        segmentSpeeds[segmentCount] = speed;
        segmentCount++;
    }

    public final void play(String name, byte playMode)
    {
        this.playMode = playMode;
        state = STATE_PLAYING;
        int segmentId;

        // Linear search by name across all segment slots; an unknown name leaves the current
        // segment in place but still sets the mode and the playing state.
        for(segmentId = 0; segmentId < segmentSlots && !name.equals(segmentNames[segmentId]); segmentId++) { }

        if(segmentId == segmentSlots)
        {
            return;
        }

        loopStart = segmentStarts[segmentId];
        loopEnd = segmentEnds[segmentId];
        speed = segmentSpeeds[segmentId];
        time = segmentStarts[segmentId];
        segmentIndex = segmentId;
        lastTime = GameScreen.elapsedMs();
        // This scale makes speed 1.0 advance 24 frames per second. With frameLength 24 it is 0.576
        // units per ms, so 1000 ms gives 576 units, which is 24 frames.
        timeScale = (float)(frameLength * 24) * speed / 1000F;
    }

    public final void stop()
    {
        // Rewinds, then runs one advance so the world shows the segment's first pose. Only after
        // that is the state set to stopped, since advance returns -2 without animating once
        // stopped.
        time = segmentStarts[segmentIndex];
        advance();
        state = STATE_STOPPED;
    }

    public final void resume()
    {
        // Restarts from the segment start rather than the stopped point. Resetting lastTime keeps
        // the paused interval out of the next advance.
        time = segmentStarts[segmentIndex];
        lastTime = GameScreen.elapsedMs();
        state = STATE_PLAYING;
    }
}
