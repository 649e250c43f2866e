/*
 * Plays one sound at a time on a background thread. loadSounds reads 40 clips from resource "/7"
 * and picks their MIME type from Game.soundFormat. play only records a request, and the thread
 * started by the constructor polls the flags, stops the current Player and starts a new one. run
 * indexes soundData, so loadSounds must finish before any request is served.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
  extends Thread
{
  private static boolean running;
  public static boolean stopRequested;
  /**
   * Starts true with pendingSound -1, so the first pass only clears it.
   */
  private static boolean playRequested = true;
  public static int currentSound = -1;
  private static int pendingSound = -1;
  private static Player player;
  private static byte[][] soundData;
  private static String[] soundTypes;
  
  public static void loadSounds()
  {
    try
    {
      soundData = new byte[40][];
      soundTypes = new String[40];
      Game.openResource("/7");
      for (int j = 0; j < 40; j++)
      {
        soundData[j] = Game.readResource(j);
        int format;
        // A format other than 0, 1 or 2 leaves the type null.
        if ((format = Game.soundFormat) == 0) {
          soundTypes[j] = "audio/x-wav";
        } else if (format == 1) {
          soundTypes[j] = "audio/midi";
        } else if (format == 2) {
          soundTypes[j] = "audio/amr";
        }
      }
      Game.closeResource();
      return;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  public static void play(int sound)
  {
    playRequested = true;
    pendingSound = sound;
  }
  
  SoundPlayer()
  {
    running = true;
    new Thread(this).start();
  }
  
  public final void run()
  {
    while (running)
    {
      if (stopRequested)
      {
        stopPlayer();
        stopRequested = false;
      }
      if (playRequested)
      {
        int sound = pendingSound;
        // If currentSound is 0, 1, 2, 3, 5 or 13, a new sound starts only when nothing is playing;
        // otherwise a different sound interrupts, and the same sound restarts only after it stops.
        if ((Game.soundEnabled) && (sound >= 0) && (soundData[sound] != null) && ((currentSound != 0) && (currentSound != 2) && (currentSound != 3) && (currentSound != 1) && (currentSound != 13) && (currentSound != 5) ? (sound != currentSound) || (player == null) || (player.getState() != Player.STARTED) : (player == null) || (player.getState() != Player.STARTED)))
        {
          if ((sound == 2) || (sound == 3) || (sound == 1) || (sound == 5)) {
            Game.lastMusic = sound;
          }
          if (sound >= 0)
          {
            stopPlayer();
            try
            {
              (player = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), soundTypes[sound])).start();
              currentSound = sound;
              pendingSound = -1;
            }
            catch (Exception exception) {}
          }
        }
        // A failed createPlayer keeps currentSound unchanged, and the request is not retried until
        // play is called again.
        playRequested = false;
      }
      // Busy polling; the thread only yields between checks.
      yield();
    }
  }
  
  private static void stopPlayer()
  {
    try
    {
      if (player == null) {
        return;
      }
      player.stop();
      player.close();
      player = null;
      pendingSound = -1;
    }
    catch (Exception exception) {}
  }
}
