package com.lanlaro.lite.sync;

import android.os.Handler;
import android.os.Message;

import java.util.Observable;

/**
 * Base class that forwards observer notifications to the thread that
 * created it via a Handler. Subclasses call post() from background
 * threads to notify observers on that thread.
 */
public class MessageObservable extends Observable {

    /**
     * A no-argument Handler binds to the Looper of the constructing thread. The first instance
     * must therefore be created on a thread that has one, normally the main thread.
     */
    private MainThreadHandler handler = new MainThreadHandler();

    protected MessageObservable() {
    }

    /** Handler subclass that forwards messages to setChanged/notifyObservers. */
    private final class MainThreadHandler extends Handler {
        private MainThreadHandler() {
        }

        public void handleMessage(Message msg) {
            dispatchToObservers(msg.obj);
        }
    }

    /** @return true if the calling thread is the handler's thread */
    private boolean isOnMainThread() {
        return this.handler.getLooper().getThread().getId() == Thread.currentThread().getId();
    }

    /** Marks the object as changed and notifies observers with the given payload. */
    private void dispatchToObservers(Object data) {
        // notifyObservers does nothing unless setChanged is called first.
        setChanged();
        notifyObservers(data);
    }

    /**
     * Posts data to be delivered to observers. If already on the handler's thread,
     * observers are notified immediately; otherwise the message is queued
     * on the handler for delivery on its thread.
     */
    protected void post(Object data) {
        // On the handler's thread, observers run synchronously inside post.
        if (isOnMainThread()) {
            dispatchToObservers(data);
        } else {
            Message msg = this.handler.obtainMessage();
            msg.obj = data;
            this.handler.sendMessage(msg);
        }
    }
}
