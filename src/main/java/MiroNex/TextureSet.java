/*
 * Pairs one loaded image with the array of regions cut from it; both fields are public and
 * mutable.
 */
package MiroNex;

import javax.microedition.lcdui.Image;

/**
 * An image together with its regions.
 */
final class TextureSet
{
    public TextureRegion[] parts;

    public Image image;

    private TextureSet(){}

    TextureSet(Image image, TextureRegion[] layout)
    {
        this.image = image;
        parts = layout;
    }
}
