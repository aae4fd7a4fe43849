/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** An image that Loader read from a PNG resource. */
public class Image2D extends Object3D
{
    final Image image;

    Image2D(Image image)
    {
        this.image = image;
    }
}
