package com.selvarel.cipher;

/**
 * Decrypts one 32-bit block, held as two chars, with 16 rounds of a TEA-style Feistel network.
 */

public final class BlockMixer {

    public static void mix(char[] w, char k0, char k1, char k2, char k3) {

        char i = 0xe370;

        for (int j = 0; j < 16; j++) {
            // Compound assignment narrows to char, so every round wraps modulo 65536. w needs at
            // least two entries.
            w[1] -= ((w[0] + i) ^ ((w[0] << 4) + k2) ^ ((w[0] >>> 5) + k3));
            w[0] -= ((w[1] + i) ^ ((w[1] << 4) + k0) ^ ((w[1] >>> 5) + k1));
            i -= 0x9e37;
        }
    }
}
