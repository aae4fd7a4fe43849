/*
 * Picks menu item 7 and answers its dialog, then checks that the MIDlet ended and that the options
 * record was written.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitYesSavesTheOptionsAndEndsTheMidlet() throws Exception
    {
        Host.toMenu(true);
        MiroNex_2 midlet = MiroNex_2.getInstance();
        Host.choose(7);
        Host.waitForDialog(2);
        Host.answer(9);
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertTrue(DataLoader.openRecordStore("options", 1));
        // The record's first int holds the sound setting, which must read back as on.
        assertEquals("sound on was saved", 1, DataLoader.readInt());
        DataLoader.closeRecordStore();
    }
}
