package com.selvarel.cipher;

/**
 * AES S-boxes, inverse round tables and key schedules.
 */
public class BuildConfig {
    final static byte[] SBOX = new byte[256];
    final static byte[] INV_SBOX = new byte[256];

    final static int[] T0 = new int[256];
    final static int[] T1 = new int[256];
    final static int[] T2 = new int[256];
    final static int[] T3 = new int[256];

    private static int[] RCON = new int[10];

    static {
        byte x = 1, y = 1;
        // x walks the field by powers of 3, y by powers of its inverse
        do {
            x = (byte) (x ^ (x << 1) ^ ((x & 0x80) != 0 ? 0x1b : 0));

            y ^= y << 1;
            y ^= y << 2;
            y ^= y << 4;
            y ^= ((y & 0x80) != 0 ? 0x09 : 0);

            int index = y & 0xff;

            SBOX[x & 0xff] = (byte) (0x63
                    ^ y
                    ^ ((index << 1) | (index >> 7))
                    ^ ((index << 2) | (index >> 6))
                    ^ ((index << 3) | (index >> 5))
                    ^ ((index >> 4) | (index << 4)));
        } while ((x & 0xff) != 1);

        SBOX[0] = (byte) 0x63;

        for (int i = 0; i < 256; i++) {
            int index = SBOX[i] & 0xff;
            INV_SBOX[index] = (byte) i;

            int a = i << 1;
            if (a >= 256) a ^= 0x11b;
            int b = a << 1;
            if (b >= 256) b ^= 0x11b;
            int c = b << 1;
            if (c >= 256) c ^= 0x11b;

            // inverse MixColumns column: 14*i, 9*i, 13*i, 11*i
            int d = c ^ i;

            int t0 = ((a ^ b ^ c) << 24) | (d << 16) | ((d ^ b) << 8) | (d ^ a);

            T0[index] = t0;
            T1[index] = (t0 << 24) | (t0 >>> 8);
            T2[index] = (t0 << 16) | (t0 >>> 16);
            T3[index] = (t0 << 8) | (t0 >>> 24);
        }

        for (int i = 1, j = 1; i < 10; i++) {
            j <<= 1;
            if (j >= 256) j ^= 0x11b;
            RCON[i] = j << 24;
        }

        RCON[0] = 0x01000000;
    }

    static int[] expandKey(byte[] key, int nr)
            throws IllegalArgumentException {
        if (key.length != 16) throw new IllegalArgumentException();

        int[] k = new int[4 * (++nr)];

        for (int i = 0, j = 0; i < 4; i++)
            k[i] = (key[j++] << 24) | ((key[j++] & 0xff) << 16) |
                    ((key[j++] & 0xff) << 8) | (key[j++] & 0xff);

        for (int i = 4, j = 0, r = 0, t; i < k.length; ) {
            t = k[i - 1];

            if (j == 0) {
                t = (SBOX[(t >>> 16) & 0xff] << 24) |
                        ((SBOX[(t >>> 8) & 0xff] & 0xff) << 16) |
                        ((SBOX[t & 0xff] & 0xff) << 8) |
                        (SBOX[t >>> 24] & 0xff);
                t ^= RCON[r++];
                j = 4;
            }
            k[i] = k[i++ - 4] ^ t;
            j--;
        }

        return k;
    }

    static int[] invertKeySchedule(byte[] key, int nr)
            throws IllegalArgumentException {
        int[] k = expandKey(key, nr);
        if (key.length != 16) throw new IllegalArgumentException();

        int[] w = new int[4 * (nr + 1)];
        // round keys in reverse round order
        for (int r = 0; r <= nr; r++)
            for (int j = 0; j < 4; j++) w[r * 4 + j] = k[(nr - r) * 4 + j];

        for (int i = 4; i < w.length - 4; i++) {
            w[i] = T0[SBOX[w[i] >>> 24] & 0xff] ^
                    T1[SBOX[(w[i] >>> 16) & 0xff] & 0xff] ^
                    T2[SBOX[(w[i] >>> 8) & 0xff] & 0xff] ^
                    T3[SBOX[w[i] & 0xff] & 0xff];
        }
        return w;
    }

    public static byte[][] splitBits(int data) {

        byte[][] b = new byte[4][];

        for (int i = 0; i < 4; i++) {
            int x = data >>> (i << 3);
            b[i] = new byte[]{
                    (byte) (x & 0x03),
                    (byte) ((x >> 2) & 0x03),
                    (byte) ((x >> 4) & 0x03),
                    (byte) ((x >> 6) & 0x03),
            };
        }

        return b;
    }
}
