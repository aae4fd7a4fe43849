/*
 * Extends Follower spec parsing by classifying a part into kind 0 to 3 from its spec prefix.
 */
package MiroNex;

public final class ModelPart extends Follower
{
    public byte kind = 0;
    public short mask;

    public final void parseSpec(String spec)
    {
        super.parseSpec(spec);
        if(spec.startsWith("kd"))
        {
            kind = 0;
            // Sets bit 8+kd and bit _k-1; kd 2 and _k 3 give 1024 | 4 = 1028.
            mask = (short)((1 << 8 + Follower.parseValue(spec, "kd")) | (1 << Follower.parseValue(spec, "_k") - 1));
        } else
        if(spec.startsWith("he"))
        {
            kind = 1;
        } else
        if(spec.startsWith("bo"))
        {
            if(spec.indexOf("100") != -1)
            {
                kind = 2;
            } else
            if(spec.indexOf("300") != -1)
            {
                kind = 3;
            }
        }
    }
}
