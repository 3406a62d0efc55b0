package org.dalsano.webrtc.audio;

import org.dalsano.webrtc.voiceengine.WebRtcAudioRecord;
import org.dalsano.webrtc.voiceengine.WebRtcAudioTrack;

/** AudioDeviceModule that forwards mute control to the voiceengine
  * WebRtcAudioTrack and WebRtcAudioRecord. */
@Deprecated
public class LegacyAudioDeviceModule implements AudioDeviceModule {
  public LegacyAudioDeviceModule() {
  }

  @Override
  public long getNativeAudioDeviceModulePointer() {
    // Callers must treat 0 as "no native module" rather than a valid handle.
    return 0; // No native AudioDeviceModule, so we return NULL.
  }

  @Override
  public void release() {
  }

  @Override
  public void setSpeakerMute(boolean mute) {
    // Mute is applied through the voiceengine track and record classes via static calls, so it is
    // shared and not per instance.
    WebRtcAudioTrack.setSpeakerMute(mute);
  }

  @Override
  public void setMicrophoneMute(boolean mute) {
    WebRtcAudioRecord.setMicrophoneMute(mute);
  }
}
