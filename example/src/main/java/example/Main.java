/*
 * Builds a small inventory and prints its summary, apples=4, pears=2, since both apples adds merge
 * into one count.
 */
package example;

public class Main {

    public static void main(String[] args) {
        Inventory inventory = new Inventory();
        inventory.add("apples", 3);
        inventory.add("pears", 2);
        inventory.add("apples", 1);
        System.out.println(Report.summary(inventory));
    }
}
