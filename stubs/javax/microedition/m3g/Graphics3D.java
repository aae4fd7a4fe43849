/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Binds an lcdui Graphics; clear fills its clip rectangle, render draws nothing. */
public class Graphics3D
{
    private static Graphics3D instance;
    private Graphics target;

    public static Graphics3D getInstance()
    {
        if(instance == null)
        {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        this.target = (Graphics)target;
    }

    public void releaseTarget()
    {
        target = null;
    }

    public void clear(Background background)
    {
        int color = target.getColor();
        target.setColor(background.color & 0xFFFFFF);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        target.setColor(color);
    }

    /**
     * Draws nothing in this stub, unlike M3G, where render draws into the bound target.
     */
    public void render(Node node, Transform transform)
    {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
    {
    }

    public void setCamera(Camera camera, Transform transform)
    {
    }

    public void resetLights()
    {
    }

    public void addLight(Light light, Transform transform)
    {
    }
}
