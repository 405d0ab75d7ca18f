/*
 * Stand-in for the removed sun.audio API: a stream over one AudioData, for AudioPlayer.
 */
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream {

  final AudioData data;

  public AudioDataStream(AudioData data) {
    super(data.bytes);
    this.data = data;
  }
}
