/*
 * Serves values from a map of soft references and loads missing ones on a daemon worker thread
 * that the constructor starts. On a miss, get returns a placeholder and queues the key. The worker
 * takes keys in order and loads them through getOrLoad. It then posts message 201 for each key and
 * 202 when the queue is empty to the optional Handler. Callers and the worker share the map and
 * the queue, which is why both are concurrent collections.
 */
package jp.velberia.kmsplus.clear;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AsyncSoftCache<K,V> {

    final private ConcurrentHashMap<K, SoftReference<V>> valueCache = new ConcurrentHashMap<K, SoftReference<V>>();
    final private LinkedBlockingQueue<K> keyQueue = new LinkedBlockingQueue<K>();
    /**
     * Marks keys that are queued but not loaded yet. get compares against it by identity. Because
     * it holds null, getOrLoad still treats such a key as uncached and loads it.
     */
    final private SoftReference<V> emptyRef = new SoftReference<V>(null);
    final private Handler handler;
    final private Thread workerThread = new Thread() {

        @Override
        public void run() {
            while (true) {
                try {
                    final K key = keyQueue.take();
                    getOrLoad(key);

                    // stop sets the interrupt flag. If the flag is seen after a load, every queued
                    // key and its entry are dropped and no message is sent; the loop then waits
                    // for new keys.
                    if (isInterrupted()) {
                        evictAll();
                        continue;
                    }
                    // 201: one item loaded
                    sendMessage(201, 0, 0, key);
                    if (keyQueue.size() == 0) {
                        // 202: queue drained
                        sendMessage(202, 0, 0, null);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    evictAll();
                }
            }
        }
    };

    abstract int getMaxSize();

    public V get(K key) {
        final SoftReference<V> ref = valueCache.get(key);
        if (ref != null) {
            // A key that is already queued gets the placeholder and is not queued a second time.
            if (ref == emptyRef) {
                return getPlaceholder();
            }
            V value = ref.get();
            if (value != null) {
                return value;
            }
        }
        cacheKey(key);
        return getPlaceholder();
    }

    V getCached(K key) {
        SoftReference<V> ref = valueCache.get(key);
        if (ref == null)
            return null;
        return ref.get();
    }

    V put(K key, V value) {
        // When load returns null, nothing is stored, so the key keeps its marker and later gets
        // return the placeholder without queuing it again.
        if (value == null)
            return null;
        valueCache.put(key, new SoftReference<V>(value));
        return value;
    }



    abstract V load(K key);

    abstract V getPlaceholder();

    private void cacheKey(K key) {
        valueCache.put(key, emptyRef);
        keyQueue.offer(key);
        // Keeps at most getMaxSize pending keys and drops the oldest first. With a limit of 2 and
        // keys a and b queued, adding c removes a and its marker. A limit of zero or less means no
        // bound.
        if (getMaxSize() > 0 && keyQueue.size() > getMaxSize()) {
            K oldKey = keyQueue.remove();
            valueCache.remove(oldKey);
        }
    }

    V getOrLoad(K key) {
        V result = getCached(key);
        if (result != null) {
            return result;
        }
        return put(key, load(key));
    }

    private void evictAll() {
        while (true) {
            K key = keyQueue.poll();
            if (key == null) {
                break;
            }
            valueCache.remove(key);
        }
    }

    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    public AsyncSoftCache(Handler handler) {
        this.handler = handler;

        workerThread.setDaemon(true);
        workerThread.start();
    }

    public void stop() {
        workerThread.interrupt();
    }
}
