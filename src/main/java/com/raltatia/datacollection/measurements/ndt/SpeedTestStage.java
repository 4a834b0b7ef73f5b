/*
 * The parent of the speed-test stages (latency, download, upload, NDT). Each stage writes into the
 * one TestReport that SpeedTestManager shares among them, and tells its TestListener when it has
 * started, made progress, finished or failed.
 */
package com.raltatia.datacollection.measurements.ndt;

public abstract class SpeedTestStage {

    public interface TestListener {
        void onTestStarted(TestReport result);

        void onTestEvent(TestReport result);

        void onTestComplete(TestReport result);

        void onTestError(TestReport result);
    }

    protected TestReport result;

    private TestListener listener;

    public void setListener(TestListener listener) {
        this.listener = listener;
    }

    abstract void start(TestReport result);

    protected void notifyTestStarted() {
        if (listener != null) {
            listener.onTestStarted(result);
        }
    }

    protected void reportProgress() {
        if (listener != null) {
            listener.onTestEvent(result);
        }
    }

    protected void notifyFinished() {
        if (listener != null) {
            listener.onTestComplete(result);
        }
    }

    protected void notifyError() {
        if (listener != null) {
            listener.onTestError(result);
        }
    }
}
