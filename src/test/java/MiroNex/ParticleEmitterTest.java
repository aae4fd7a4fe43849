/*
 * Checks that a particle respawned after its lifetime is placed at the emitter again. A template
 * whose vertices 0 and 1 lie 100 apart on x is rendered through a one-particle emitter. The x gap
 * in the emitter's private mesh is read before and after the respawn.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.m3g.Graphics3D;

import org.junit.Test;

public class ParticleEmitterTest
{
    @Test
    public void aParticleRespawnedInTurnIsPlacedAgain() throws Exception
    {
        Mesh template = new Mesh();
        template.renderMode = 0;
        // Nine vertex slots with three indices make one triangle of three components each.
        template.allocVertices(9);
        template.setVertex(1, (short)100, (short)0, (short)0);
        template.setVertex(2, (short)0, (short)100, (short)0);
        template.allocIndices(3);
        template.allocTexCoords(6);
        template.allocAttributes(3);
        ParticleEmitter.templates = new Mesh[] {template};
        // one particle of 100 ms, started again for a minute, not at random
        ParticleEmitter emitter = new ParticleEmitter((byte)0, 1, 60000, 100, 0.1f, 0, 360, 1, false, false);
        while(GameScreen.elapsedMs() < 100)
        {
            Thread.sleep(20);
        }
        emitter.start();
        CameraRig camera = new CameraRig();
        float[] at = {1, 0, 0};
        Field mesh = ParticleEmitter.class.getDeclaredField("mesh");
        mesh.setAccessible(true);
        // The assertions after later renders read this same array.
        short[] vertices = ((Mesh)mesh.get(emitter)).getVertices();

        emitter.render(Graphics3D.getInstance(), camera, at);
        // vertices[3] - vertices[0] is vertex 1's x minus vertex 0's x.
        assertEquals("placed at the emitter", 100, vertices[3] - vertices[0]);
        // 1100 ms is well past the 100 ms lifetime.
        Thread.sleep(1100);
        emitter.render(Graphics3D.getInstance(), camera, at); // over: dropped and started again
        Thread.sleep(20);
        emitter.render(Graphics3D.getInstance(), camera, at);
        assertEquals("placed again", 100, vertices[3] - vertices[0]);
    }
}
