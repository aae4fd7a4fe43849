/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
    private final Image2D image;

    public Texture2D(Image2D image)
    {
        this.image = image;
    }

    public void setWrapping(int wrapS, int wrapT)
    {
    }

    public void setBlending(int func)
    {
    }

    public Image2D getImage()
    {
        return image;
    }
}
