/*
 * Serves one value at a time from an ordered list of groups, each holding candidates decoded from
 * a seeded remote config key. current returns the active group's chosen candidate, picking one at
 * random the first time. next can discard that candidate first, then moves to the following group
 * and picks afresh; at the last group it returns null. The group index and the candidate lists are
 * shared state used from synchronized methods, and reset only rewinds the index, so removed
 * candidates stay removed.
 */
package org.lansaza.lib.remoteconfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Random;

import org.lansaza.lib.KLog;

public class RotatingConfig implements ConfigSelector {

    private static final String TAG = KLog.tagFor(RotatingConfig.class);

    private final RotatingValue[] values;
    /**
     * Index of the active group. It only grows through next and returns to 0 through reset.
     */
    private int currentIndex = 0;


    private static class RotatingValue {
        private final ArrayList<String> candidates = new ArrayList<>();
        private final Random random = new Random();
        private String current;
        private final String groupId;

        private RotatingValue(String groupId, String[] values, int gap, int initialOffset) {
            this.groupId = groupId;
            // Takes every (gap + 1)th value starting at initialOffset: with six values, gap 1 and
            // offset 1, the candidates are the entries at indices 1, 3 and 5.
            for (int index = initialOffset; index < values.length; index += gap + 1) {
                candidates.add(values[index]);
            }
        }

        public synchronized void removeCurrent() {
            if (current != null) {
                // Removing by object drops only the first equal string, so a duplicated candidate
                // keeps its other copies.
                candidates.remove(current);
            }
            current = null;
        }

        @Nullable
        public synchronized String pick(boolean next) {
            // The choice stays fixed until next is true. With no candidates left, the previous
            // current is returned, which is null after removeCurrent.
            if (next || current == null) {
                if (candidates.size() > 0) {
                    current = candidates.get(random.nextInt(candidates.size()));
                }
            }
            return current;
        }

        public String getGroupId2() {
            return groupId;
        }

        public int size() {
            return candidates.size();
        }
    }

    public static class Builder {

        private final ArrayList<RotatingValue> entries = new ArrayList<>();

        public Builder() {
        }

        public Builder addGroup(String key, String groupId) {
            return addGroupWithOffset(key, groupId, 0, 0);
        }

        public Builder addGroupWithOffset(String key, String groupId, int gap, int initialOffset) {
            String[] values = RemoteConfigHelper.splitSeeded(key);
            // A group whose decoded list has no entry at the offset is left out, so an unset or
            // undecodable key adds nothing and the following groups move up one place.
            if (values.length > initialOffset) {
                RotatingValue value = new RotatingValue(groupId, values, gap, initialOffset);
                entries.add(value);
            }
            return this;
        }

        public RotatingConfig build() {
            return new RotatingConfig(this);
        }
    }

    private RotatingConfig(Builder builder) {
        values = builder.entries.toArray(new RotatingValue[0]);
    }

    @Nullable
    @Override
    public synchronized String next(boolean removeCurrent) {
        if (removeCurrent) {
            // Discards the candidate of the group being left, before the index moves.
            values[currentIndex].removeCurrent();
        }
        // At the last group the index stays put and null is returned, so current keeps answering
        // from that group.
        if (currentIndex < values.length - 1) {
            currentIndex++;
            return values[currentIndex].pick(true);
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public synchronized String current() {
        if (currentIndex < values.length) {
            return values[currentIndex].pick(false);
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    public synchronized String getGroupId() {
        if (currentIndex >= values.length) {
            return "";
        }
        return values[currentIndex].getGroupId2();
    }

    @Override
    public synchronized void reset() {
        // Candidates removed earlier are not restored.
        currentIndex = 0;
    }
}
