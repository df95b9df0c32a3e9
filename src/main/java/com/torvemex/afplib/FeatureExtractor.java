/*
 * Java wrapper around the native "afp" library, which is loaded when the class is first used.
 * initialize prepares the native side and returns its level count. feedAndExtract takes one audio
 * chunk and fills an output buffer that the caller sizes from that count. removeAllHops is called
 * before each new buffer in AudioCapturer.
 */
package com.torvemex.afplib;

class FeatureExtractor {
  private static boolean loaded = false;

  static {
    System.loadLibrary("afp");
    // Set only after loadLibrary returns, so both public entry points check it before any native
    // call.
    loaded = true;
  }

  public FeatureExtractor() {
  }

  private native int initNative();

  public final int initialize() throws LibraryLoadingException {
    if (!loaded)
      throw new LibraryLoadingException();
    
    // ret is only printed for debugging; the caller receives getLevelCount instead.
    int ret = initNative();
    if(DebugFlags.enabled) {
      System.out.println("FeatureExtractor init ret="+ret);
      System.out.println("FeatureExtractor init LevelCount="+getLevelCount());
      System.out.println("FeatureExtractor init HopSize="+getHopSize());
    }
    
    return getLevelCount();
  }

  private native int getLevelCount();

  private native int getHopSize();

  public native void removeAllHops();

  private native int feedAndExtractNative(byte[] audio, byte[] output);

  public final int feedAndExtract(byte[] audio, byte[] output)
      throws LibraryLoadingException {
    if (!loaded)
      throw new LibraryLoadingException();
    // AudioCapturer treats a negative return as "no feature for this chunk".
    return feedAndExtractNative(audio, output);
  }
}
