/*
 * Decompresses lz-string base64 text. Bits turns each alphabet character into six bits, and decode
 * reads variable-width codes from that stream while rebuilding an LZW-style dictionary. Codes 0
 * and 1 introduce a literal 8-bit or 16-bit character, code 2 ends the stream, and any other code
 * indexes the dictionary. The code width starts at 3 bits and grows by one each time the capacity
 * counter runs out.
 */
package com.example.downloadvr.autoVr.link;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// Decoder for lz-string base64-compressed text.
final class LzBase64 {
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    static String decode(String input) throws IOException {
        Bits bits = new Bits(input);
        // Slots 0 to 2 stand for the three control codes and never hold real text. Slot 3 receives
        // the first literal, and later entries are appended from index 4.
        List<String> dictionary = new ArrayList<>(Arrays.asList("", "", "", ""));
        int width = 3;
        int capacity = 4;
        int value = 0;
        int power = 1;
        // The header is a 2-bit code, and a 2 here means the compressed input held no text.
        int control = bits.read(2);
        if (control == 2) return "";
        if (control > 1) throw new IOException("Invalid compressed header");
        int size = control == 0 ? 8 : 16;
        for (int i = 0; i < size; i++) {
            int bit = bits.read(1);
            // Bits arrive least significant first, so reading 1, 0, 1 and then zeros gives value
            // 5.
            value |= bit * power;
            power <<= 1;
        }
        String current = String.valueOf((char) value);
        dictionary.set(3, current);
        StringBuilder output = new StringBuilder(current);
        // The loop stops at 8,388,608 output characters or a million dictionary entries and falls
        // through to the limit exception.
        while (output.length() <= 8_388_608 && dictionary.size() <= 1_000_000) {
            value = 0;
            power = 1;
            control = bits.read(width);
            if (control == 2) return output.toString();
            if (control == 0 || control == 1) {
                size = control == 0 ? 8 : 16;
                for (int i = 0; i < size; i++) {
                    value |= bits.read(1) * power;
                    power <<= 1;
                }
                dictionary.add(String.valueOf((char) value));
                control = dictionary.size() - 1;
                // A literal uses up one slot at the current width. With width 3 and capacity 4,
                // the fourth use sets capacity to 8 and width to 4.
                capacity--;
            }
            if (capacity == 0) {
                capacity = 1 << width;
                width++;
            }
            String entry;
            if (control < dictionary.size()) {
                entry = dictionary.get(control);
            } else if (control == dictionary.size()) {
                entry = current + current.charAt(0);
            } else {
                throw new IOException("Invalid compressed dictionary reference");
            }
            if (entry.isEmpty()) throw new IOException("Empty dictionary entry");
            output.append(entry);
            dictionary.add(current + entry.charAt(0));
            current = entry;
            if (--capacity == 0) {
                capacity = 1 << width;
                width++;
            }
        }
        throw new IOException("Decompressed response exceeds limit");
    }

    private static final class Bits {
        final String value;
        int offset;
        Bits(String value) { this.value = value; }
        int read(int width) throws IOException {
            int out = 0;
            for (int i = 0; i < width; i++) {
                if (offset / 6 >= value.length()) {
                    throw new IOException("Truncated compressed response");
                }
                int index = ALPHABET.indexOf(value.charAt(offset / 6));
                // Index 64 is the '=' padding character, which carries no bits, so it is rejected
                // like an unknown character.
                if (index < 0 || index >= 64) {
                    throw new IOException("Invalid compressed character");
                }
                // Within each six-bit character, bits are taken most significant first: offset 0
                // reads bit 5 of the index and offset 5 reads bit 0.
                out |= (index >> (5 - offset % 6) & 1) << i;
                offset++;
            }
            return out;
        }
    }
}
