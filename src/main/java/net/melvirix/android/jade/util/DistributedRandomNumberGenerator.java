package net.melvirix.android.jade.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Draws numbers at random, each with the weight it was added with
 */
public class DistributedRandomNumberGenerator {

    private final Map<Integer, Double> weights = new LinkedHashMap<>();
    private final Random random = new Random();
    private double total = 0;

    public void addNumber(int value, double probability) {
        weights.put(value, probability);
        total += probability;
    }

    /** @return one of the numbers added, or 0 when there is none */
    public int getDistributedRandomNumber() {
        double r = random.nextDouble() * total;
        int last = 0;
        for (Map.Entry<Integer, Double> entry : weights.entrySet()) {
            last = entry.getKey();
            r -= entry.getValue();
            if (r < 0) {
                return last;
            }
        }
        return last;
    }
}
