package MiroNex;

public final class
Track
{
    public byte type = 2;
    public float xSpan = 0.0f;
    public float ySpan = 0.0f;
    public float xOffset = 0.0f;
    public float yOffset = 0.0f;
    public float speed = 0.0f;
    public byte direction;
    public float base;
    public float[] keys;
    public byte state;

    public Track() {
    }

    public final void
    setFromName(String n)
    {
        // "_asc" is checked before "_desc", and it negates speed, so setFromName must run after
        // speed is set or the sign flip is lost.
        if (n.indexOf("_asc") != -1) {
            this.direction = 1;
            this.speed = (-this.speed);
        } else if (n.indexOf("_desc") != -1) {
            this.direction = 2;
        } else
            this.direction = 0;
        this.state = 0;
        // Only names starting with "cp" change type: "_exit" gives 4, any other gives 3, and
        // otherwise the default 2 stays.
        if (n.startsWith("cp"))
            if (n.indexOf("_exit") != -1)
                this.type = 4;
            else
                this.type = 3;
    }

    public final float
    getX(float position)
    {
        // Direction 1 interpolates linearly from keys[0] to keys[1]. With base 0, xOffset 0, keys
        // {0,10}, xSpan 4 and position 5, this returns 2. If keys[0] equals keys[1], the division
        // is by zero.
        if (this.direction == 1)
            return this.base + this.xOffset + (position - this.keys[0]) / (this.keys[1] - this.keys[0]) * this.xSpan;
        // Direction 2 mirrors direction 1: with the same numbers, position 0 gives 4 and position
        // 10 gives 0.
        if (this.direction == 2)
            return this.base + this.xOffset + (1.0f - (position - this.keys[0]) / (this.keys[1] - this.keys[0])) * this.xSpan;
        // With direction 0 the track is fixed and position is ignored.
        return this.base + this.xOffset;
    }

    public final float
    getY(float position)
    {
        if (this.direction == 1)
            return this.base + this.yOffset + (position - this.keys[0]) / (this.keys[1] - this.keys[0]) * this.ySpan;
        if (this.direction == 2)
            return this.base + this.yOffset + (1.0f - (position - this.keys[0]) / (this.keys[1] - this.keys[0])) * this.ySpan;
        return this.base + this.yOffset;
    }
}
