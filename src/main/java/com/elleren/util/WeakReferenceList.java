/*
 * Holds list elements only through WeakReferences registered with one ReferenceQueue, so being in
 * the list does not keep an object from garbage collection. Before most operations,
 * expungeStaleEntries drains the queue and removes each cleared reference from the backing list.
 * As a result, size and the indices of later elements can shrink between calls without any
 * explicit remove. get can still return null for a referent that was collected but whose reference
 * has not yet been enqueued.
 */
package com.elleren.util;

import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakReferenceList<E> extends AbstractList<E>
{
    private final List<WeakReference<E>> references;
    /**
     * Receives each reference whose referent has been collected, which is how expungeStaleEntries
     * finds the entries to drop.
     */
    private final ReferenceQueue<E> queue = new ReferenceQueue<>();

    private static final String TAG = WeakReferenceList.class.getName();

    public WeakReferenceList()
    {
        references = new ArrayList<WeakReference<E>>();
    }

    public WeakReferenceList(int capacity)
    {
        references = new ArrayList<WeakReference<E>>(capacity);
    }

    @Override
    public void add(int location, E object)
    {
        expungeStaleEntries();
        references.add(location, new WeakReference<E>(object, queue));
    }
    
    private void expungeStaleEntries()
    {
        Reference<? extends E> entry;
        while ((entry = queue.poll()) != null) {
            // WeakReference keeps identity equals, so this removes exactly the queued reference
            // object.
            references.remove(entry);
            Log.d(TAG, "expunged one entry");
        }
    }

    @Override
    public boolean contains(Object object)
    {
        expungeStaleEntries();
        
        Iterator<E> is = iterator();
        while (is.hasNext()) {
            Object element = is.next();
            // Null elements, from cleared or null-holding references, are removed during the
            // search. For that reason a null argument never matches.
            if (element != null) {
                if (element.equals(object)) {
                    return true;
                }
            } else {
                is.remove();
            }
        }
        return false;
    }

    @Override
    public E get(int location)
    {
        // Does not expunge, so it may return null for a collected referent.
        return references.get(location).get();
    }

    @Override
    public boolean isEmpty()
    {
        expungeStaleEntries();

        return size() == 0;
    }
    
    @Override
    public Iterator<E> iterator()
    {
        expungeStaleEntries();
        
        return new Iterator<E>() {
            private final Iterator<WeakReference<E>> delegate = references.iterator();

            @Override
            public boolean hasNext()
            {
                return delegate.hasNext();
            }

            @Override
            public E next()
            {
                WeakReference<E> n = delegate.next();
                return n == null ? null : n.get();
            }

            @Override
            public void remove()
            {
                delegate.remove();
            }
        };
    }

    @Override
    public boolean remove(Object object)
    {
        expungeStaleEntries();

        Iterator<E> is = iterator();
        while (is.hasNext()) {
            Object element = is.next();
            // A null argument returns false, and only the first equal element is removed.
            if (object != null && object.equals(element)) {
                is.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public int size()
    {
        expungeStaleEntries();
        
        return references.size();
    }
    
    @Override
    public boolean add(E object)
    {
        expungeStaleEntries();
        
        // A null object is stored as a reference that is never enqueued, so it stays until
        // contains drops it.
        return references.add(new WeakReference<E>(object, queue));
    }
}
