/*
 * Keeps a table of sound resources and plays one at a time through a single static MMAPI Player.
 * allocate sizes the parallel arrays, and addSound fills a slot with a filename whose extension
 * comes from a type code. play releases any current player, then builds, realizes, prefetches and
 * starts a new one from the resource stream. The enabled flag gates all playback: setEnabled stops
 * sound when switched off and replays the current id when switched on outside GameScreen state 2.
 * Errors are printed or swallowed, never thrown.
 */
package MiroNex;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    private boolean enabled;
    /**
     * Static, so every instance shares it, and starting a sound on one instance releases
     * another's.
     */
    private static Player currentPlayer;
    /**
     * Id of the last requested sound, which setEnabled replays.
     */
    public byte current;
    /**
     * Counts successful addSound calls; writing the same slot twice counts twice.
     */
    public byte count;
    private String names[];
    private byte types[];
    /**
     * Per-slot loop value, passed to setLoopCount only when it is -1, which MMAPI treats as
     * looping indefinitely.
     */
    public byte loopCounts[];

    public SoundPlayer()
    {
        enabled = false;
        current = 0;
        count = 0;
    }

    /**
     * Must run before addSound, and replaces any earlier table.
     */
    public final void allocate(int size)
    {
        names = new String[size];
        types = new byte[size];
        loopCounts = new byte[size];
    }

    /**
     * i is the slot index and is ignored when it is past the table size. Types 6, 7 and 8 all map
     * to ".mmf". For example, ("bgm", 0, -1, 0) stores "bgm.mid" in slot 0.
     */
    public final void addSound(String filename, int type, int untilSoundEnd, int i)
    {
        if(i >= names.length)
        {
            return;
        }
        if(type == 0)
        {
            filename = (new StringBuffer()).append(filename).append(".mid").toString();
        } else
        if(type == 1)
        {
            filename = (new StringBuffer()).append(filename).append(".0mid").toString();
        } else
        if(type == 2)
        {
            filename = (new StringBuffer()).append(filename).append(".spmid").toString();
        } else
        if(type == 3)
        {
            filename = (new StringBuffer()).append(filename).append(".wav").toString();
        } else
        if(type == 10)
        {
            filename = (new StringBuffer()).append(filename).append(".mp3").toString();
        } else
        if(type == 4)
        {
            filename = (new StringBuffer()).append(filename).append(".amr").toString();
        } else
        if(type == 5)
        {
            filename = (new StringBuffer()).append(filename).append(".ott").toString();
        } else
        if(type == 6)
        {
            filename = (new StringBuffer()).append(filename).append(".mmf").toString();
        } else
        if(type == 7)
        {
            filename = (new StringBuffer()).append(filename).append(".mmf").toString();
        } else
        if(type == 8)
        {
            filename = (new StringBuffer()).append(filename).append(".mmf").toString();
        } else
        if(type == 9)
        {
            filename = (new StringBuffer()).append(filename).append(".spf").toString();
        }
        names[i] = filename;
        types[i] = (byte)type;
        loopCounts[i] = (byte)untilSoundEnd;
        count++;
    }

    /**
     * Returns null when the resource is missing, when the type has no MIME mapping here (5 to 9),
     * or when realize or prefetch throws. A partly built player is closed in that last case, and
     * the stream is closed whenever it was opened.
     */
    private Player createPlayer(byte soundId)
    {
        InputStream is = getClass().getResourceAsStream(names[soundId]);
        byte soundType = types[soundId];
        Player player = null;
        if(is != null)
        {
            try
            {
                if(soundType == 0)
                {
                    player = Manager.createPlayer(is, "audio/midi");
                } else
                if(soundType == 3)
                {
                    player = Manager.createPlayer(is, "audio/x-wav");
                } else
                if(soundType == 1)
                {
                    player = Manager.createPlayer(is, "audio/midi");
                } else
                if(soundType == 2)
                {
                    player = Manager.createPlayer(is, "audio/sp-midi");
                } else
                if(soundType == 10)
                {
                    player = Manager.createPlayer(is, "audio/mp3");
                } else
                if(soundType == 4)
                {
                    player = Manager.createPlayer(is, "audio/amr");
                }
                if(player != null)
                {
                    player.realize();
                    if(loopCounts[soundId] == -1)
                    {
                        player.setLoopCount(loopCounts[soundId]);
                    }
                    player.prefetch();
                }
            }
            catch(Exception e)
            {
                System.out.println((new StringBuffer()).append("wrong sound:").append(names[soundId]).toString());
                e.printStackTrace();
                if(player != null)
                {
                    player.close();
                }
                player = null;
            }
            try
            {
                is.close();
            }
            catch(Exception e) { }
        }
        return player;
    }

    private void replay()
    {
        play(current);
    }

    public final void play(int soundId)
    {
        if(!enabled)
        {
            return;
        }
        try
        {
            current = (byte)soundId;
            // Releases in the order stop, deallocate, close before a new player is created.
            if(currentPlayer != null)
            {
                // A closed player is just dropped.
                if(currentPlayer.getState() != Player.CLOSED)
                {
                    currentPlayer.stop();
                    currentPlayer.deallocate();
                    currentPlayer.close();
                }
                currentPlayer = null;
            }
            currentPlayer = createPlayer(current);
            try
            {
                // A null player from createPlayer makes start throw, and the outer catch absorbs
                // it, so nothing plays and currentPlayer stays null.
                currentPlayer.start();
            }
            catch(MediaException midiException)
            {
                System.out.println((new StringBuffer()).append("MediaException: ").append(midiException).toString());
            }
        }
        catch(Exception e) { }
    }

    public final void stop()
    {
        if(!enabled)
        {
            return;
        }
        if(currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer.close();
                currentPlayer = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switching off calls stop while enabled is still true, because stop returns early when
     * disabled. Switching on sets enabled before replay for the same reason. Setting true when
     * already true does nothing.
     */
    public final void setEnabled(boolean flag)
    {
        if(!flag)
        {
            stop();
        } else
        if(flag == enabled)
        {
            return;
        }
        enabled = flag;
        if(flag && GameScreen.state != 2)
        {
            replay();
        }
        enabled = flag;
    }
}
