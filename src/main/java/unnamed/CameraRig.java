package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Orbit camera. The camera sits at Config.cameraRadius along Z inside a group at the world origin,
 * so rotating the group swings the camera around that origin.
 */
public class CameraRig {
  
	private World world;
        
	private Camera camera;
	private Group cameraGroup;
        
	//This stores the pitch and yaw values
	private float pitch = 0.0f;
	private float yaw = 0.0f;
        
	private float[] savedOrientation;
	private float savedPitch;
	private float savedYaw;

	private final FigureLayout perspectiveLayout = new FigureLayout();
	private boolean layoutCached = false;
	private final AffineTrans viewTransform = new AffineTrans();
	private boolean transformCached = false;
    
    /**
     * Class constructor.
     */
    public CameraRig(World world) {
    	savedOrientation = new float[4];
    
    	this.world = world;
        
    	camera = new Camera();
    	camera.setUserID(101);
    

    	cameraGroup = new Group();
    	this.world.addChild(cameraGroup);
    	cameraGroup.addChild(camera);
    	this.world.setActiveCamera(camera);
        
    	camera.setPerspective(Config.cameraFovY, 1.0f, Config.cameraNear, Config.cameraFar);
        
        
    	//The third component sets the camera's distance from the group's origin.
    	camera.setTranslation(0.0f, 0.0f, Config.cameraRadius);
    }
    
    /**
    * This function sets the camera rotation, relative to the original
    * starting position of the camera.
    * @param tmpPitch The target camera pitch
    * @param tmpYaw The target camera yaw
    */
    public void setAngles(float tmpPitch, float tmpYaw) {
    	float tmp[] = new float[4];
    	try {
    		//We start by zeroing the current rotation and then
    		//applying the new rotations...
			
    		cameraGroup.getOrientation(tmp);
			
    		//Undo the camera's current rotation...
    		if (tmp[1] != 0.0f || tmp[2] != 0.0f || tmp[3] != 0.0f) {
    			// Undoing the current orientation first makes the new angles absolute instead of
    			// adding to the last ones. An all-zero axis means there is no rotation to undo.
    			cameraGroup.postRotate(-tmp[0], tmp[1], tmp[2], tmp[3]);
    		}
			
    		//apply the changes in order: pitch then yaw
    		if (tmpPitch != 0.0f) {
    			cameraGroup.postRotate(tmpPitch, 1.0f, 0.0f, 0.0f);
    		}
    		if (tmpYaw != 0.0f) {
    			cameraGroup.postRotate(tmpYaw, 0.0f, 1.0f, 0.0f);
    		}
			
    		//Store the pitch and yaw values
    		pitch = tmpPitch;
    		yaw = tmpYaw;
				
    	} catch (Exception e) {
    		System.out.println("MBCamera::setPosition() : " + e);
    		System.out.println("tmp[1] " + tmp[1] + " tmp[2] " + tmp[2] + " tmp[3] " + tmp[3]);
    	}                
    	
    	// Any change of angle invalidates the cached view matrix and asks for a redraw.
    	GameEngine.markDirty();
		transformCached = false;
    }
    
    /**
    * Rotates using the specified changes in pitch and yaw.  Checks the pitch and yaw bounds before
    * changing the pitch and yaw.
    * @param pitchChange The change in pitch to try to apply to the camera.
    * @param yawChange The change in yaw to try to apply to the camera.
    */
    public void rotate(float pitchChange, float yawChange) {
	    //Set the pitch.
    	pitch += pitchChange;
	    // A step that would leave the allowed range is dropped, not clamped. With pitch 40, max 45
	    // and a change of 10, pitch stays 40.
	    if (pitch > Config.cameraAngleMaxX) {
	    	pitch -= pitchChange;
	    }
	    if (pitch < Config.cameraAngleMinX) {
	    	pitch  -= pitchChange;
	    }
            
	    //Set the yaw
	    yaw += yawChange;
	    if (yaw > Config.cameraAngleMaxY) {
	    	yaw -= yawChange;
	    }
	    if (yaw < Config.cameraAngleMinY) {
	    	yaw  -= yawChange;
	    }
            
	    setAngles(pitch, yaw);
	    
            
		GameEngine.markDirty();
		transformCached = false;
    }
    
    /**
     * Keeps both the group's orientation and the pitch and yaw that rotate works from, so
     * restoreOrientation brings them back in step.
     */
    public void saveOrientation() {
    	cameraGroup.getOrientation(savedOrientation);
    	savedPitch = pitch;
    	savedYaw = yaw;
    }
    public void restoreOrientation() {
		cameraGroup.setOrientation(savedOrientation[0], savedOrientation[1], savedOrientation[2], savedOrientation[3]);
		pitch = savedPitch;
		yaw = savedYaw;
		
		GameEngine.markDirty();
		transformCached = false;
    }

    /**
    * Projects the point (0, 0, 0) through the camera's projection and its transform to the world.
    * @return The projected X coordinate.
    */
   public float getProjectedX() {
	   // w is 1 so the translation part applies. The X returned is taken before any division by w.
	   float []vec = {0.0f, 0.0f, 0.0f, 1.0f};
	   Transform camProjMatrix = new Transform();
	   Transform camTransMatrix = new Transform(); 
	   
	   camera.getProjection(camProjMatrix);
	   camera.getTransformTo(world, camTransMatrix);
	   camProjMatrix.postMultiply(camTransMatrix); 
       
       camProjMatrix.transform(vec);
       return vec[0];
   }

   /**
    * This function releases everything, ready for closure.
    */
   public void release() {
	   // After release, every other method fails on the cleared references.
	   world = null;
	   camera = null;
	   cameraGroup = null;
	   savedOrientation = null;
	}

    // Converts the M3G camera projection into a MascotCapsule perspective layout (cached).
	public FigureLayout getPerspectiveLayout() {
		// Computed only once. The projection is set only in the constructor, so this cache is
		// never cleared.
		if (layoutCached) return perspectiveLayout;
		
		float[] params = new float[4];
		// For a perspective camera the values are fovY, aspect, near and far. w2 and h2 hold the
		// near and far distances in MascotCapsule units.
		camera.getProjection(params);
		int w2 = (int)(params[2] * Config.mascotScaleFactor); 
        int h2 = (int)(params[3] * Config.mascotScaleFactor); 
        int span = 2 * w2; 
        // View width at the near plane, times 4096. With fovY 90 and a scaled near of 10, span is
        // 20 and tan 45° is 1, so wp is 81920.
        int wp = (int)((float)span * (float)Math.tan(params[0] / 2.0f * Math.PI / 180.0) * 4096.0f); 
        int hp = (int)(wp * params[1]);    	
        // Keeps the far value within 32767.
        if (h2 > 32767) h2 = 32767;
        perspectiveLayout.setPerspective(w2, h2, hp, wp);
        layoutCached = true;
        return perspectiveLayout;
	}
	
	// Converts the world-to-camera transform into a MascotCapsule fixed-point matrix (cached).
	public AffineTrans getViewTransform() {
		if (transformCached) return viewTransform;
		
		float[] m = new float[16];
		
		Transform camTransMatrix =  new Transform();  
		world.getTransformTo(camera, camTransMatrix); 
		Transform M = new Transform(); 
		// The 180° turn about X negates the Y and Z axes of the world-to-camera matrix before
		// conversion.
		M.postRotate(180.0f, 1.0f, 0.0f, 0.0f); 
		M.postMultiply(camTransMatrix); 
		M.get(m); 		

		// Rotation terms become 4096-based fixed point, so 0.5 gives 2048. The translation terms
		// below use the same scale factor as the layout distances.
		viewTransform.m00 = (int)(m[0 ] * 4096.0f); 
	    viewTransform.m01 = (int)(m[1 ] * 4096.0f); 
	    viewTransform.m02 = (int)(m[2 ] * 4096.0f); 
		viewTransform.m10 = (int)(m[4 ] * 4096.0f); 
		viewTransform.m11 = (int)(m[5 ] * 4096.0f); 
		viewTransform.m12 = (int)(m[6 ] * 4096.0f); 
		viewTransform.m20 = (int)(m[8 ] * 4096.0f); 
		viewTransform.m21 = (int)(m[9 ] * 4096.0f); 
		viewTransform.m22 = (int)(m[10] * 4096.0f); 
		viewTransform.m03 = (int)(m[3 ] * Config.mascotScaleFactor); 
		viewTransform.m13 = (int)(m[7 ] * Config.mascotScaleFactor); 
		viewTransform.m23 = (int)(m[11] * Config.mascotScaleFactor);
		
		transformCached = true;
		return viewTransform;
		
	}
}
