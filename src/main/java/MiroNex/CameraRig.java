package MiroNex;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * The scene camera and its pose.
 */
public final class CameraRig
{
    /** Position in 3D. */
	public TransformAngles pose;

	/** Camera object for 3D device. */
	public static Camera camera;

	/** Track path. */
	public TrackPath track;
	
	private Transform cameraTransform;
    private int startTime;
    private int shakeDuration = 500;
    private float shakeAmplitude = 0.05f;

	/**
	 * Create the pose and the perspective camera, stored in camera.
	 */
	public CameraRig()
	{
		pose = new TransformAngles();
		
		camera = new Camera();
		// Field of view widens with aspect ratio; near and far planes are 0.01 and 31.9.
		camera.setPerspective
        (
            65.0f * GameScreen.screenHeight / GameScreen.screenWidth,
            (float)GameScreen.screenWidth / (float)GameScreen.screenHeight, 0.01f, 31.9F
        );
		
		cameraTransform = new Transform();
	}
	
	public final void render(Graphics3D g3d)
	{
	    cameraTransform.setIdentity();
		// Translation is applied before rotation, so the camera turns about its own position.
		cameraTransform.postTranslate(pose.getTranslation()[0], pose.getTranslation()[1], pose.getTranslation()[2]);
		cameraTransform.postRotateQuat(pose.getQuaternion()[0], pose.getQuaternion()[1],pose.getQuaternion()[2], pose.getQuaternion()[3]);	
		
	    g3d.setCamera(camera, cameraTransform);
	}
	
	/**
	 * Rotates the view by a fixed step: one way for direction 4, the other way otherwise.
	 */

	public final void faceDirection(byte direction)
	{
		if (direction == 4)
		{
			// Rotation is premultiplied by 12 degrees about Y.
			float[] changed = Geometry.eulerToQuaternion(0, 12f, 0);
			
			pose.setQuaternion(Geometry.multiplyQuaternion(
                changed,
                pose.getQuaternion())
            );
		}
		else
		{
			float[] changed = Geometry.eulerToQuaternion(0, -12f, 0);
			
			pose.setQuaternion(Geometry.multiplyQuaternion(
                changed,
                pose.getQuaternion())
            );
		}
	}
	
	public final void startShake(float magnitude)
    {
        startTime = GameScreen.elapsedMs();
        
        shakeAmplitude = magnitude;
    }
	
	public final void updateShake(float base)
    {
	    int time = GameScreen.elapsedMs() - startTime;
	    // Time left in the shake; it scales the sine so the motion fades out toward the end.
	    int end = startTime + shakeDuration - GameScreen.elapsedMs();
	    
	    float shake = 0f;
	    
        if(time > 0 && time < shakeDuration)
        {
            // One oscillation per second, divided by 1000 to convert the ms factor.
            shake = (float)(end * shakeAmplitude * Math.sin((float)(time * 6.28) / 1000f)) / 1000f;
        }

        // Adds to the current Y, which placeHero has just set from the camera path, so base and
        // shake do not accumulate from frame to frame.
        pose.setTranslationY(pose.getTranslation()[1] + base + shake);

        return;
    }
}
