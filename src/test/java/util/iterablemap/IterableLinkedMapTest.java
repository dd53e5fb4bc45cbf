/*
 * Checks IterableLinkedMap and HashedIterableMap through putIfAbsent, remove, size, contains, both
 * iterators and equals. fill adds a, b and c in that order, and keys drains an iterator into its
 * list of keys, so each test compares orders as lists.
 */
package util.iterablemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IterableLinkedMapTest {

    private static List<String> keys(Iterator<Map.Entry<String, Integer>> it) {
        List<String> keys = new ArrayList<>();
        while (it.hasNext()) {
            keys.add(it.next().getKey());
        }
        return keys;
    }

    /**
     * Typed on M so that a HashedIterableMap comes back as itself and its contains stays callable.
     */
    private static <M extends IterableLinkedMap<String, Integer>> M fill(M map) {
        map.putIfAbsent("a", 1);
        map.putIfAbsent("b", 2);
        map.putIfAbsent("c", 3);
        return map;
    }

    @Test
    public void entriesComeBackInOrderBothWays() {
        IterableLinkedMap<String, Integer> map = fill(new IterableLinkedMap<>());
        // An existing key keeps its value: putIfAbsent returns 1, not 9, and the size stays 3.
        assertEquals(Integer.valueOf(1), map.putIfAbsent("a", 9));
        assertEquals(3, map.size());
        assertEquals(List.of("a", "b", "c"), keys(map.iterator()));
        assertEquals(List.of("c", "b", "a"), keys(map.descendingIterator()));
    }

    @Test
    public void iteratorSurvivesRemovalOfItsNextEntry() {
        IterableLinkedMap<String, Integer> map = fill(new IterableLinkedMap<>());
        Iterator<Map.Entry<String, Integer>> it = map.iterator();
        assertEquals("a", it.next().getKey());
        // The iterator has already returned a, so b is the entry it would give next; after its
        // removal it must go on to c.
        assertEquals(Integer.valueOf(2), map.remove("b"));
        assertEquals(List.of("c"), keys(it));
        assertEquals(2, map.size());
    }

    @Test
    public void equalMapsHoldTheSameEntriesInOrder() {
        IterableLinkedMap<String, Integer> map = fill(new IterableLinkedMap<>());
        assertEquals(fill(new HashedIterableMap<>()), map);
        IterableLinkedMap<String, Integer> other = new IterableLinkedMap<>();
        other.putIfAbsent("c", 3);
        other.putIfAbsent("b", 2);
        other.putIfAbsent("a", 1);
        // Same entries in reverse order: equality depends on the order, not only on the contents.
        assertFalse(map.equals(other));
    }

    @Test
    public void hashedMapIndexFollowsPutAndRemove() {
        HashedIterableMap<String, Integer> map = fill(new HashedIterableMap<>());
        assertTrue(map.contains("b"));
        assertEquals(Integer.valueOf(2), map.remove("b"));
        assertFalse(map.contains("b"));
        // Removing an absent key gives null.
        assertNull(map.remove("b"));
        assertEquals(List.of("a", "c"), keys(map.iterator()));
    }
}
