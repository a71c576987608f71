/*
 * Plays MIDI sounds on three Player channels: channel 0 always holds sound 7, channel 1 sound 8,
 * and channel 2 the current background sound. soundIndex, read from /sounds.idx, holds three ints
 * per sound id: the first names the bank file and the third is counted as its byte size.
 * playSoundFlags routes a request, playBackground swaps channel 2's player, and playChannel stops
 * other players before starting one through ensurePlayer. ensurePlayer caps how many players hold
 * prefetched resources and evicts the one prefetched longest ago. The flags effectsEnabled, muted
 * and looping gate which channels may play.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final public  class Sound
{
  public static int soundMode = 1;
  private static Player[] players = new Player[3];

  /**
   * Value of App.elapsedMillis when each channel was last prefetched, or 0 for a closed channel;
   * the smallest is evicted first.
   */
  private static int[] playerStartTimes = new int[3];
  /**
   * While set, only channel 2 may start; playSoundFlags clears it for sounds 7 and 8.
   */
  public static boolean looping;
  public static boolean soundEnabled = true;

  private static boolean canVibrate;

  private static boolean vibrationEnabled;

  private static boolean effectsEnabled = true;

  /**
   * When set, only channel 1 plays, and starting it stops only the background instead of every
   * player.
   */
  private static boolean muted = false;
  /**
   * maxActive caps how many other channels may be PREFETCHED or beyond; maxPrefetched caps those
   * that are only REALIZED.
   */
  private static int maxActive = 2;
  private static int maxPrefetched = 1;
  private static int[] soundIndex;
  /**
   * Stays -1 while channel 2 has no sound, which makes ensurePlayer(2) do nothing.
   */
  private static int backgroundSound = -1;

  /**
   * Returns false only when the index can't be read, after showing error 80. canVibrate takes
   * vibrate(0)'s result, which is false when the application can't control a vibrator, and
   * setVibrationEnabled(true) then has no effect.
   */
  public static final boolean loadSoundIndex()
  {
    try
    {
      soundIndex = DataReader.readIndex("/sounds.idx");
    } catch (Exception e) {
      App.showError(e, 80);
      return false;
    }
    prepareChannels();
    canVibrate = true;
    if (canVibrate)
      canVibrate = App.display.vibrate(0);
    setVibrationEnabled(true);

    effectsEnabled = soundEnabled;
    if (!effectsEnabled)
      return true;

    return true;
  }

  public static final boolean isSoundEnabled()
  {
    return effectsEnabled;
  }

  /**
   * soundEnabled works as a master switch: while it is false, effectsEnabled can't be changed.
   */
  public static final void setSoundEnabled(boolean enabled)
  {
    if (!soundEnabled)
      return;
    effectsEnabled = enabled;
  }

  public static final boolean isVibrationEnabled() {
    return vibrationEnabled;
  }

  public static final void setVibrationEnabled(boolean value) {
    if (!canVibrate)
      return;
    vibrationEnabled = value;
  }

  /** The sizes in the index of the sounds the channels' players hold (7, 8 and backgroundSound). */
  public static final int heldBytes() {
    // For example, channel 0 with a player adds soundIndex[23], the size of sound 7; the bound
    // check skips a backgroundSound of -1.
    int bytes = 0;
    for (int channel = 0; channel < 3; channel++) {
      int soundId = channel == 2 ? backgroundSound : channel + 7;
      if (players[channel] != null && soundId >= 0 && soundId * 3 + 2 < soundIndex.length)
        bytes += soundIndex[soundId * 3 + 2];
    }
    return bytes;
  }

  /**
   * Creates and prefetches the two fixed channels; channel 2 waits for playBackground.
   */
  public static final void prepareChannels() {
    ensurePlayer(0);
    ensurePlayer(1);
  }

  // tries up to five times to prefetch the player
  public static final void prefetchPlayer(Player player)
  {
    // After the fifth failure it gives up silently, leaving the player unprefetched after about 50
    // ms of sleeping.
    int attempt = 0;
    while (attempt < 5) {
      try {
        player.prefetch();
        return;
      } catch (MediaException e) {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException ignored) {
        }
        attempt++;
      }
    }
  }

  private static Player createPlayer(int soundId)
          throws MediaException, IOException
  {
    App.elapsedMillis();

    // The bank file comes from the sound's first index value, for example soundIndex[21] for sound
    // 7, and the whole stream is handed to the player.
    InputStream stream = App.openResource("sounds" + soundIndex[(soundId * 3)] + ".bin");

    return Manager.createPlayer(stream, "audio/midi");
  }

  // makes sure the channel has a prefetched player, freeing the oldest other channel when too many are active
  private static final void ensurePlayer(int channel)
  {
    if ((muted) && (channel != 1))
      return;
    Player player;
    // A channel already PREFETCHED or STARTED holds its resources and needs nothing.
    if (((player = players[channel]) != null) && (player.getState() >= Player.PREFETCHED))
      return;
    int playing = 0;
    int prefetched = 0;
    // playing counts other channels that are at least PREFETCHED; prefetched counts those that are
    // only REALIZED.
    for (int other = 0; other < 3; other++) {
      if ((other != channel) && (players[other] != null))
        if (players[other].getState() >= Player.PREFETCHED)
          playing++;
        else if (players[other].getState() >= Player.REALIZED) {
          prefetched++;
        }
    }
    int n;
    // Both other channels hold prefetched players, so n always finds one of them: the one with the
    // older start time.
    if (playing == maxActive) {
      long oldest = Long.MAX_VALUE;
      n = -1;
      for (int other = 0; other < 3; other++) {
        Player candidate = players[other];
        if ((other != channel) && (candidate != null) && (playerStartTimes[other] < oldest)) {
          n = other;
          oldest = playerStartTimes[other];
        }
      }
      Player victim;
      // Deallocating drops the victim back to REALIZED, freeing its prefetched resources for this
      // channel.
      if ((victim = players[n]).getState() >= Player.PREFETCHED) {
        victim.deallocate();
        if (prefetched == maxPrefetched) {
          int third;
          // Channel numbers sum to 3, so the remaining channel is 3 minus n minus channel; n 0
          // with channel 1 gives 2.
          if ((n == 0) && (channel == 1) || ((n == 1) && (channel == 0)))
            third = 2;
          else if ((n == 0) && (channel == 2) || ((n == 2) && (channel == 0)))
            third = 1;
          else {
            third = 0;
          }
          players[third].close();
          players[third] = null;
          playerStartTimes[third] = 0;
        }
      }
      else {
        if (prefetched == maxPrefetched) {
          victim.close();
          players[n] = null;
          playerStartTimes[n] = 0;
        }

        int third;
        if ((n == 0) && (channel == 1) || ((n == 1) && (channel == 0)))
          third = 2;
        else if ((n == 0) && (channel == 2) || ((n == 2) && (channel == 0)))
          third = 1;
        else {
          third = 0;
        }
        players[third].deallocate();
      }
    }
    try
    {
      // Channels 0 and 1 always load sounds 7 and 8. Channel 2 gets nothing until playBackground
      // sets backgroundSound.
      if (players[channel] == null)
      {
        if (channel == 0)
          n = 7;
        else if (channel == 1) {
          n = 8;
        }
        else
        {
          if (backgroundSound == -1)
            return;
          n = backgroundSound;
        }
        players[channel] = createPlayer(n);
      }

      // Any failure is swallowed here; playChannel's own try absorbs a player left null.
      prefetchPlayer(players[channel]);
      playerStartTimes[channel] = App.elapsedMillis();
    } catch (Exception ignored) {
    }
  }

  /**
   * Stops every started player first, so only one sound runs at a time, then waits 30 ms before
   * preparing and starting this channel.
   */
  public static final void playChannel(int channel)
  {
    if (!effectsEnabled)
      return;
    if ((muted) && (channel != 1))
      return;
    if ((looping) && (channel != 2))
      return;
    if (muted) {
      stopBackground();
    } else {
      for (int other = 0; other < 3; other++) {
        if ((players[other] != null) && (players[other].getState() == Player.STARTED))
          try {
            players[other].stop();
          } catch (Exception ignored) {
          }
      }
    }
    if (!muted) {
      try
      {
        Thread.sleep(30L);
      } catch (InterruptedException ignored) {
      }
    }
    ensurePlayer(channel);
    try {
      // A loop count of -1 repeats without end, 1 plays once.
      players[channel].setLoopCount(looping ? -1 : 1);
      ((VolumeControl)players[channel].getControl("VolumeControl")).setLevel(45);

      players[channel].start();
      return;
    } catch (Exception ignored) {
    }
  }

  /**
   * A new id closes the old channel 2 player and clears its state. It records backgroundSound
   * before creating the player, so ensurePlayer(2) can recreate the player if creation failed. The
   * same id only updates looping.
   */
  public static final void playBackground(int soundId, boolean loop)
  {
    if ((!effectsEnabled) || (muted))
      return;
    if (soundId != backgroundSound)
    {
      if (players[2] != null) {
        players[2].close();
        players[2] = null;
        backgroundSound = -1;
        looping = false;
        System.gc();
      }
      backgroundSound = soundId;
      try
      {
        players[2] = createPlayer(soundId);
        if (loop)
          players[2].setLoopCount(-1);
        looping = loop;
      }
      catch (Exception ignored) {
      }
      ensurePlayer(2);
    }
    else
      looping = loop;
  }

  public static final void playSound(int soundId)
  {
    playSoundFlags(soundId, 0);
  }

  /**
   * Bit 0 of flags requests looping, for background sounds only; sounds 7 and 8 play once on their
   * fixed channels.
   */
  public static final void playSoundFlags(int soundId, int flags)
  {
    if (soundId == 8) {
      looping = false;
      playChannel(1);
      return;
    }
    if (soundId == 7) {
      looping = false;
      playChannel(0);
      return;
    }
    playBackground(soundId, (flags & 0x1) != 0);
    playChannel(2);
  }

  /**
   * Stops without deallocating, so channel 2's player stays ready for the next playChannel(2).
   */
  public static final void stopBackground()
  {
    if (players[2] != null)
      try {
        players[2].stop();
      } catch (Exception ignored) {
      }
  }
}
