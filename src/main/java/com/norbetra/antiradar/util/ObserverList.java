package com.norbetra.antiradar.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Observers that may be added and removed while the list is being walked: a removal during a walk
 * leaves a gap that compact() closes afterwards.
 */
public class ObserverList<T> implements Iterable<T> {

    private final List<T> observers = new ArrayList<>();

    public boolean add(T observer) {
        if (observer == null || observers.contains(observer)) {
            return false;
        }
        return observers.add(observer);
    }

    public boolean remove(T observer) {
        int index = observers.indexOf(observer);
        if (index < 0) {
            return false;
        }
        observers.set(index, null);
        return true;
    }

    /** Drops the gaps removals left. */
    public void compact() {
        observers.removeIf(observer -> observer == null);
    }

    public boolean isEmpty() {
        for (T observer : observers) {
            if (observer != null) {
                return false;
            }
        }
        return true;
    }

    /** Walks the observers still present, skipping gaps. */
    @Override
    public Iterator<T> iterator() {
        List<T> present = new ArrayList<>();
        for (T observer : observers) {
            if (observer != null) {
                present.add(observer);
            }
        }
        return present.iterator();
    }
}
