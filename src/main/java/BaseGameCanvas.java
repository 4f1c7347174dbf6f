/*
 * Keeps a shared image table in midlet and paces the game loop. createImage and duplicateImage
 * append at midlet.slotIndex and return the slot they used, and truncateImages rolls that cursor
 * back. limitFrameRate decides on each call whether onTick runs. The constructor stores the canvas
 * in the static instance, which CommandList.paintCommands uses to draw text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseGameCanvas extends GameScreen implements Constants
{
  public static volatile boolean paused = false;
  public int screenWidth;
  public int screenHeight;
  public long frameStart = -1L;
  public long nextFrameTime = -1L;
  public long lagTime = 0L;
  public boolean keyHit = false;
  
  public static BaseGameCanvas instance;
  
  public BaseGameCanvas()
  {
    instance = this;
  }
  
  public void main() {}
  
  public final boolean hasSound()
  {
    return true;
  }
  
  public final boolean hasVibration()
  {
    return true;
  }
  
  public final void onStart() {}
  
  public final void paintLayer(Graphics g) {}
  
  public final int createImage(int width, int height, int bitDepth, byte[] pixels, int length, byte[] palette, int flags, int key)
  {
    Image image = PngImage.createPng(width, height, bitDepth, pixels, length, palette, flags);
    midlet.images[midlet.slotIndex++] = image;
    return midlet.slotIndex - 1;
  }
  
  /**
   * The new slot refers to the same Image object as source, so both indexes draw the same pixels.
   */
  public final int duplicateImage(int source, int flags, int key)
  {
    midlet.images[midlet.slotIndex++] = midlet.images[source];
    return midlet.slotIndex - 1;
  }
  
  public final int imageWidth(int index)
  {
    return midlet.images[index].getWidth();
  }
  
  /**
   * This only shrinks the table. Slots from count up are cleared, and tileIndex becomes 2 × count
   * because each image slot owns two midlet.tileData entries.
   */
  public final void truncateImages(int count)
  {
    if(midlet.slotIndex > count)
    {
      for(int i = count; i < midlet.images.length; i++) {
        midlet.images[i] = null;
      }
      midlet.slotIndex = count;
      midlet.tileIndex = count << 1;
    }
  }
  
  public final void drawImage(Graphics g, int imageIndex,
                                    int x, int y, int anchor)
  {
    g.drawImage(midlet.images[imageIndex], x, y, anchor);
  }

  public final void drawText(Graphics g, String text, int x, int y, int anchor)
  {
    g.drawString(text, x, y, anchor);
  }
  
  public final int textWidth(String text, Font font)
  {
    return font.stringWidth(text);
  }
  
  public final int fontBaseline(Font font)
  {
    return font.getBaselinePosition();
  }
  
  public final void onResumeLoop() {}
  public final void onPauseLoop() {}
  
  public final void onPointer(int x, int y) {}


  public void onTick() {}
 

  /**
   * A frameTime of 0 ticks at once and clears the pacing state. Otherwise the method yields until
   * the due time, adds how late it woke to lagTime (capped at frameTime), and skips onTick once
   * that lag reaches a full frame. Example with frameTime 40: waking 10 ms late ticks and clears
   * the lag. Waking 60 ms late caps lagTime at 40 and drops this tick, and those 40 ms then
   * shorten the next wait.
   */
  public final void limitFrameRate(long frameTime)
  {
    if(frameTime == 0L)
    {
      onTick();
      lagTime = 0L;
      nextFrameTime = -1L;
      return;
    }

    frameStart = System.currentTimeMillis() + lagTime;

    if(nextFrameTime < 0L)
    {
      nextFrameTime = System.currentTimeMillis();
    }
    
    try
    {
      while(System.currentTimeMillis() + lagTime < nextFrameTime)
      {
        Thread.yield();
      }
      frameStart = System.currentTimeMillis();
      lagTime += frameStart - nextFrameTime;
      
      if(lagTime > frameTime)
      {
        lagTime = frameTime;
      }
    } 
    catch(Exception e) {}
    nextFrameTime = System.currentTimeMillis() + frameTime;
    
    if(lagTime < frameTime)
    {
      onTick();
      lagTime = 0L;
    }
  }
}
