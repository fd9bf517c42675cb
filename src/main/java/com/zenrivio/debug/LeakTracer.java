/*
 * Tracks objects for leak debugging. m() registers an object under a weak reference together with
 * a timestamped description, and a single daemon thread waits on the reference queue and logs how
 * long each object lived once the collector clears it. m() creates and starts that thread lazily
 * while tracing is enabled. d() logs every entry still alive, oldest first, and enable(false)
 * shuts the thread down and drops the instance. All output goes through Tracer, so nothing is
 * printed while Tracer has no logger.
 */
package com.zenrivio.debug;

import android.os.SystemClock;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class LeakTracer extends Thread implements Closeable {
    /**
     * Checked by m() and d(); while it is false, both return without touching the tracer.
     */
    private static volatile boolean enabled = false;
    private static volatile LeakTracer instance;

    static final class Tag {
        public String desc;
        public long ts;
        
        public Tag(String desc) {
            this.ts = SystemClock.elapsedRealtime();
            this.desc = desc;
        }
    }

    /**
     * Keyed by the reference object itself, and WeakReference keeps identity equality, so
     * registering the same object twice makes two entries. A null value marks the stop sentinel
     * added by close().
     */
    private final HashMap<Reference<Object>, Tag> tags;
    private final ReferenceQueue<Object> queue;
    
    private LeakTracer() {
        super("LeakTracer");
        this.tags = new HashMap<Reference<Object>, Tag>();
        this.queue = new ReferenceQueue<Object>();
    }
    
    /**
     * Copies the values under the lock so that sorting and logging do not block add() or the
     * tracer thread. Ages use the elapsedRealtime clock: an entry added at 1000 and dumped at 4500
     * logs d: 3500ms.
     */
    private final void dumpTags() {
        ArrayList<Tag> arr = null;
        synchronized (this) {
            arr = new ArrayList<Tag>(tags.values());
        }
        Collections.sort(arr, new Comparator<Tag>() {
            public int compare(Tag object1, Tag object2) {
                long minus = object1.ts - object2.ts;
                // Compares by sign instead of casting the long difference to int, which would
                // overflow for gaps longer than about 24.8 days in milliseconds.
                return minus>0 ? 1 : (minus<0 ? -1 : 0);
            }
        });
        for(Tag tag : arr)
            Tracer.i("LeakTracer", "[Dump] [d: " + (SystemClock.elapsedRealtime() - tag.ts) + "ms] " + tag.desc);
    }
    
    private void add(Object obj, String desc) {
        // The class name and hashCode identify the object in later log lines, since the tracer
        // must not hold it strongly.
        Tag tag = new Tag("[" + obj.getClass().getName() + "(" + obj.hashCode() + ")] " + desc);
        synchronized(this) {
            tags.put(new WeakReference<Object>(obj, queue), tag);
        }
        Tracer.i("LeakTracer", "[Add] " + tag.desc);
    }
    
    public static final void d() {
        if(enabled) {
            LeakTracer instance = LeakTracer.instance;
            if(null!=instance)
                instance.dumpTags();
        }
    }
    
    public static final void enable(boolean enable) {
        enabled = enable;
        synchronized(LeakTracer.class) {
            if(!enabled && null!=instance) {
                instance.close();
                instance = null;
            }
        }
    }
    
    public static final <T> T m(T obj, String desc) {
        if(enabled) {
            LeakTracer instance = LeakTracer.instance;
            // Double-checked creation. The inner test re-reads enabled and the field, so if
            // enable(false) ran in between, instance stays null and nothing is added.
            if(null==instance) synchronized(LeakTracer.class) {
                if(enabled && null==LeakTracer.instance) {
                    instance = LeakTracer.instance = new LeakTracer();
                    // A daemon thread never keeps the process alive.
                    instance.setDaemon(true);
                    instance.setPriority(Thread.NORM_PRIORITY -1);
                    instance.start();
                } else
                    instance = LeakTracer.instance;
            }
            if(null!=instance)
                instance.add(obj, desc);
        }
        return obj;
    }
    
    /**
     * The thread exits only after a collection clears the sentinel, so it can keep running for a
     * while after enable(false).
     */
    public void close() {
        // a sentinel without a tag stops the tracer thread once it is collected
        synchronized(this) {
            tags.put(new WeakReference<Object>(new Object(), queue), null);
        }
    }
    
    @Override
    public void run() {
        for(;;) try {
            // Blocks until the collector enqueues a cleared reference; an interrupt is swallowed
            // and the loop waits again.
            Reference<? extends Object> ref = queue.remove();
            Tag tag = null;
            synchronized(this) {
                tag = tags.remove(ref);
            }
            // Only the sentinel has no tag, so this ends the thread.
            if(null==tag) 
                break;
            Tracer.i("LeakTracer", "[Finalize] [d: " + (SystemClock.elapsedRealtime() - tag.ts) + "ms] " + tag.desc);
        } catch (InterruptedException ignored) { }
    }
}
