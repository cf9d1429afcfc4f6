/*
 * Compares runs of motion words in two ways. matches applies the words' own match test position by
 * position, while equals and hashCode use array equality. So a HashSet lookup finds only equal
 * words, and matchesAny scans the whole set with match instead.
 */
package mcdr.test;

import java.util.Arrays;
import java.util.Set;

import mcdr.objects.impl.ObjectMotionWord;

/**
 * A run of consecutive motion words.
 */
public class Shingle {
    private final ObjectMotionWord[] words;

    public Shingle(ObjectMotionWord[] words) {
        this.words = words;
    }

    /**
     * Each word matches its counterpart.
     */
    public boolean matches(Shingle other) {
        // Runs of different lengths never match.
        if (words.length != other.words.length) {
            return false;
        }
        for (int i = 0; i < words.length; i++) {
            if (!words[i].match(other.words[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean matchesAny(Set<Shingle> shingles) {
        return shingles.stream().anyMatch(this::matches);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Shingle && Arrays.equals(words, ((Shingle) obj).words);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(words);
    }
}
