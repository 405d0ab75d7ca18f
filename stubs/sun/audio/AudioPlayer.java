/*
 * Stand-in for the removed sun.audio API: plays an AudioDataStream on a javax.sound.sampled
 * Clip and returns at once; a machine with no sound output only prints that it could not play.
 */
package sun.audio;

import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public class AudioPlayer {

  public static final AudioPlayer player = new AudioPlayer();

  public void start(InputStream in) {
    AudioData data = ((AudioDataStream) in).data;
    try {
      Clip clip = AudioSystem.getClip();
      clip.addLineListener(e -> {
        if (e.getType() == LineEvent.Type.STOP) {
          clip.close();
        }
      });
      clip.open(data.format, data.bytes, 0, data.bytes.length);
      clip.start();
    } catch (Exception e) {
      System.out.println("Cannot play sound: " + e);
    }
  }
}
