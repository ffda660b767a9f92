/*
 * Keeps items sorted ascending by inserting each before the first strictly greater item, so equal
 * items leave in arrival order. poll and Peek take the smallest item and throw
 * NoSuchElementException when empty.
 */
package net.jalvato;

import java.util.LinkedList;

public class PriorityFifo<T extends Comparable<? super T>>
{
    private LinkedList<T> _items;

    public PriorityFifo()
    {
        _items = new LinkedList<T>();
    }

    public void offer(T p_item)
    {
        for (T item : _items) {
            if (item.compareTo(p_item) > 0) {
                _items.add(_items.indexOf(item), p_item);
                return;
            }
        }
        _items.addLast(p_item);
    }

    public T poll()
    {
        return _items.removeFirst();
    }

    public T Peek()
    {
        return _items.getFirst();
    }

    public int size()
    {
        return _items.size();
    }

    public boolean IsEmpty()
    {
        return _items.isEmpty();
    }
}
