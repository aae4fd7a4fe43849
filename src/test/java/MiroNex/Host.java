package MiroNex;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test harness: runs the real MIDlet MiroNex.MiroNex_2 in MicroEmulator's headless host inside
 * the test's JVM (so the game's statics are the test's), presses keys as a player would and
 * waits, in real time, for what the game shows.
 */
final class Host
{
    interface Condition
    {
        boolean holds() throws Exception;
    }

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static GameScreen game;

    /**
     * Starts the MIDlet; a second call in the same JVM starts it again through the same host, as
     * a phone does after an exit (the in-memory record stores are kept).
     */
    static GameScreen start() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        final MiroNex_2 previous = MiroNex_2.getInstance();
        if(MIDletBridge.getMicroEmulator() == null)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MiroNex.MiroNex_2"});
        }
        else
        {
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the game screen", () -> MiroNex_2.getInstance() != previous
            && Display.getDisplay(MiroNex_2.getInstance()).getCurrent() instanceof GameScreen);
        game = (GameScreen)Display.getDisplay(MiroNex_2.getInstance()).getCurrent();
        waitFor("the game's setup", () -> game.soundFx != null && (GameScreen.state == 8 || GameScreen.state == 5));
        return game;
    }

    /** Starts the MIDlet, passes logo and cover, and answers the sound question. */
    static GameScreen toMenu(boolean sound) throws Exception
    {
        start();
        waitFor("the cover", () -> GameScreen.state == 5);
        press(Canvas.KEY_NUM0);
        waitForDialog(14);
        if(DialogScreen.commands[DialogScreen.selectedIndex] != (sound ? 34 : 35))
        {
            press(game.getKeyCode(sound ? Canvas.UP : Canvas.DOWN));
        }
        press(LEFT_SOFT);
        waitForMenu();
        return game;
    }

    /** Picks the menu item with string id item, moving down from the current one. */
    static void choose(int item) throws Exception
    {
        while(MenuController.items[MenuController.selected] != item)
        {
            press(game.getKeyCode(Canvas.DOWN));
        }
        press(LEFT_SOFT);
    }

    /** Moves the dialog's selection to command id command and confirms it. */
    static void answer(int command) throws Exception
    {
        while(DialogScreen.commands[DialogScreen.selectedIndex] != command)
        {
            press(game.getKeyCode(DialogScreen.commands[0] == command ? Canvas.UP : Canvas.DOWN));
        }
        press(LEFT_SOFT);
    }

    static void waitForMenu() throws Exception
    {
        waitFor("the menu", () -> GameScreen.state == 0 && game.transition == 1);
    }

    static void waitForDialog(final int id) throws Exception
    {
        waitFor("dialog " + id, () -> GameScreen.state == 3 && DialogScreen.screenId == id && game.transition == 1);
    }

    /**
     * Presses and releases a key through the host's display, which hands key events to the game
     * on its event thread, in turn with paint, as for a player. Waits first for the banners to
     * stop sliding (the game ignores keys while they slide), and after the key for the menu's
     * 100 ms key delay.
     */
    static void press(int keyCode) throws Exception
    {
        waitFor("the banners to settle", () -> game.transition == 0 || game.transition == 1);
        MiroNex_2 midlet = MiroNex_2.getInstance();
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        onEventThread(() -> {});
        Thread.sleep(120);
    }

    /** Runs work on the host's event thread, in turn with keys and paint, and waits for it. */
    static void onEventThread(Runnable work) throws Exception
    {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MiroNex_2.getInstance()).callSerially(() -> {
            work.run();
            done.countDown();
        });
        done.await();
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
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
