package com.dravaren.basesdk.common;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A FIFO queue that holds at most limit elements; adding to a full queue drops the oldest.
 */
public class LimitQueue<E> extends LinkedList<E> {
    private final int limit;

    public LimitQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E e) {
        super.add(e);
        while (size() > limit) {
            super.poll();
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        for (E e : c) {
            add(e);
        }
        return !c.isEmpty();
    }
}
