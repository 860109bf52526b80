/*
 * Checks that summary sums repeated adds and lists items by name, though pears is added before
 * apples.
 */
package example;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ReportTest {

    @Test
    void summaryAddsUpEachItem() {
        Inventory inventory = new Inventory();
        inventory.add("pears", 2);
        inventory.add("apples", 3);
        inventory.add("apples", 1);
        assertEquals("apples=4, pears=2", Report.summary(inventory));
    }
}
