/*
 * Counts stock per item; adding an item again sums its counts, and the TreeMap hands item names
 * out sorted.
 */
package example;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * How many of each item are in stock.
 */
public class Inventory {

    private final Map<String, Integer> stock = new TreeMap<>();

    public void add(String item, int count) {
        stock.merge(item, count, Integer::sum);
    }

    public int count(String item) {
        // An item that was never added counts 0.
        return stock.getOrDefault(item, 0);
    }

    public Set<String> items() {
        return stock.keySet();
    }
}
