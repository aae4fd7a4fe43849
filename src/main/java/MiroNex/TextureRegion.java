package MiroNex;

/**
 * One frame of an atlas image: its rectangle inside the image.
 */
final class TextureRegion
{
    public int x;
    public int y;
    public int width;
    public int height;

    TextureRegion(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
