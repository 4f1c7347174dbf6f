/*
 * Drives each frame and plays MIDI tracks. onTick waits while the canvas is paused or hidden, has
 * GameState render into the off-screen graphics, flushes them and counts down frames for a pending
 * vibration stop. loadMidi reads tracks from resources into midiData, playMidi keeps one Player at
 * a time, and playerUpdate keeps the playing flag in step with that Player. Hiding sets paused,
 * stops the music and pauses the game.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class MidiGameCanvas extends BaseGameCanvas implements Constants, PlayerListener
{
  public Graphics graphics = null;
  public int frameCountdown = -1;
  public GameState game;
  public static final String[] midiPaths = {"/Crash1_1.mid", "/Jump Landing1_1.mid", "/Lose1_3.mid", "/Race Win1_1.mid",
                                             "/Skid Normal1_1.mid", "/Theme1_2.mid", "/Time Split Down1_1.mid",
                                             "/Time Split Up1_1.mid", "/Win1_3.mid"};
  /**
   * These are the byte counts of the files in midiPaths, in the same order; loadMidi reads exactly
   * this many bytes.
   */
  public static final int[] midiSizes = {0x62, 0xAF, 0x8FA, 0x154, 0x153, 0x1B0E, 0xF6, 0xF6, 0x77F};
  public static byte[][] midiData = new byte[midiPaths.length][];
  public static byte[] currentMidiData;
  public static Player player = null;
  public static volatile boolean playing = false;
  public boolean shown = false;
  
  public MidiGameCanvas()
  {
    setFullScreenMode(true);
    super.screenWidth = getWidth();
    super.screenHeight = 176;
    midlet.images = new Image[630];
    PngImage.initCrcTable();
  }
  
  
  public final void attachGraphics(Display display)
  {
    this.game = midlet.game;
    this.graphics = getGraphics();
  }
  
  public final boolean isKeyAllowed(int keyCode)
  {
    return keyCode != -4;
  }
  /**
   * Yields until the canvas is shown and not paused, so a limitFrameRate call blocks meanwhile.
   * The first call only fetches the graphics, and rendering starts on the next call.
   */
  public final void onTick()
  {
    while(paused || !isShown()) Thread.yield();

    if(graphics == null)
    {
    
      graphics = getGraphics();
    }
    else
    {
      game.render(graphics);
    }

    // frameCountdown rests at -1. After vibrate(200, 5), the fifth tick brings it to 0 and stops
    // the vibration.
    if(frameCountdown > 0 && --frameCountdown == 0)
    {
      onFrameTimeout();
    }
    
    try
    {
      flushGraphics();
    }
    catch(Exception e) {}

    Thread.yield();
  }
  
  public final void onKeyPressed(int keyCode) {}
  public final void onPointerPressed(int x, int y) {}
  public final void onFrameTimeout()
  {
    midlet.display.vibrate(0);
  }

  public final void vibrate(int ms, int frames)
  {
    // frames is how many frames onTick counts down before onFrameTimeout stops the vibration.
    frameCountdown = frames;
    midlet.display.vibrate(ms);
  }
  
  public final int loadMidi(int index)
  {
    if(index != -1)
    {
      try
      {
        // readFully throws if the resource is shorter than its listed size, and the method then
        // returns -1.
        midiData[index] = new byte[midiSizes[index]];
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(midiPaths[index]));
        stream.readFully(midiData[index]);
        stream.close();
      }
      catch(Exception e)
      {
        return -1;
      }
    }
    return index;
  }
  
  public final void playMidi(int index, int loops, int volume)
  {
    if(index != -1)
    {
      // A repeat request for the current track resumes the existing Player only when it is not
      // playing, rather than building a new one.
      if(currentMidiData == midiData[index])
      {
        if(!playing)
        {
          try
          {
            player.start();
          }
          catch(Exception e) {}
        }
      }
      else
      {
        // The player of the track before is stopped and closed first.
        stopMidi();
        currentMidiData = midiData[index];
        try 
        {
          player = Manager.createPlayer(new ByteArrayInputStream(currentMidiData), "audio/midi");
          player.addPlayerListener(this);
          player.start();
        } 
        catch(Exception e)
        {
          // A track that did not start is made again on its next request.
          currentMidiData = null;
        }
      }
    }
  }
  
  public final void playerUpdate(Player source, String event, Object eventData)
  {
    // Only events from the current Player change the flag, so events from a closed Player are
    // ignored.
    if(source == player)
    {
      if(event == STARTED)
      {
        playing = true;
      }
      else if(event == END_OF_MEDIA || event == ERROR || event == STOPPED) 
      {
        playing = false;
      }
    }
  }

  
  public final void stopMidi()
  {
    if(player != null)
    {
      try 
      {
        player.stop();
        player.close();
      } 
      catch(Exception e) {}
      player = null;
      currentMidiData = null;
    }
  }
  
  public final void onMediaEvent(int event){}
  public final void onHide(){}
  public final void releaseAudio()
  {
    stopMidi();
  }
  public final String getKeyName(int keyCode)
  {
    return keyCode >= 0 ? super.getKeyName(keyCode) : "undefined";
  }
  public final void showNotify()
  {
    if(paused)
    {
      paused = false;
      super.lagTime = 0L;
    }
  }
  public final void hideNotify()
  {
    // Acts only on the first hide: it sets paused, which holds onTick, releases the Player and
    // pauses the game.
    if(!paused)
    {
      paused = true;
      releaseAudio();
      GameState.pause();
    }
  }
  public final synchronized void showGame()
  {
    // The display switch and graphics setup happen once, guarded by shown under the lock.
    if(!shown)
    {
      shown = true;
      midlet.display.setCurrent(this);
      attachGraphics(midlet.display);
    }
  }
  
  public final void onShow(){}
}
