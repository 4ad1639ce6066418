/*
 * Interns guide text so that equal strings share one instance, charging each new string's
 * estimated retained size against a memory budget that throws once it is exceeded.
 */
package com.belrotra.currytv.data;

import java.util.HashMap;
import java.util.Map;

final class ExactTextPool {
    private static final int MAX_VALUES = 65536;

    static final class Budget {
        /**
         * The limit is 32 MiB or a sixth of the maximum heap, whichever is smaller.
         */
        private final long limit = Math.min(33554432, Runtime.getRuntime().maxMemory() / 6);
        private long used;

        private void charge(long bytes) {
            // Comparing against limit minus used keeps the check from overflowing.
            if (bytes > this.limit - this.used) {
                throw new IllegalArgumentException("Guide retained memory limit exceeded");
            }
            this.used += bytes;
        }

        void text(String value) {
            charge(64 + (value.length() * 2L));
        }

        void row() {
            charge(64 + 128);
        }

        void program() {
            charge(96L);
        }
    }

    private final Budget budget = new Budget();
    private final Map<String, String> values = new HashMap<>();

    void retainRow() {
        this.budget.row();
    }

    String canonical(String value) {
        if (value.isEmpty()) {
            return "";
        }
        String existing = this.values.get(value);
        if (existing != null) {
            return existing;
        }
        this.budget.text(value);
        // Past 65536 entries, new strings are still charged and returned but no longer pooled, so
        // repeats of them are charged again.
        if (this.values.size() < MAX_VALUES) {
            this.values.put(value, value);
        }
        return value;
    }
}
