/*
 * Keeps a one-to-many mapping from keys to value lists, plus a reverse index from each value to
 * its key, and put updates both. Adding a value again under another key points the reverse index
 * at the newest key, while the value also stays in the older key's list.
 */
package monitor.misc;

import java.util.ArrayList;
import java.util.HashMap;

public class BiMultiMap<K,V> {
    private HashMap<K,ArrayList<V>> forward_map;
    private HashMap<V,K> reverse_map;

    public BiMultiMap(){
        forward_map = new HashMap<K,ArrayList<V>>();
        reverse_map = new HashMap<V,K>();
    }

    public void put(K key, V value){
        ArrayList<V> forward_map_val;
        forward_map_val = forward_map.get(key);
        if (forward_map_val == null){
            // New key needs to be associated with an arraylist of vals
            forward_map_val = new ArrayList<V>();
            forward_map_val.add(value);
            forward_map.put(key,forward_map_val);
        } else {
            // Key already exists so add val to arraylist
            forward_map_val.add(value);
        }
        reverse_map.put(value,key);
    }

    /**
     * Returns the stored list itself, or null for an unknown key.
     */
    public ArrayList<V> getVal(K key){
        return forward_map.get(key);
    }

    public K getKey(V key){
        return reverse_map.get(key);
    }

    public Boolean isEmpty(){
        return forward_map.isEmpty();
    }

}
