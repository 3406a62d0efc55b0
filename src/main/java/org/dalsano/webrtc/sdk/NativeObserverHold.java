/*
 * Carries an array of native observer handles, built through its native-called constructor.
 */
package org.dalsano.webrtc.sdk;

import org.dalsano.webrtc.CalledByNative;

class NativeObserverHold {
    @CalledByNative
    private NativeObserverHold(Long[] nativeObservers) {
        this.nativeObservers = nativeObservers;
    }

    Long[] nativeObservers;
}
