/*
 * Keeps key-value entries in insertion order in a doubly linked list, with a key lookup that
 * subclasses can replace. Every iterator it creates is registered in a weak-keyed map of remove
 * listeners, and remove() notifies each one before unlinking the node, so iterators can step past
 * the removed entry while the list changes under them. Ascending and descending iterators stop at
 * the end node captured on creation, while the cursor iterator follows live links. equals,
 * hashCode and toString are built on iteration.
 */
package util.iterablemap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class IterableLinkedMap<K, V> implements Iterable<Map.Entry<K,V>>{

    /**
     * Serves as both list cell and map entry; setValue throws, so entries handed out by iterators,
     * getHead and getTail are read-only, and hashCode and equals call methods on key and value, so
     * both must be non-null there.
     */
    static class Node<K, V> implements Map.Entry<K,V> {
        K key;
        V value;

        Node<K,V> next, prev;

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node<?,?>)) {
                return false;
            }
            Node<?,?> entry = (Node<?,?>) obj;
            return key.equals(entry.key) && value.equals(entry.value);
        }

        @Override
        public String toString() {
            return key+"="+value;
        }
    }

    Node<K,V> head;
    private Node<K,V> tail;
    /**
     * Weak keys let iterators that are no longer referenced drop out after garbage collection, so
     * only live ones get remove notifications; only the keys matter here.
     */
    private WeakHashMap<RemoveListener<K,V>, Boolean> iterators = new WeakHashMap<>();
    private int count = 0;

    /**
     * Scans from head calling equals on each stored key, so lookups cost time proportional to size
     * and stored keys must be non-null.
     */
    protected Node<K,V> findNode(K key){
        Node<K,V> x = head;
        while(x != null && !(x.key.equals(key))) {
            x = x.next;
        }
        return x;
    }

    /**
     * Unlike iterator(), the cursor reads head and next links when called, so it also reaches
     * entries appended after it was created.
     */
    public CursorIterator cursorIterator(){
        CursorIterator cursorIterator = new CursorIterator();
        iterators.put(cursorIterator, false);
        return cursorIterator;
    }

    public Iterator<Map.Entry<K,V>> descendingIterator(){
        // Walks from the tail captured now back to the head; on an empty map both are null and
        // hasNext is false at once.
        DescendingIterator<K,V> descendingIterator = new DescendingIterator<>(tail, head);
        iterators.put(descendingIterator, false);
        return descendingIterator;
    }

    public Map.Entry<K,V> getHead(){
        return head;
    }

    public Map.Entry<K,V> getTail(){
        return tail;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof IterableLinkedMap<?, ?>)) {
            return false;
        }

        IterableLinkedMap<?,?> map = (IterableLinkedMap<?,?>) o;
        // Entries are then matched pairwise in order, so the same entries in a different insertion
        // order compare unequal.
        if (size() != map.size()) {
            return false;
        }

        Iterator<Map.Entry<K,V>> iterator1 = iterator();
        Iterator<?> iterator2 = map.iterator();

        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry<K,V> obj1 = iterator1.next();
            Object obj2 = iterator2.next();
            if ((obj1 == null && obj2 != null)
                    || obj1 != null && !obj1.equals(obj2)) {
                return false;
            }
        }
        return !(iterator1.hasNext() || iterator2.hasNext());
    }

    /** Links a new entry at the tail, or returns the value already stored under the key. */
    public V putIfAbsent(K key, V v) {
        Node<K,V> node = findNode(key);
        // An existing key keeps its value and position; the new value is dropped.
        if (node != null) {
            return node.value;
        }
        node = new Node<>();
        node.key = key;
        node.value = v;
        count++;
        // A null tail means the list is empty, so the first node becomes both head and tail.
        if (tail == null) {
            head = node;
        } else {
            tail.next = node;
            node.prev = tail;
        }
        tail = node;
        return null;
    }

    public V remove(K key) {
        Node<K,V> node = findNode(key);
        if (node == null) {
            return null;
        }
        count--;
        // Listeners run before unlinking so they can still follow the removed node's prev and next
        // links to reposition themselves.
        if (!iterators.isEmpty()) {
            for (RemoveListener<K,V> iter : iterators.keySet()) {
                iter.onRemoved(node);
            }
        }
        Node<K,V> prev = node.prev;
        Node<K,V> next = node.next;
        if (prev != null) {
            prev.next = next;
        } else {
            head = next;
        }
        if (node.next != null) {
            node.next.prev = prev;
        } else {
            tail = prev;
        }
        // Clearing the links detaches the node fully, so the returned entry no longer leads back
        // into the list.
        node.next = node.prev = null;
        return node.value;
    }

    @Override
    public int hashCode() {
        // Summing makes the hash independent of order, which stays consistent with the
        // order-sensitive equals because equal maps hold equal entries.
        int h = 0;
        Iterator<Map.Entry<K,V>> iterator = iterator();
        while (iterator.hasNext()) {
            h += iterator.next().hashCode();
        }
        return h;
    }

    @Override
    public Iterator<Map.Entry<K,V>> iterator() {
        // The end is fixed to the current tail, so entries appended later are not visited; e.g.
        // iterating A, B and then appending C still stops after B.
        AscendingIterator<K,V> iterator = new AscendingIterator<>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }


    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K,V>> entries = iterator();
        while(entries.hasNext()) {
            Map.Entry<K,V> entry = entries.next();
            builder.append(entry.toString());
            if (entries.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    interface RemoveListener<K,V> {
        void onRemoved(Node<K,V> entry);
    }

    /**
     * pending is the node next() will return and end is the last node to visit; both are shifted
     * when remove notifies about them.
     */
    private static abstract class BaseIterator<K,V> implements Iterator<Map.Entry<K,V>>, RemoveListener<K,V> {
        Node<K,V> pending;
        Node<K,V> end;

        BaseIterator(Node<K,V> next, Node<K,V> end) {
            this.end = end;
            this.pending = next;
        }

        private Node<K,V> advance() {
            // Returns null once the end node has been handed out, which ends the iteration; a null
            // end means the iteration was cut off.
            if (pending != end && end != null) {
                return nextNode(pending);
            }
            return null;
        }

        @Override
        public void onRemoved(Node<K,V> entry) {
            // Removing the last node still to be returned, e.g. B after A was returned from A, B,
            // ends the iteration.
            if (end == entry && entry == pending) {
                pending = end = null;
            }
            // A removed end is replaced by its neighbour on the side not yet passed, e.g.
            // ascending over A, B, C with C removed makes B the end.
            if (end == entry) {
                end = oppositeNode(end);
            }
            // A removed pending node is skipped by stepping past it while its links are still
            // intact.
            if (pending == entry) {
                pending = advance();
            }
        }

        abstract Node<K,V> oppositeNode(Node<K,V> node);

        abstract Node<K,V> nextNode(Node<K,V> node);

        @Override
        public Map.Entry<K,V> next() {
            final Node<K,V> current = pending;
            // "end" can be removed
            pending = advance();
            return current;
        }

        @Override
        public boolean hasNext() {
            return pending != null;
        }
    }

    static class AscendingIterator<K,V> extends BaseIterator<K,V> {
        AscendingIterator(Node<K,V> next, Node<K,V> end) {
            super(next, end);
        }

        @Override
        Node<K,V> oppositeNode(Node<K,V> node) {
            return node.prev;
        }

        @Override
        Node<K,V> nextNode(Node<K,V> node) {
            return node.next;
        }
    }

    private static class DescendingIterator<K,V> extends BaseIterator<K,V> {
        DescendingIterator(Node<K,V> next, Node<K,V> end) {
            super(next, end);
        }

        @Override
        Node<K,V> oppositeNode(Node<K,V> node) {
            return node.next;
        }

        @Override
        Node<K,V> nextNode(Node<K,V> node) {
            return node.prev;
        }
    }

    /**
     * current is the node returned last; atStart means the next call returns whatever head is at
     * that moment.
     */
    private class CursorIterator implements Iterator<Map.Entry<K,V>>, RemoveListener<K,V> {
        private boolean atStart = true;
        private Node<K,V> current;

        CursorIterator() {
        }

        @Override
        public void onRemoved(Node<K,V> entry) {
            // Stepping back to the removed node's predecessor makes the next call return its
            // successor, and with no predecessor the cursor restarts at the new head; e.g. over A,
            // B, C, removing B after it was returned moves current to A, so next gives C.
            if (entry == current) {
                current = current.prev;
                atStart = current == null;
            }
        }

        @Override
        public Map.Entry<K,V> next() {
            Node<K,V> returnValue;
            if (atStart) {
                atStart = false;
                returnValue = head;
            } else {
                // Past the last node, or when the list was empty, next returns null rather than
                // throwing.
                returnValue = current != null ? current.next : null;
            }
            current = returnValue;
            return current;
        }

        @Override
        public boolean hasNext() {
            if (atStart) {
                return head != null;
            }
            return current != null && current.next != null;
        }
    }

}
