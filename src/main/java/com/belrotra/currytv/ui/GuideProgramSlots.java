/*
 * Turns a program list into non-overlapping slots clipped to a time window. Null programs and
 * programs with no positive duration are dropped. Programs are keyed by start time, so for equal
 * starts the later one in the input wins. They are then taken in start order, and each end is cut
 * at the next program's start and at the window edges. Slots left with no length are skipped.
 * Slot.segment maps a slot onto a timeline and hides empty results.
 */
package com.belrotra.currytv.ui;

import com.belrotra.currytv.model.Program;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Converts overlapping or malformed provider rows into deterministic timeline
 * slots. Each program is clipped to the next valid program start, preserving
 * factual gaps while preventing overlapping rows from stacking.
 */
public final class GuideProgramSlots {
    public static final class Slot {
        public final Program program;
        public final long startMs;
        public final long endMs;

        private Slot(Program program, long startMs, long endMs) {
            this.program = program;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        public TvGuideTimeline.Segment segment(TvGuideTimeline timeline) {
            TvGuideTimeline.Segment segment = timeline.segment(startMs, endMs);
            // A zero-width segment is treated the same as no segment.
            return segment == null || segment.width() == 0 ? null : segment;
        }
    }

    private GuideProgramSlots() {}

    public static List<Slot> resolve(List<Program> programs, long windowStartMs,
            long windowEndMs) {
        if (windowEndMs <= windowStartMs) {
            throw new IllegalArgumentException("Invalid guide window");
        }
        TreeMap<Long, Program> valid = new TreeMap<>();
        for (Program program : programs) {
            if (program != null && program.endMs > program.startMs) {
                // put replaces any earlier program with the same start.
                valid.put(program.startMs, program);
            }
        }
        List<Program> ordered = new ArrayList<>(valid.values());
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < ordered.size(); i++) {
            Program program = ordered.get(i);
            long end = program.endMs;
            if (i + 1 < ordered.size()) {
                // For example, A 10:00–11:00 followed by B 10:30–11:30 gives A the slot
                // 10:00–10:30.
                end = Math.min(end, ordered.get(i + 1).startMs);
            }
            long start = Math.max(program.startMs, windowStartMs);
            end = Math.min(end, windowEndMs);
            // Programs wholly outside the window end up with end <= start and are dropped.
            if (end > start) slots.add(new Slot(program, start, end));
        }
        return slots;
    }
}
