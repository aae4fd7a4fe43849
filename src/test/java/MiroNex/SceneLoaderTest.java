/*
 * Checks that loadScene on the truncated resource fails with SceneLoader's own parsing message.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

public class SceneLoaderTest
{
    @Test
    public void aTruncatedSceneIsAParsingError()
    {
        try
        {
            new SceneLoader().loadScene("/truncated.s3g", new Hashtable(), new Hashtable());
            // Reached only when no exception is thrown.
            fail();
        }
        catch(Exception e)
        {
            assertEquals("Error parsing binary files", e.getMessage());
        }
    }
}
