/*
 * Audio device contract: release, speaker and microphone mute, native pointer access.
 */
package org.dalsano.webrtc.audio;

public interface AudioDeviceModule {
  void release();
  void setSpeakerMute(boolean mute);
  void setMicrophoneMute(boolean mute);
  long getNativeAudioDeviceModulePointer();
}
