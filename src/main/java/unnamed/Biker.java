/*
 * Holds the motorbike's pose, wheel offsets, power and crash state, and draws the bike from four
 * sprite strips. setPose turns a pose and a lean into a frame number, then into wheel offsets
 * relative to the sprite, and the wheel getters read those offsets. charge and decreasePower move
 * power, which draw turns into a wheel-spin delay. crash starts a detached front-wheel flight that
 * each later draw call advances, until reset clears crashTime.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Biker {
  
  //DIMENSIONS AND POSES
  public static final byte SPRITE_WIDTH=24, SPRITE_HEIGHT=24, WHEEL_WIDTH=8, WHEEL_HEIGHT=8;
  /**
   * These lean values are added to a pose's base frame in setPose.
   */
  public static final byte LEAN_NONE=0, LEAN_BACK=1, LEAN_FORWARD=2;
  public static final byte POSE_0=0,POSE_1=1,POSE_2=2,POSE_3=3,POSE_4=4,POSE_5=5,
  POSE_6=6,POSE_7=7,POSE_8=8,POSE_9=9,POSE_10=10;
  
  //POWER LEVELS
  
  public static final byte MAX_POWER=125;
  public static final byte
  STATE_IDLE = 0,
  STATE_ACTIVE = 1;
  
  //STATIC RESOURCES
  public AnimatedSprite bikeFrames1;
  public AnimatedSprite bikeFrames2;
  public AnimatedSprite rearWheel;
  public AnimatedSprite frontWheel;
  
  //GLOBAL VARIABLES
  public byte leanState;
  public byte pose;
  public int power;
  /**
   * Frame index 0 to 32; frames below 20 come from bikeFrames1, and the rest come from bikeFrames2
   * at frame-20.
   */
  public int frame;
  /**
   * Wheel top-left offsets from the sprite origin, already shifted by the adjustment at the end of
   * setPose.
   */
  public int rearX;
  public int rearY;
  public int frontX;
  public int frontY;
  /**
   * Crash position and velocity are fixed-point values, turned into pixels with FixedMath.toInt in
   * draw.
   */
  public long crashX;
  public long crashY;
  public long crashVelX;
  public long crashVelY;
  /**
   * Zero means not crashed; crash stores the current time in milliseconds and reset puts it back
   * to zero.
   */
  public long crashTime;
  
  /**
   * Pixel offsets added to the front wheel's y and the rider's y in the normal draw path; reset
   * zeroes them.
   */
  public int frontWheelBounce;
  public int riderBounce;
  
  
  /**
   * Bike representation within the screen.
   */
  public Biker(){
    
    bikeFrames1 = new AnimatedSprite("bike1.png", 
        SPRITE_WIDTH, SPRITE_HEIGHT,(byte)1,4);
    bikeFrames1.setLoopRange((byte)0,(byte)0);
    
    bikeFrames2 = new AnimatedSprite("bike2.png", 
        SPRITE_WIDTH, SPRITE_HEIGHT,(byte)1,4);
    bikeFrames2.setLoopRange((byte)0,(byte)0);
    
    rearWheel = new AnimatedSprite("wheelb.png", 
        WHEEL_WIDTH, WHEEL_HEIGHT,(byte)0,10);
    rearWheel.setLoopRange((byte)0,(byte)3);
    frontWheel = new AnimatedSprite("wheelf.png", 
        WHEEL_WIDTH, WHEEL_HEIGHT,(byte)0,10);
    frontWheel.setLoopRange((byte)0,(byte)3);
    
    // Calling reset here sets the pose, so the wheel offsets are valid before the first draw.
    reset();
  }
  
  public void reset(){
    leanState=LEAN_NONE;
    // POSE_5 with no lean maps to frame 0.
    pose=POSE_5;
    setPose(pose, leanState);
    power=0;    
    crashY=-1;
    crashX=-1;
    crashVelY=0;
    crashVelX=0;
    crashTime=0;
    riderBounce=0;
    frontWheelBounce=0;
  }
  
  /**
   * Draws the actual bike 
   * @param xPosition Where to draw the 2D graphics
   * @param yPosition Where to draw the 2D graphics
   */
  public void draw(Graphics g, int xPosition, int yPosition, int yPositionOffset) {
    
    boolean spin=true;
    // With zero power the wheels are drawn without spinning. Otherwise the power picks a delay
    // value for both wheels: 110 gives 0, 60 gives 2 and 10 gives 4.
    if(power==0){
      spin=false;
    }
    else {
      byte powerFrame;
        if(power>100)powerFrame=0;
        else if(power>75)powerFrame=1;
        else if(power>50)powerFrame=2;
        else if(power>25)powerFrame=3;
        else powerFrame=4;
        rearWheel.setFrameDelay(powerFrame);
        frontWheel.setFrameDelay(powerFrame);
     }
    // In the normal path, wheels are placed relative to yPosition while the body uses
    // yPositionOffset plus riderBounce.
    if(isCrashed()==false){ 
      rearWheel.drawAnimated(g, xPosition+ rearX, yPosition+rearY, spin);
      frontWheel.drawAnimated(g, xPosition+ frontX, yPosition+frontY+frontWheelBounce, spin);
      if(frame<20)
        bikeFrames1.drawFrame(g, frame, xPosition, yPositionOffset+riderBounce);
      else
        bikeFrames2.drawFrame(g, frame-20, xPosition, yPositionOffset+riderBounce);
      
    }
    else {
      // When crashed, the body plays the bikeFrames2 loop chosen in crash. The front wheel is
      // drawn at the crash position, which then moves by its velocity while GameLevel.GRAVITY is
      // added to the vertical velocity, so each draw is one physics step.
      bikeFrames2.drawAnimated(g, xPosition, yPositionOffset, false);
      

      frontWheel.drawAnimated(g, xPosition+ FixedMath.toInt(crashX), 
              yPosition+FixedMath.toInt(crashY), spin);
      crashX += crashVelX;
      crashY += crashVelY;
      crashVelY +=GameLevel.GRAVITY;
    }

  }
  
  public void setPose(byte poseNumber, byte leanState){
    pose=poseNumber;
    this.leanState=leanState;
    // Each pose owns three consecutive frames. POSE_5 adds leanState directly. Other poses add 2
    // for LEAN_BACK and 1 for LEAN_FORWARD, so POSE_3 leaning back becomes frame 11.
    switch(pose){
    
    case POSE_0 : frame=27; break;
    case POSE_1 : frame=21; break;
    case POSE_2 : frame=15; break;
    case POSE_3 : frame=9; break;
    case POSE_4 : frame=3; break;
    case POSE_5 : frame=0; break;
    case POSE_6 : frame=6; break;
    case POSE_7 : frame=12; break;
    case POSE_8 : frame=18; break;
    case POSE_9 : frame=24; break;
    case POSE_10 : frame=30; break;
    }
    //adjust leaning
    if(frame==0)frame+=leanState;
    else if(leanState==LEAN_NONE)frame+=leanState;
    else if(leanState==LEAN_BACK)frame+=2;
    else frame++;
    

    // Wheel top-left offsets inside the 24x24 sprite for each frame.
    switch(frame){
    
    case 0 : 
      {rearX=4; rearY=20; frontX=19 ; frontY=20 ;} break;//none
    case 1 : 
      {rearX=4; rearY=20; frontX=19 ; frontY=20 ;} break;//lean back
    case 2: 
      {rearX=4; rearY=20; frontX=19 ; frontY=20 ;} break;//lean forward
    case 3 : 
      {rearX=5; rearY=21; frontX=20 ; frontY=18 ;} break;//none
    case 4 : 
      {rearX=5; rearY=22; frontX=20 ; frontY=19 ;} break;//lean forward
    case 5 : 
      {rearX=5; rearY=21; frontX=20 ; frontY=18 ;} break;//lean back
    case 6 : 
      {rearX=2; rearY=17; frontX=17 ; frontY=20 ;} break;
    case 7 : 
      {rearX=2; rearY=17; frontX=17 ; frontY=20 ;} break;
    case 8: 
      {rearX=2; rearY=18; frontX=17 ; frontY=20 ;} break;
    case 9 : 
      {rearX=6; rearY=22; frontX=21 ; frontY=15 ;} break;
    case 10 : 
      {rearX=7; rearY=23; frontX=21 ; frontY=17 ;} break;
    case 11: 
      {rearX=7; rearY=22; frontX=21 ; frontY=16 ;} break;
    case 12 : 
      {rearX=1; rearY=15 ; frontX=15 ; frontY=21 ;} break;
    case 13: 
      {rearX=1; rearY=15 ; frontX=14 ; frontY=21 ;} break;
    case 14 : 
      {rearX=1; rearY=15 ; frontX=15 ; frontY=21 ;} break;
    case 15 : 
      {rearX=9; rearY=22 ; frontX=22 ; frontY=14 ;} break;
    case 16: 
      {rearX=9; rearY=23 ; frontX=22 ; frontY=14 ;} break;
    case 17 : 
      {rearX=9; rearY=22 ; frontX=22 ; frontY=14 ;} break;
    case 18: 
      {rearX=0; rearY=14 ; frontX=13 ; frontY=22 ;} break;
    case 19: 
      {rearX=0; rearY=14 ; frontX=12 ; frontY=21 ;} break;
    case 20: 
      {rearX=0; rearY=13 ; frontX=13 ; frontY=22 ;} break;
    case 21 : 
      {rearX=11; rearY=23; frontX=22 ; frontY=12 ;} break;
    case 22 : 
      {rearX=12; rearY=24; frontX=22 ; frontY=13 ;} break;
    case 23: 
      {rearX=11; rearY=23; frontX=22 ; frontY=13 ;} break;
    case 24: 
      {rearX=0; rearY=11; frontX=10 ; frontY=22 ;} break;
    case 25:
      {rearX=0; rearY=11; frontX=10 ; frontY=22 ;} break;
    case 26 : 
      {rearX=0; rearY=11; frontX=12 ; frontY=21 ;} break;
    case 27: 
      {rearX=13; rearY=22; frontX=22 ; frontY=11 ;} break;
    case 28: 
      {rearX=14; rearY=24; frontX=23 ; frontY=13 ;} break;
    case 29: 
      {rearX=13; rearY=23; frontX=22 ; frontY=11 ;} break;
    case 30: 
      {rearX=0; rearY=10; frontX=10 ; frontY=22 ;} break;
    case 31 : 
      {rearX=0; rearY=10; frontX=9 ; frontY=22 ;} break;
    case 32: 
      {rearX=0; rearY=10; frontX=11 ; frontY=22 ;} break;
    }
    
    rearX-=6; rearY-=3;//shift the rear wheel origin by 6,3
    frontX-=3; frontY-=3;//shift the front wheel origin by 3,3
  }
  
  
  /**
   * Returns the rear wheel's centre x from the shifted offset. For example, frame 0 gives rearX
   * 4-6=-2, so this returns 2.
   */
  public int getRearWheelCenterX(){
    return rearX+WHEEL_WIDTH/2;
  }
  
  /**
   * Bottom edge of the rear wheel, used with the other getters to place the wheels against the
   * ground.
   */
  public int getRearWheelBottom(){
    return rearY+WHEEL_HEIGHT;
  }
  
  public int getRearWheelRight(){
    return rearX+WHEEL_WIDTH;
  }
  
  public int getFrontWheelCenterX(){
    return frontX+WHEEL_WIDTH/2;
  }
  
  public int getFrontWheelBottom(){
    return frontY+WHEEL_HEIGHT;
  }
  
  public int getFrontWheelRight(){
    return frontX+WHEEL_WIDTH;
  }
  
  /**
   * Increase the power of the bike.
   */
  public void charge(boolean isHit){
    
    // A hit adds MAX_POWER/25, which is 5, but only while power is below MAX_POWER. Without a hit,
    // power grows by 1.
    if(isHit){
      if(power<MAX_POWER)
        power+=MAX_POWER/25;
    }
    else{
      power+=1;
    }
  }
  
  /**
   * Decrease the power of the bike.
   */
  public void decreasePower(boolean isHit){
    // A hit takes 10 off and clamps the result at zero. Without a hit, power drops by 1.
    if(isHit){
      if(power>0)power-=10;
      if(power<0)power=0;
    }
    else{
      power--;     
    }

  }
  
  /**
   * Animate the crash sequence i.e. frontwheel.
   */
  public void crash(byte crashPose, long mulCrashVelocityX, long mulCrashVelocityY){
	  // The early return stops a second crash from replaying the sound or restarting the wheel
	  // flight.
	  if(isCrashed())
		  return;
	  //acoustic feedback
	  Game.getInstance().playSound(SoundPlayer.SOUND_CRASH);
	  
    // A crashPose of 0 loops bikeFrames2 frames 17 to 19; any other value loops frames 13 to 16.
    if(crashPose==0)
      bikeFrames2.setLoopRange((byte)17,(byte)19);
    else
      bikeFrames2.setLoopRange((byte)13,(byte)16);
  
    // The wheel flight starts at the front wheel's current offset, with velocity up and to the
    // right, since negative y moves up the screen.
    crashX=FixedMath.scaleFixed(1, frontX, 0);
    crashY=FixedMath.scaleFixed(1, frontY, 0);
    crashVelY=-300000;
    crashVelX=300000;
    
    // Setting a nonzero crashTime is what makes isCrashed true.
    crashTime=System.currentTimeMillis();
  }
  /**
   * Returns whether the bike has crashed.
   */
  public boolean isCrashed(){
    if(crashTime!=0)
      return true;
    else return false;
  }
  
  /**
   * Clean up method
   */
  public void dispose(){
    
    // After this runs, draw and crash must not be called, because the sprites are null.
    bikeFrames1.unload();
    bikeFrames1=null;
    bikeFrames2.unload();
    bikeFrames2=null;
    rearWheel.unload();
    rearWheel=null;
    frontWheel.unload();
    frontWheel=null;
    
    System.gc();
  }
}
