/*
 * Stand-in for the removed sun.audio API (gone from Java 17): a whole sound held in memory,
 * with the format javax.sound.sampled read it in.
 */
package sun.audio;

import javax.sound.sampled.AudioFormat;

public class AudioData {

  final AudioFormat format;
  final byte[] bytes;

  AudioData(AudioFormat format, byte[] bytes) {
    this.format = format;
    this.bytes = bytes;
  }
}
