/*
 * Drives one moving scene object from a spec string, usually its mesh name. parseSpec reads tokens
 * into mode, direction, limits, speed and kind. update, called once per frame, advances position
 * and writes it to target's anchor or to alternateTarget's transform. Mode 1 moves along Y, mode 2
 * moves along track by distance, and mode 3 spins. baseValue and range are shared with topAt and
 * bottomAt, which turn a coordinate into a surface height. origin, center and initialValue must be
 * set before parsing.
 */
package MiroNex;

public class Follower
{
  public byte mode = 0;
  public byte direction = 0;
  public boolean running = true;
  public boolean stopped = false;
  public byte kind = 2;
  public short mask;
  private float[] range;
  private float baseValue;
  public float spread;
  /** Movement per second */
  public float speed;
  public float maxSpeed;
  public float forwardSpeed;
  private float rotationRate;
  public float angle;
  public boolean forward = true;

  public float center;
  public float initialValue;
  public float topSpan = 0, bottomSpan = 0;
  public float topOffset = 0, bottomOffset = 0;
  public float minLimit;
  public float maxLimit;
  public float position;
  public float step;
  public float delta;
  public Mesh target;
  public AnimationPlayer alternateTarget;
  public float phase;
  public int lastTime = 0;
  public float rate = 0;
  private float upperGap = 0;
  private float lowerGap = 0;
  private float home;
  private boolean linked;
  public TrackPath track;

  public Follower() {}

  /**
   * Copies a Track's settings; range refers to the same array as billboard.keys rather than a copy
   * of it.
   */
  public Follower(Track billboard)
  {
    kind = billboard.type;
    mode = billboard.state;
    direction = billboard.direction;
    topSpan = billboard.topSpan;
    bottomSpan = billboard.bottomSpan;
    bottomOffset = billboard.bottomOffset;
    topOffset = billboard.topOffset;
    baseValue = billboard.base;
    range = billboard.keys;
    rate = billboard.speed;
  }
  
  /**
   * Needs target set; reparses target.name, which resets position, limits and range to their start
   * values.
   */
  public final void reload()
  {
	  parseSpec(target.name);
  }
  
  public void parseSpec(String spec)
  {
    // Spec tokens are matched anywhere in the name; "_asc" wins over "_desc", and "_asc" also
    // makes rate negative, once however often the spec is parsed again.
    if(spec.indexOf("_asc") != -1)
    {
      direction = 1;
      rate = -Math.abs(rate);
    }
    else if(spec.indexOf("_desc") != -1)
    {
      direction = 2;
    }
    else
    {
      direction = 0;
    }
    
    if(spec.indexOf("_horiz") != -1)
    {
      mode = 2;
    }
    else if(spec.indexOf("_vert") != -1)
    {
      mode = 1;
    }
    else if(spec.indexOf("_rot") != -1)
    {
      mode = 3;
      rotationRate = parseValue(spec, "_rot") / 100f;
    }
    else
    {
      mode = 0;
    }
    
    if(mode == 1 || mode == 2)
    {
      // Modes 1 and 2 read _r and _s as hundredths, so _r150 gives a spread of 1.5.
      spread = (float)parseValue(spec, "_r") / 100;
      speed = (float)parseValue(spec, "_s") / 100;
    }
    
    speed = GameScreen.baseSpeed * speed;
    
    baseValue = initialValue;
    home = center;
    position = center;
    // A fresh two-element copy of origin, so update can move range in mode 2 without changing
    // origin.
    range = new float[2];
    range[0] = origin[0];
    range[1] = origin[1];
    
    if(mode == 1)
    {
       minLimit = baseValue - spread;
       maxLimit = baseValue + spread;
       position = baseValue;
       step = 0;
    }
    else if(mode == 2)
    {
       minLimit = home - spread;
       maxLimit = home + spread;
       position = home;
       step = speed;
       // The gaps from position to each range end are kept so update can slide range along with
       // position.
       upperGap = range[1] - position;
       lowerGap = position - range[0];
    }

    if(mode == 1)
    {
      if(spec.startsWith("dk"))
      {
        if(spec.indexOf("_d") == -1)
        {
          forward = true;
        }
        else {
          forward = false;
        }
        
        if(spec.indexOf("_l") != -1)
        {
          // _l pins one limit at the start height, so the object travels only up when forward and
          // only down otherwise.
          linked = true;
          
          if(forward)
          {
            minLimit = baseValue;
          }
          else
          {
            maxLimit = baseValue;
          }
        }
        
        kind = 0;
        running = false;
        
        int dk = parseValue(spec, "dk");
        int k = parseValue(spec, "_k");
    
        // + binds tighter than <<, so this is 1 << (8 + dk); with dk 2 and k 3 the mask is 1024 |
        // 7 = 1031. The cast to short keeps only the low 16 bits.
        mask = (short)(1 << 8 + dk);

        for(int loop = 0; loop < k; loop++)
        {
          mask |= 1 << loop;
        }
        
        target.anchor.setTranslationY(baseValue);
      }
      else if(spec.startsWith("sp"))
      {
        kind = 1;
        running = false;
        forward = true;
        
        speed = 0.3f;
        maxSpeed = 1;
        spread = 0.1f;
        
        // _h25 gives (25 - 10) / 100 = 0.15; values under 10 clamp to 0.
        phase = parseValue(spec, "_h");
        phase = (float)(phase - 10) / 100;
        
        if(phase < 0) {
          phase = 0;
        }

        minLimit = baseValue;
        maxLimit = baseValue + spread;
        position = baseValue;
        step = 0;
      }
    }
    
    // cp tokens set kind whatever the mode.
    if(spec.startsWith("cp"))
    {
      if(spec.indexOf("_exit") != -1)
      {
        kind = 4;
      }
      else
      {
        kind = 3;
      }
    }
    
    System.gc();
  }
  
  /**
   * Reads the integer right after attribute, up to the next underscore: parseValue("dk_r150_s20",
   * "_r") takes "150_s20", cuts it to "150" and returns 150. A missing attribute returns 0; text
   * that is not an integer throws NumberFormatException.
   */
  public static int parseValue(String name, String attribute)
  {
    int index = name.indexOf(attribute);
    int result = 0;
    String amount = null;
    
    if(index != -1)
    {
      amount = name.substring(index + attribute.length(), name.length());
      
      if(amount.indexOf("_") != -1)
      {
        amount = amount.substring(0, amount.indexOf("_"));
      }
      
      result = Integer.valueOf(amount).intValue();
    }
    
    return result;
  }
    
  public final void update()
  {
    // After a gap of over a second, only 5 ms are treated as elapsed, so a pause does not cause a
    // large jump.
    if(GameScreen.elapsedMs() - lastTime > 1000)
    {
      lastTime = GameScreen.elapsedMs() - 5;
    }
    
    if(mode == 0)
    {
      // Mode 0 returns before lastTime is updated.
      return;
    }
    
    if(mode == 3)
    {
      // angle covers only this frame: 360 * rotationRate degrees per second times the elapsed
      // milliseconds.
      angle = (((360f * rotationRate) * (GameScreen.elapsedMs() - lastTime)) / 1000f) % 360f;

      target.anchor.rotateY(angle);
    }
    
    if(running && (mode == 2 || mode == 1))
    {
      if(forward)
      {
        if(kind == 1)
        {
          // step is this frame's distance: speed 0.5 over 20 ms gives 0.01. Kind 1 rises at
          // maxSpeed and returns at speed.
          step = (maxSpeed * (GameScreen.elapsedMs() - lastTime)) / 1000f;
        }
        else
        {
          step = (speed * (GameScreen.elapsedMs() - lastTime)) / 1000f;
        }
      }
      else
      {
        step = -(speed * (GameScreen.elapsedMs() - lastTime)) / 1000f;
      }
    
      if(position + step > maxLimit)
      {
        if(maxLimit <= 0)
        {
          delta = (maxLimit + (maxLimit % (position + step))) - position;
        }
        else
        {
          // For a positive maxLimit and an overshoot below maxLimit, this mirrors the overshoot
          // back: with max 2, position 1.95 and step 0.1, 2.05 % 2 = 0.05, giving a new position
          // of 1.95.
          delta = (maxLimit - (position + step) % maxLimit) - position;
        }
      
        forward = false;
        
        // An unlinked kind 0 stops at its first limit and becomes kind 2, leaving position
        // unchanged this frame.
        if(kind == 0 && !linked)
        {
          running = false;
          kind = 2;
        }
        else if(kind == 1)
        {
          // Kind 1 clamps to the top and sets stopped; at the bottom it clamps, clears stopped and
          // halts until running is set again.
          stopped = true;
          position = maxLimit;
        }
        else
        {
          position += delta;   
        }
      }
      else if(position + step < minLimit)
      {
        if(minLimit < 0)
        {
          // Mirrors about a negative minLimit: with min -2 and position + step of -2.05, -2.05 %
          // -2 = -0.05, giving a new position of -1.95.
          delta = (minLimit - (position + step) % minLimit) - position;
        }
        else
        {
          delta = (minLimit + (minLimit % (position + step))) - position;
        }
      
        forward = true;
        
        if(kind == 0 && !linked)
        {
          running = false;
          kind = 2;
        }
        else if(kind == 1)
        {
          running = false;
          stopped = false;
          position = minLimit;
        }
        else
        {
          position += delta;
        }
      }
      else
      {
        position += step;
        delta = step;
      }
      
      if(mode == 1)
      {
        if(target != null)
        {
          target.anchor.setTranslationY(position);
        }
        else if(alternateTarget != null)
        {
          alternateTarget.transform.setTranslationY(position);
        }

        // baseValue follows position, so topAt and bottomAt measure from the moving height.
        baseValue = position;
      }
      else if(mode == 2)
      {
        // range slides with position, keeping the gaps set in parseSpec.
        range[0] = position - lowerGap;
        range[1] = position + upperGap;
        
        float[][] frame = track.getFrameAtDistance(position);
        
        // Height stays at baseValue whatever the path's Y; only alternateTarget also takes the
        // path rotation.
        frame[0][1] = baseValue;
        
        if(target != null)
        {
          target.anchor.setTranslation(frame[0]);
        }
        else if(alternateTarget != null)
        {
          alternateTarget.transform.setTranslation(frame[0]);
          alternateTarget.transform.setQuaternion(frame[1]);
        }
      }
    }
    else if(!running && alternateTarget != null)
    {
      // While not running, alternateTarget is still rewritten each frame with the resting pose.
      if(mode == 1)
      {
        alternateTarget.transform.setTranslationY(position);

        baseValue = position;
      }
      else if(mode == 2)
      {
        float[][] frame = track.getFrameAtDistance(position);

        frame[0][1] = baseValue;

        alternateTarget.transform.setTranslation(frame[0]);
        alternateTarget.transform.setQuaternion(frame[1]);
      }
    }
    
    lastTime = GameScreen.elapsedMs();
  }
  
  /**
   * Returns baseValue plus topOffset, plus a share of topSpan set by where value lies in range:
   * rising for direction 1, falling for direction 2. With range 0 to 4, value 1 and topSpan 2,
   * direction 1 adds 0.5 and direction 2 adds 1.5.
   */
  public final float topAt(float value)
  {
    if(direction == 1)
    {
      // Maps value linearly across range into topSpan; range[1] equal to range[0] divides by zero.
      return baseValue + topOffset + (((value - range[0]) / (range[1] - range[0])) * topSpan);
    }
    else if(direction == 2)
    {
      return baseValue + topOffset + (1f - ((value - range[0]) / (range[1] - range[0]))) * topSpan;
    }
    
    return baseValue + topOffset;
  }
  
  /**
   * Works like topAt but uses bottomOffset and bottomSpan.
   */
  public final float bottomAt(float value)
  {
    if(direction == 1)
    {
      return baseValue + bottomOffset + (((value - range[0]) / (range[1] - range[0])) * bottomSpan);
    }
    else if(direction == 2)
    {
      return baseValue + bottomOffset + (1f - ((value - range[0]) / (range[1] - range[0]))) * bottomSpan;
    }
    
    return baseValue + bottomOffset;
  }
  
  /**
   * Returns the live array, which update rewrites every frame in mode 2.
   */
  public final float[] getRange()
  {
    return range;
  }
  
  /**
   * Start bounds that parseSpec copies into range; must hold two values before parsing.
   */
  public float[] origin;
}
