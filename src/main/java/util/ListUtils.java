/*
 * Converts the device's id lists between raw bytes and hex strings, and merges two lists.
 * parseEntries and toBuffer use the same layout, so a parsed whitelist that is written back keeps
 * its ids.
 */
package util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's lists: each entry is a 4-byte wM-Bus id, little-endian, shown as 8 hex digits; a
 * whitelist entry is followed by one flag byte.
 */
public abstract class ListUtils {
    private static final int ID_SIZE = 4;
    private static final byte WHITELISTED = 1;

    public static List<String> parseEntries(byte[] data, boolean flagged) {
        List<String> entries = new ArrayList<>();
        if (data == null) {
            return entries;
        }
        int entrySize = flagged ? ID_SIZE + 1 : ID_SIZE;
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Trailing bytes shorter than one entry are dropped, so 9 unflagged bytes give two
        // entries; the bytes 11 22 33 44 read as "44332211".
        while (buffer.remaining() >= entrySize) {
            entries.add(String.format(Locale.US, "%08X", buffer.getInt()));
            if (flagged) {
                // The flag byte is skipped without its value being checked.
                buffer.get();
            }
        }
        return entries;
    }

    /**
     * a's entries, then those of b that a lacks, each once.
     */
    public static List<String> merge(List<String> a, List<String> b) {
        List<String> merged = new ArrayList<>();
        for (List<String> list : List.of(a, b)) {
            for (String entry : list) {
                // contains() also drops duplicates inside a itself: [A, A, B] and [B, C] give [A,
                // B, C].
                if (!merged.contains(entry)) {
                    merged.add(entry);
                }
            }
        }
        return merged;
    }

    /**
     * The whitelist as the device stores it; an empty list gives an empty buffer.
     */
    public static ByteBuffer toBuffer(List<String> list) {
        ByteBuffer buffer = ByteBuffer.allocate(list.size() * (ID_SIZE + 1)).order(ByteOrder.LITTLE_ENDIAN);
        for (String entry : list) {
            // Parsing as a long accepts ids up to FFFFFFFF, and the cast keeps the low 32 bits.
            buffer.putInt((int) Long.parseLong(entry, 16));
            buffer.put(WHITELISTED);
        }
        // The position is left at the capacity, so a reader needs flip() or array().
        return buffer;
    }
}
