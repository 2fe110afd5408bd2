/*
 * Encrypts or decrypts one 64-bit block held as two 32-bit halves with a Feistel network keyed by
 * pKeys and four S-box rows, then writes the swapped halves into out[0] and out[1]. Decryption
 * runs the same rounds over pKeys reversed in place, and the array is reversed back before
 * returning.
 */
package com.jalvetro.dexguard.runtime;

public final class BlockCipher {
    public static void feistelRounds(int left,
                                     int right,
                                     boolean encrypt,
                                     int rounds,
                                     int[] pKeys,
                                     int[][] sBox,
                                     int[] out) {

        int[] P = pKeys;

        if (!encrypt) {
            reverseArray(P);
        }

        for (int i = 0; i < rounds; i++) {
            // Round function: the four bytes of xored, most significant first, index sBox rows 0
            // to 3 (each needing 256 entries) and are combined as ((s0 + s1) ^ s2) + s3 before
            // being xored into the other half.
            int xored = left ^ P[i];
            int index1 = xored >>> 24;
            index1 = sBox[0][index1] +
                     sBox[1][xored >>> 16 & 0xff];
            int index2 = sBox[2][xored >>> 8 & 0xff];
            index2 ^= index1;

            int index3 = xored & 0xff;
            index2 += sBox[3][index3];
            index2 ^= right;

            right = xored;
            left = index2;
        }

        int _left = left;
        int _right = right;

        // With 16 rounds and 18 keys, the last two keys whiten the halves; when decrypting these
        // are the original first two, because the array is reversed.
        _left ^= P[P.length-2];
        _right ^= P[P.length-1];

        if (!encrypt) {
            reverseArray(P);
        }

        // Swap _left and _right
        out[0] = _right; // new left
        out[1] = _left; // new right
    }

    private static void reverseArray(int[] array) {
        for (int i = 0; i < array.length/2; i++) {
            int tmp = array[i];
            array[i] = array[array.length-i-1];
            array[array.length-i-1] = tmp;
        }
    }
}
