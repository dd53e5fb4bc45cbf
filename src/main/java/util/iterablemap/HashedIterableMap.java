/*
 * Adds a hash index from key to node over the linked map, so key lookups skip the list walk; each
 * insert and removal updates list and index together.
 */
package util.iterablemap;

import java.util.HashMap;

public class HashedIterableMap<K, V> extends IterableLinkedMap<K, V> {

    private HashMap<K, Node<K,V>> map = new HashMap<>();

    @Override
    protected Node<K,V> findNode(K key){
        return map.get(key);
    }

    public boolean contains(K key) {
        return map.containsKey(key);
    }

    @Override
    public V putIfAbsent(K key, V v) {
        Node<K,V> current = findNode(key);
        if (current != null) {
            return current.value;
        }
        super.putIfAbsent(key, v);
        map.put(key, (Node<K,V>) getTail());
        return null;
    }

    @Override
    public V remove(K key) {
        // The list removal runs first because it finds the node through this index.
        V v = super.remove(key);
        map.remove(key);
        return v;
    }
}
