package com.lanlaro.lite.sync;

/** Simple wait/notify signal for synchronizing between threads. */
public class Signal {
    private Object lock = new Object();
    private boolean signaled = false;

    /** Wakes up a thread blocked in awaitSignal(). */
    public void signal() {
        synchronized (this.lock) {
            // The flag keeps a signal sent before awaitSignal from being lost. notify wakes only
            // one waiter.
            this.signaled = true;
            this.lock.notify();
        }
    }

    /**
     * Blocks the calling thread until signal() is called.
     * Consumes the signal so the next call will block again.
     */
    public void awaitSignal() {
        synchronized (this.lock) {
            while (!this.signaled) {
                try {
                    // Interrupts are swallowed and the loop keeps waiting.
                    this.lock.wait();
                } catch (InterruptedException e) {
                }
            }
            this.signaled = false;
        }
    }
}
