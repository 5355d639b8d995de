package com.symevan.fingerprint;

import com.fentavel.base.SmartPosJni;

/**
 * The fingerprint module for apps: open it, enrol, capture, search, store and delete templates,
 * query it, and close it. Asynchronous commands answer through FingerprintListener, queries with
 * a Result.
 */
public class FingerprintManager {

    private final FingerprintController controller;

    public FingerprintManager(SmartPosJni sdk) {
        controller = FingerprintController.getInstance(sdk);
        controller.setFingerprintManager(this);
    }

    public void addListener(FingerprintListener listener) {
        controller.addListener(listener);
    }

    public void removeListener(FingerprintListener listener) {
        controller.removeListener(listener);
    }

    public void clearListeners() {
        controller.clearListeners();
    }

    public int open() {
        return controller.openDevice();
    }

    public int close() {
        return controller.closeDevice();
    }

    /** One enrolment step; on success the image is uploaded and given to onGetImageComplete. */
    public void enroll(int step) {
        controller.sendEnrollStep(step);
    }

    public void captureImage(int exposure) {
        controller.sendCaptureImage(exposure);
    }

    public void uploadImage(int bufferId) {
        controller.sendUploadImage(bufferId);
    }

    public void search(int index, int start, int end) {
        controller.sendSearch(index, start, end);
    }

    public void storeTemplate(int index, int id) {
        controller.sendStoreTemplate(index, id);
    }

    public void deleteTemplate(int id) {
        controller.sendDeleteTemplate(id);
    }

    public Result queryUserCount() {
        return controller.queryUserCount();
    }

    public Result queryTemplate(int startIndex, int count) {
        return controller.queryTemplate(startIndex, count);
    }

    public Result queryAllTemplates() {
        return controller.queryAllTemplates();
    }

    public Result queryImageInfo(int bufferId) {
        return controller.queryImageInfo(bufferId);
    }

    public Result queryStatus() {
        return controller.queryStatus();
    }
}
