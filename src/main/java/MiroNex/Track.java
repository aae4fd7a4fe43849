/*
 * One path segment with top and bottom heights. setFromName reads its direction and type from the
 * name, and topAt and bottomAt return the heights at a position. Direction 0 is flat at base plus
 * offset, 1 rises by the span between keys[0] and keys[1], and 2 falls by it.
 */
package MiroNex;

public final class
Track
{
    public byte type = 2;
    public float topSpan = 0.0f;
    public float bottomSpan = 0.0f;
    public float topOffset = 0.0f;
    public float bottomOffset = 0.0f;
    public float speed = 0.0f;
    public byte direction;
    public float base;
    public float[] keys;
    public byte state;

    public Track() {
    }

    /**
     * "_asc" sets direction 1 and negates speed, so each call flips its sign again; "_desc" sets
     * 2, and anything else sets 0. Names starting with "cp" set type 4 with "_exit" or 3
     * otherwise; other names keep the current type.
     */
    public final void
    setFromName(String n)
    {
        if (n.indexOf("_asc") != -1) {
            this.direction = 1;
            this.speed = (-this.speed);
        } else if (n.indexOf("_desc") != -1) {
            this.direction = 2;
        } else
            this.direction = 0;
        this.state = 0;
        if (n.startsWith("cp"))
            if (n.indexOf("_exit") != -1)
                this.type = 4;
            else
                this.type = 3;
    }

    public final float
    topAt(float position)
    {
        // Direction 1 interpolates linearly from keys[0] to keys[1]. With base 0, topOffset 0, keys
        // {0,10}, topSpan 4 and position 5, this returns 2. If keys[0] equals keys[1], the division
        // is by zero.
        if (this.direction == 1)
            return this.base + this.topOffset + (position - this.keys[0]) / (this.keys[1] - this.keys[0]) * this.topSpan;
        if (this.direction == 2)
            return this.base + this.topOffset + (1.0f - (position - this.keys[0]) / (this.keys[1] - this.keys[0])) * this.topSpan;
        return this.base + this.topOffset;
    }

    /**
     * Same interpolation as topAt using the bottom span and offset; for direction 2 with base 1,
     * keys {0, 10} and bottomSpan 4, position 0 gives 5, position 5 gives 3 and position 10 gives
     * 1.
     */
    public final float
    bottomAt(float position)
    {
        if (this.direction == 1)
            return this.base + this.bottomOffset + (position - this.keys[0]) / (this.keys[1] - this.keys[0]) * this.bottomSpan;
        if (this.direction == 2)
            return this.base + this.bottomOffset + (1.0f - (position - this.keys[0]) / (this.keys[1] - this.keys[0])) * this.bottomSpan;
        return this.base + this.bottomOffset;
    }
}
