package MiroNex;

import javax.microedition.m3g.Graphics3D;

/**
 * Particle emitter
 */
public final class ParticleEmitter {
    /**
     * Shared template meshes indexed by the constructor's type argument; if this array or the
     * chosen entry is null, the constructor returns early, mesh stays null, and start() leaves the
     * emitter not running.
     */
    public static Mesh[] templates;
    private float scale = 0.1f;
    /**
     * startTimes holds each particle's spawn delay in ms relative to startTime, positions holds an
     * x,y,z spawn point per particle on a 1000-unit ellipse (z is never set, so it stays 0), and
     * offsets holds the camera-rotated direction used to move each particle.
     */
    public int[] startTimes, positions, offsets;
    private int[] templateVertices;
    int duration, lifetime;
    /**
     * Time of the previous render call, used to tell particles that began since the last frame
     * from those that only need moving.
     */
    int lastTime = 0;
    public boolean running = false;
    private Mesh mesh;
    private int startTime;
    private boolean[] alive;
    private boolean finished = false, scaleRandom = false, spawnRandom = false;

    public ParticleEmitter(byte type, int particles, int lifetime, int duration, float scale, int offset, int area, float opening, boolean scaleRandom, boolean spawnRandom)   {
        if(templates == null) return;
        Mesh src = templates[type];
        if(src == null)   return;

        this.duration = duration;
        this.scale = scale;
        this.lifetime = lifetime;
        this.scaleRandom = scaleRandom;
        this.spawnRandom = spawnRandom;

        startTimes = new int[particles];
        positions = new int[3*particles];
        offsets = new int[3*particles];
        alive = new boolean[particles];

        mesh = new Mesh();
        mesh.anchor = new TransformAngles();

        short[] vertices = src.getVertices();
        templateVertices = new int[vertices.length];

        for(int i = 0; i < vertices.length; i++) templateVertices[i] = vertices[i];

        mesh.renderMode = src.renderMode;

        // Buffers are sized as the template length times the particle count; placeParticle and
        // shiftParticle address each particle as nine shorts, that is three vertices.
        mesh.allocVertices(src.getVertices().length * particles);
        mesh.allocIndices(src.getIndices().length * particles);
        mesh.allocTexCoords(src.getTexCoords().length * particles);
        mesh.allocAttributes(src.getAttributes().length * particles);

        for(int i = 0; i < particles; i++)  {
            System.arraycopy(src.getTexCoords(), 0, mesh.getTexCoords(), i * src.getTexCoords().length, src.getTexCoords().length);
            System.arraycopy(src.getAttributes(), 0, mesh.getAttributes(), i * src.getAttributes().length, src.getAttributes().length);
        }

        // Indices run 0,1,2,... so each vertex is drawn once, in the same order as the vertex
        // buffer.
        for(int i = 0; i < mesh.getIndices().length; i++) mesh.getIndices()[i] = i;

        setup(offset, area, opening);
    }

    private void setup(int offset, int area, float opening) {
        // Spreads the particles over area degrees starting at offset; for example area 360 with 4
        // particles gives angles offset, offset+90, offset+180 and offset+270.
        float subArea = area / (float)startTimes.length;
        int width = 1000;
        int height = 1000;

        // An opening of at most 1 narrows the x radius (0.5 gives width 500) and a larger one
        // narrows the y radius (2 gives height 500).
        if(opening <= 1.0f) width = (int)(opening*1000);
        else height = (int)(1000/opening);

        float maxDelay = 1000.0f/startTimes.length;

        for(int i = 0; i < startTimes.length; i++)  {
            // Without spawnRandom the delays are spaced evenly over one second; for example 4
            // particles start at 0, 250, 500 and 750 ms.
            if(spawnRandom) startTimes[i] = Geometry.randomInt(0, 1000);
            else startTimes[i] = (int)(i*maxDelay);
            positions[i*3] = (int)(Math.cos(Math.toRadians(offset+(i*subArea)))*width);
            positions[i*3+1] = (int)(Math.sin(Math.toRadians(offset+(i*subArea)))*height);
        }
    }

    public final void start()    {
        if(templates == null || mesh == null) {
            running = false;
            return;
        }
        // Every particle's begin time in render is measured from this moment.
        startTime = GameScreen.elapsedMs();
        running = true;
    }

    public final void render(Graphics3D g, CameraRig cam, float[] velocity) {
        int count = 0;

        if(finished)    return;

        // Nine zero shorts collapse one particle's triangle to a point, so it disappears without
        // any change to the index buffer.
        final short[] zeros = new short[3*3];

        int now = GameScreen.elapsedMs();
        for(int i = 0; i < startTimes.length; i++)  {
            int begin = startTime+startTimes[i];
            int end = begin+duration;

            if(begin <= now)    {
                // Particle has started
                if(end < now)   {
                    // "Drop" the particle (Inject dummy vertices)
                    System.arraycopy(zeros, 0, mesh.getVertices(), i * (3*3), 3 * 3);
                    alive[i] = false;

                    // A dropped particle respawns only if it has lived longer than one second and
                    // the emitter is still inside its lifetime; its delay is rewritten relative to
                    // startTime so its next begin falls at now, or up to 500 ms later with
                    // spawnRandom.
                    if(now - begin > 1000 && now - startTime < lifetime)   {
                        if (spawnRandom) startTimes[i] = now - startTime + Geometry.randomInt(0, 500);
                        else startTimes[i] = now - startTime;
                    }
                    continue;
                }

                // A particle that began after the previous frame, or was dropped and respawned, has
                // no vertices yet and must be placed in full; older ones are only moved by the time
                // since lastTime.
                if(begin > lastTime || !alive[i])   placeParticle(i, cam.pose, now - begin, velocity);
                else shiftParticle(i, now - lastTime);
            }
            // Particles that have not begun yet are counted too, so the emitter keeps running
            // while any particle is still pending.
            count++;
        }

        // Check if particles are alive
        if(count == 0)  {
            // Once every particle has been dropped in the same frame, running is cleared and
            // nothing is rebuilt or drawn.
            running = false;
        }
        else    {
            mesh.build(false);
            mesh.render(g);
        }

        // The time is read again here rather than reusing now, so the next frame's shift also
        // covers the time spent building and rendering.
        lastTime = GameScreen.elapsedMs();
    }

    private void placeParticle(int pos, TransformAngles cam, int time, float[] velocity)  {
        alive[pos] = true;

        float scale = 1.0f;
        // This local size factor of about 0.5 to 2.5 scales only the template shape; the scale
        // field still sets the travel speed below.
        if (scaleRandom) scale = Geometry.randomInt(50, 250) / 100.0f;
        int[] tmpl = transformVertices(templateVertices, cam);
        int[] srt = {positions[pos * 3], positions[pos * 3 + 1], positions[pos * 3 + 2]};
        srt = transformVertices(srt, cam);

        // Set offsets to smooth out movement during frame
        offsets[pos * 3] = srt[0];
        offsets[pos * 3 + 1] = srt[1];
        offsets[pos * 3 + 2] = srt[2];

        // Travel is the direction times elapsed ms times scale over 1000; for example scale 0.1
        // and 500 ms give 0.05, so a direction component of 1000 moves 50 units.
        float iteration = time*this.scale/1000.0f;

        int x = (int)(offsets[pos*3]*iteration);
        int y = (int)(offsets[pos*3+1]*iteration);
        int z = (int)(offsets[pos*3+2]*iteration);

        for(int i = 0; i < 3; i++) {
            // The velocity is converted into fixed-point units and added as a fixed offset to
            // every vertex at placement.
            mesh.setVertex(i + pos*3, (short)(tmpl[i * 3] * scale + velocity[0] * GameScreen.fixedPointScale + x),
                           (short)(tmpl[i * 3+1] * scale + velocity[1] * GameScreen.fixedPointScale + y),
                           (short)(tmpl[i * 3 + 2] * scale + velocity[2] * GameScreen.fixedPointScale + z));
        }
    }

    private void shiftParticle(int pos, int time) {
        // Each frame adds only the movement since lastTime, truncated to whole units, to all three
        // vertices of the particle.
        float iteration = time*scale/1000.0f;

        int x = (int)(offsets[pos*3]*iteration);
        int y = (int)(offsets[pos*3+1]*iteration);
        int z = (int)(offsets[pos*3+2]*iteration);

        for(int i = 0; i < 3; i++)  {
            for(int j = 0; j < 3; j++)  {
                if(j == 0) mesh.getVertices()[pos*9+i*3+j] += x;
                else if(j == 1) mesh.getVertices()[pos*9+i*3+j] += y;
                else if(j == 2) mesh.getVertices()[pos*9+i*3+j] += z;
            }
        }
    }

    private static int[] transformVertices(int[] vertices, TransformAngles node) {
        int[] out = new int[vertices.length];

        for(int x = 0; x < vertices.length/3; x++)   {
            float[] vertex = new float[4];
            // Coordinates are divided by fixedPointScale before the transform and multiplied back
            // after, so the transform works in scaled units.
            vertex[0] = (float)vertices[3*x]/GameScreen.fixedPointScale;
            vertex[1] = (float)vertices[3*x+1]/GameScreen.fixedPointScale;
            vertex[2] = (float)vertices[3*x+2]/GameScreen.fixedPointScale;
            // With w set to 1 the node's translation is applied as well as its rotation.
            vertex[3] = 1.0f;

            node.getTransform().transform(vertex);

            out[x*3] = (int)(vertex[0]*GameScreen.fixedPointScale);
            out[x*3+1] = (int)(vertex[1]*GameScreen.fixedPointScale);
            out[x*3+2] = (int)(vertex[2]*GameScreen.fixedPointScale);
        }

        return out;
    }
}
