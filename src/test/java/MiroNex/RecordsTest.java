/*
 * Opens Host.choose(4) from the menu and checks that dialog 9 is titled with text 4 and lists the
 * game's ten names in order, then closes it with the right soft key.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest
{
    @Test
    public void theRecordsTableListsTenNames() throws Exception
    {
        GameScreen game = Host.toMenu(false);
        Host.choose(4);
        Host.waitForDialog(9);
        assertEquals(DataLoader.loadText(4), DialogScreen.title);
        assertEquals(10, DialogScreen.lines.length);
        assertArrayEquals(game.names, DialogScreen.lines);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForMenu();
    }
}
