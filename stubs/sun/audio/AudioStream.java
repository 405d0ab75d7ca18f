/*
 * Stand-in for the removed sun.audio API: reads a sound file through javax.sound.sampled.
 */
package sun.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Unlike sun.audio's AudioStream, this class is not an InputStream.
 */
public class AudioStream {

  private final AudioInputStream in;

  public AudioStream(InputStream in) throws IOException {
    try {
      this.in = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
    } catch (UnsupportedAudioFileException e) {
      throw new IOException(e);
    }
  }

  public AudioData getData() throws IOException {
    return new AudioData(in.getFormat(), in.readAllBytes());
  }
}
