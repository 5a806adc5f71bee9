/*
 * Keeps many singly linked int lists in two shared growable arrays: keys holds each list's head
 * pointer by list id, and buf holds every node as an element slot followed by a next-pointer slot.
 * A node's pointer is buf's size just after its pair is appended, so its element is at pointer
 * minus 2 and its link at pointer minus 1. The Iterator and Collection views read and relink these
 * same arrays.
 */
package com.renrevia.util;

import com.renrevia.util.cache.ByteCacheable;

import java.io.Serializable;
import java.util.NoSuchElementException;

public class IntListBuffer
    implements Serializable, ByteCacheable
{
  private static final long serialVersionUID = 8100L;
    private static final boolean DEBUG = false;
    /**
     * Marks an empty list and the end of a chain; real node pointers are at least 2, so 0 never
     * names a node.
     */
    public static final int NULL = 0;

    private IntArrayList keys;
    private IntArrayList buf;

    public IntListBuffer() {
        keys = new IntArrayList();
        buf = new IntArrayList();
    }

    public IntListBuffer(int initialCapacity) {
        keys = new IntArrayList(initialCapacity);
        // Each element takes two buf slots.
        buf = new IntArrayList(initialCapacity * 2);
    }

    public IntListBuffer(int initialCapacity, int numLists) {
        keys = new IntArrayList(numLists);
        buf = new IntArrayList(initialCapacity * 2);
    }

    @Override
    public long getByteCount()
    {
        return keys.getByteCount() + buf.getByteCount();
    }

    public int addList() {
        int ans = keys.size();
        keys.add(NULL);
        return ans;
    }

    /**
     * Prepends: for a fresh list, add(0, 7) makes buf [7, 0] and head 2, then add(0, 9) makes buf
     * [7, 0, 9, 2] and head 4, so iteration yields 9 then 7.
     */
    public boolean add(int id, int element) {
        buf.add(element);
        buf.add(keys.get(id));
        keys.set(id, buf.size());
        return true;
    }

    public boolean remove(int id, int element) {
        IntIterator it = iterator(id);
        // an empty list has no iterator
        if (it == null) {
            return false;
        }
        while (it.hasNext()) {
            if (element == it.next()) {
                // The pair stays in buf; only the links around it change.
                it.remove();
                return true;
            }
        }
        return false;
    }

    public int size() {
        return keys.size();
    }

    /**
     * Walks the whole chain, so cost grows with the list length.
     */
    public int size(int id) {
        if (keys.get(id) == NULL) {
            return 0;
        } else {
            int size = 0;
            IntIterator it = iterator(id);
            while (it.hasNext()) {
                it.next();
                size++;
            }
            return size;
        }
    }

    /**
     * Callers must check for null, which stands for an empty list.
     */
    public IntIterator iterator(int id) {
        if (keys.get(id) == NULL) {
            return null;
        } else {
            return new Iterator(id);
        }
    }

    public IntCollection collection(int id) {
        if (keys.get(id) == NULL) {
            return null;
        } else {
            return new Collection(id);
        }
    }

    class Iterator
        implements IntIterator
    {
        private int id;
        /**
         * prevNode is the node before currentNode, NULL when currentNode is the head, and -1 when remove is not allowed.
         */
        private int prevNode;
        private int currentNode;
        private int nextNode;

        public Iterator(int id) {
            this.id = id;
            nextNode = keys.get(id);
            currentNode = NULL;
            prevNode = (-1);
        }

        public boolean hasNext() {
            return nextNode != NULL;
        }

        public int next() {
            if (nextNode == NULL) {
                throw new NoSuchElementException();
            }
            int ans = buf.get(nextNode - 2);
            prevNode = currentNode;
            currentNode = nextNode;
            nextNode = buf.get(nextNode - 1);
            return ans;
        }

        public void remove() {
            if (prevNode == (-1)) {
                throw new IllegalStateException();
            }
            // Unlinking the head rewrites the keys entry; any other node is skipped by rewriting
            // its predecessor's link slot.
            if (prevNode == NULL) {
                keys.set(id, nextNode);
            } else {
                buf.set(prevNode - 1, nextNode);
            }
            // the removed node is unlinked, so its predecessor becomes the current node
            currentNode = prevNode;
            prevNode = (-1);
        }
    }

    class Collection
        extends AbstractIntCollection
        implements IntCollection
    {
        private int id;

        public Collection(int id) {
            this.id = id;
        }

        public int size() {
            return IntListBuffer.this.size(id);
        }

        public IntIterator iterator() {
            return IntListBuffer.this.iterator(id);
        }

        /**
         * Goes through the outer add, so the element lands at the list's head.
         */
        @Override
        public boolean add(int i)
        {
            return IntListBuffer.this.add(id, i);
        }
    }
}
