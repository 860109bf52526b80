/*
 * Joins every item as name=count, comma-separated, in the sorted order that Inventory.items gives.
 */
package example;

import java.util.StringJoiner;

/**
 * Describes an inventory in one line.
 */
public class Report {

    public static String summary(Inventory inventory) {
        StringJoiner line = new StringJoiner(", ");
        for (String item : inventory.items())
            line.add(item + "=" + inventory.count(item));
        return line.toString();
    }
}
