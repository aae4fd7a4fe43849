/*
 * Starts the game and checks that the activation worker ends with the refused mark.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActivationTest
{
    @Test
    public void theActivationCheckStartedWithTheGameIsRefused() throws Exception
    {
        Host.start();
        // Waits for either outcome, so reaching the wrong one fails the assertion.
        Host.waitFor("the activation worker", () -> unnamed.Trace.lastMark == 5 || unnamed.Trace.lastMark == 6);
        assertEquals("refused", 6, unnamed.Trace.lastMark);
    }
}
