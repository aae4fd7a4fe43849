/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
}
