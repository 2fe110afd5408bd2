/*
 * Applies the same 16-round Feistel scheme as BlockCipher to a block of four chars, packing each
 * pair into a 32-bit half. The result overwrites the block and is also returned as the two halves.
 * Keys are reversed in place for decryption and restored afterwards, and the round function reads
 * its four lookup tables from e.b_3.
 */
package com.jalvetro.dexguard.runtime;

public final class CharBlockCipher {

    public static int[] processBlock(char[] block, int[] keys, boolean encrypt) {

        // block[0] fills the high 16 bits and block[1] the low 16; chars are unsigned, so the sum
        // never borrows.
        int left = (block[0] << 16) + block[1];
        int right = (block[2] << 16) + block[3];

        // If decrypting pass keys in reverse order
        if (!encrypt) {
            reverseArray(keys);
        }

        for (int i = 0; i < 16; i++) {
            int tmp = left ^ keys[i];
            left = right ^ sBoxMix(tmp);
            right = tmp;
        }
        // keys needs at least 18 entries; with exactly 18, decryption whitens with the original
        // keys 1 and 0.
        left ^= keys[0x10];
        right ^= keys[0x11];

        // Swap the left and right halves
        int[] out = new int[]{right, left};

        block[0] = (char) (out[0] >>> 16);
        block[1] = (char) out[0];
        block[2] = (char) (out[1] >>> 16);
        block[3] = (char) out[1];

        // Put the keys back the way they were
        if (!encrypt) {
            reverseArray(keys);
        }

        return out;
    }

    public static void reverseArray(int[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            int tmp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = tmp;
        }
    }

    /**
     * Splits value into four bytes, most significant first, and returns ((t0 + t1) ^ t2) + t3 with
     * int overflow wrapping.
     */
    public static int sBoxMix(int value) {
        e tables = e.b_3;

        int tmp1 = value >>> 24;
        tmp1 = tables.a[0x0][tmp1] + tables.a[0x1][value >>> 16 & 0xff];

        int tmp2 = tables.a[0x2][value >>> 8 & 0xff];
        tmp2 ^= tmp1;
        int tmp3 = tables.a[0x3][value & 0xff];

        return tmp2 + tmp3;
    }
}
