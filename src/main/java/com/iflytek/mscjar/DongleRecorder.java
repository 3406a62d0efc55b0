package com.iflytek.mscjar;

import android.util.SparseArray;

/**
 * The recorder of a USB voice remote dongle. needdecode tells whether its audio comes ICO-coded,
 * which MSCJar then takes as tagged audio.
 */
public class DongleRecorder {

    /**
     * One recorder per index for the whole process; the same index always returns the same
     * instance.
     */
    private static final SparseArray<DongleRecorder> RECORDERS = new SparseArray<>();

    public boolean needdecode = false;

    /**
     * Synchronized so two first calls for an index cannot make two recorders.
     */
    public static synchronized DongleRecorder getDongleRecorder(int index) {
        DongleRecorder recorder = RECORDERS.get(index);
        if (recorder == null) {
            recorder = new DongleRecorder();
            RECORDERS.put(index, recorder);
        }
        return recorder;
    }
}
