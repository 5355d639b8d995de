package com.symevan.fingerprint;

/** What the fingerprint module reports for the asynchronous commands. */
public interface FingerprintListener {

    /** A search step: which finger, how many steps remain, the module's result code (0 success). */
    void onEnrollmentProgress(int index, int count, int result);

    /** The enrolment image (92160 bytes) once all of it has come, or the failure code and null. */
    void onGetImageComplete(int result, byte[] image);

    void onGetImageFeature(int result, byte[] feature);

    void onGetImageISOFeature(int result, byte[] isoFeature);

    void onAuthenticationSucceeded(int nIndex, int fingerIndex);

    void onAuthenticationFailed(int result);
}
