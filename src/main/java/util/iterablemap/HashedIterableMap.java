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
    public V remove(K key) {
        V v = super.remove(key);
        map.remove(key);
        return v;
    }
}
