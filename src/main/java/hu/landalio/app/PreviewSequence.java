package hu.landalio.app;

import java.util.Random;

final class PreviewSequence {
    static final int SLOTS = 16;
    static final long INTERVAL_MS = 4000;

    // Picks a random slot that differs from the previous one when it was valid.
    static int next(int previous, Random random) {
        if (previous < 0 || previous >= SLOTS) return random.nextInt(SLOTS);
        // Draws from 15 and shifts values at or above previous, e.g. previous 5 maps 5..14 to
        // 6..15. This is uniform over the other slots.
        int selected = random.nextInt(SLOTS - 1);
        return selected >= previous ? selected + 1 : selected;
    }
}
