/*
 * Holds one shared TrafficDatabase behind a count of callers. getInstance creates the singleton
 * lazily. acquire increments the count and, when another holder is already counted, blocks on the
 * monitor until a release calls notify. release decrements the count, and the release that brings
 * it to zero closes the database and clears the singleton, so the next getInstance builds a new
 * one.
 */
package jp.velberia.kmsplus.traffic;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import jp.velberia.kmsplus.anti.AntiLog;

public class RefCountedDatabase {
    private static RefCountedDatabase instance;
    private TrafficDatabase helper;
    private AtomicInteger refCount;

    private RefCountedDatabase(Context context) {
        this.helper = new TrafficDatabase(context);
        refCount = new AtomicInteger();
    }

    public synchronized static RefCountedDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RefCountedDatabase(context);
        }

        return instance;
    }

    public synchronized void release() {
        if (refCount.decrementAndGet() == 0) {
            helper.close();
            instance = null;
        } else {
            notify();
        }
    }

    public synchronized TrafficDatabase acquire() {
        if (refCount.incrementAndGet() > 1) {
            try {
                wait();
            } catch (InterruptedException e) {
                AntiLog.log(e.toString());
            }
        }
        return helper;
    }
}
