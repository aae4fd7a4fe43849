package MiroNex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helpers for the level jobs: opens a level as a player would, holds keys, and reads or
 * sets the game's private fields between two frames of the game loop.
 */
final class Play
{
    /**
     * From the menu with levels up to maxLevel open, plays level through the map, its brief and
     * the loading screen, and closes the level opener.
     */
    static GameScreen level(int level, int maxLevel) throws Exception
    {
        GameScreen game = Host.toMenu(false);
        game.maxLevel = maxLevel;
        Host.choose(2);
        if(maxLevel > 0)
        {
            Host.waitForDialog(5);
            Host.answer(27);
        }
        else
        {
            Host.waitForDialog(41);
            Host.press(Host.LEFT_SOFT);
        }
        Host.waitFor("the map", () -> GameScreen.state == 1 && PathMap.maxIndex == maxLevel && game.transition == 1);
        while(GameScreen.currentLevel > level)
        {
            Host.press(game.getKeyCode(Canvas.DOWN));
        }
        Host.press(game.getKeyCode(Canvas.FIRE));
        Host.waitForDialog(18);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("loading", () -> GameScreen.state == 4);
        Host.waitForDialog(31);
        Host.press(game.getKeyCode(Canvas.FIRE));
        Host.waitFor("gameplay", () -> GameScreen.state == 2);
        return game;
    }

    /**
     * From the map with levels up to 1 open, confirms a level's brief with currentLevel set to
     * level, so that the level's files are read from src/test/resources.
     */
    static void loadTestLevel(int level) throws Exception
    {
        GameScreen game = Host.toMenu(false);
        game.maxLevel = 1;
        Host.choose(2);
        Host.waitForDialog(5);
        Host.answer(27);
        Host.waitFor("the map", () -> GameScreen.state == 1 && game.transition == 1);
        Host.press(game.getKeyCode(Canvas.FIRE));
        Host.waitForDialog(18);
        GameScreen.currentLevel = level;
        Host.press(Host.LEFT_SOFT);
    }

    /** Opens the pause menu with the left soft key. */
    static void pause() throws Exception
    {
        Host.press(Host.LEFT_SOFT);
        Host.waitForDialog(11);
    }

    /** Presses a key without releasing it. */
    static void hold(int keyCode)
    {
        display().keyPressed(keyCode);
    }

    static void release(int keyCode)
    {
        display().keyReleased(keyCode);
    }

    /** Holds right until the level's exit opens dialog 17 (level complete). */
    static void walkToExit() throws Exception
    {
        int right = Host.game.getKeyCode(Canvas.RIGHT);
        hold(right);
        Host.waitForDialog(17);
        release(right);
    }

    /** Holds a gameplay key long enough for a frame to see it. */
    static void tap(int keyCode) throws Exception
    {
        hold(keyCode);
        Thread.sleep(150);
        release(keyCode);
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(MiroNex_2.getInstance()).getDisplayAccess();
    }

    /**
     * Runs change while the game loop waits for its frame to be painted, so that no frame logic
     * runs at the same time.
     */
    static void betweenFrames(Host.Condition change) throws Exception
    {
        while(true)
        {
            synchronized(Host.game)
            {
                if((Boolean)get("paintPending"))
                {
                    change.holds();
                    return;
                }
            }
            Thread.sleep(1);
        }
    }

    /** Puts the hero at pos, at its current height, between two frames. */
    static void moveHero(float pos) throws Exception
    {
        betweenFrames(() -> {
            set("heroPos", pos);
            return true;
        });
    }

    /** The walking vampire, level 0's only enemy. */
    static Enemy vampire() throws Exception
    {
        for(Enemy[] chunk : (Enemy[][])get(get("world"), "entityChunks"))
        {
            if(chunk.length > 0)
            {
                return chunk[0];
            }
        }
        throw new AssertionError("no enemy");
    }

    static Object get(String name) throws Exception
    {
        return get(Host.game, name);
    }

    static float getFloat(String name) throws Exception
    {
        return (Float)get(Host.game, name);
    }

    static Object get(Object owner, String name) throws Exception
    {
        return field(owner.getClass(), name).get(owner);
    }

    static void set(String name, Object value) throws Exception
    {
        field(GameScreen.class, name).set(Host.game, value);
    }

    static Object call(String name, Object... args) throws Exception
    {
        for(Method method : GameScreen.class.getDeclaredMethods())
        {
            if(method.getName().equals(name))
            {
                method.setAccessible(true);
                return method.invoke(Host.game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
        catch(NoSuchFieldException e)
        {
            if(type.getSuperclass() == null)
            {
                throw e;
            }
            return field(type.getSuperclass(), name);
        }
    }

    /** As Host.waitFor, for waits longer than its ten seconds. */
    static void waitFor(String what, int seconds, Host.Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
