/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
    }
}
