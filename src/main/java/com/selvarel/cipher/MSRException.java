/*
 * Decrypts the wrapped stream in 8-byte blocks as it is read, using a TEA-style Feistel inverse
 * keyed by four words derived in the constructor. Every read path goes through fillBuffer, which
 * keeps one byte of lookahead to recognise the final block and trim its padding. In mode 3 each
 * decrypted block is XORed with the previous ciphertext block, starting from the IV. Mark and
 * reset are not supported.
 */
package com.selvarel.cipher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MSRException extends FilterInputStream {

    /**
     * (sqrt 5 - 1) * 2^15 is about 40503.6, truncated to 40503, which the short cast turns into
     * -25033; every use widens that negative value.
     */
    private static final short GOLDEN_RATIO = (short) (int) ((Math.sqrt(5.0) - 1.0) * Math.pow(2.0, 15.0));

    private int keyA, keyB, keyC, keyD;

    private int rounds;

    /**
     * Integer.MAX_VALUE means no lookahead byte fetched yet; in.read only returns -1 to 255, so it
     * cannot collide.
     */
    private int nextByte = Integer.MAX_VALUE;

    private byte[] buffer = new byte[8], iv = new byte[8], prevBlock = new byte[8];

    /**
     * Starting both at 8 marks the buffer as used up, so the first read triggers a block fill.
     */
    private int bufPos = buffer.length, bufLen = buffer.length, mode;

    public MSRException(InputStream in, int[] key, int keyMod, byte[] iv, int rounds,
                        int mode) throws IOException {
        super(in);

        // Clamps rounds to 5..16: 2 becomes 5, 40 becomes 16.
        this.rounds = Math.min(Math.max(rounds, 5), 16);
        this.mode = mode;

        // mode 3 chains each block with the previous ciphertext block, starting from the IV
        if (mode == 3) System.arraycopy(iv, 0, this.iv, 0, this.iv.length);

        // key[0] forms the high word and key[1] the low word, so key needs at least two elements.
        long keyParts = ((key[0] & 0xffffffffL) << 32) | (key[1] & 0xffffffffL);
        int a, b, c, d;

        if (keyMod == 0) {
            a = (int) keyParts;
            long shifted = keyParts >> 3;
            long longb = GOLDEN_RATIO * shifted;
            c = (int) (keyParts >> 32);
            d = (int) (shifted + GOLDEN_RATIO);

            keyA = a;
            keyB = (int) (longb >> 32);
            keyC = c;
            keyD = d;
        } else {
            // Example: low word 3 and keyMod 5 give keyB 15 and keyC 6.
            a = (int) keyParts;
            b = a * keyMod;
            c = a ^ keyMod;
            d = (int) (keyParts >> 32);

            keyA = a;
            keyB = b;
            keyC = c;
            keyD = d;
        }
    }

    @Override
    public int read() throws IOException {
        fillBuffer();
        int x = -1;
        if (bufPos < bufLen) x = buffer[bufPos++] & 0xff;
        return x;
    }

    @Override
    public int read(byte[] data, int off, int len) throws IOException {
        // On early end returns the count copied: off 0, len 10 with 6 bytes left returns 6.
        int end = off + len;
        for (int i = off; i < end; ++i) {
            fillBuffer();
            if (bufPos >= bufLen) {
                if (i == off) return -1;
                else return len - (end - i);
            }
            data[i] = buffer[bufPos++];
        }
        return len;
    }

    @Override
    public long skip(long len) throws IOException {
        long i = 0;
        while (i < len && read() != -1) ++i;
        return i;
    }

    @Override
    public int available() throws IOException {
        fillBuffer();
        return bufLen - bufPos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void decryptBlock() {
        // Ciphertext is saved before decryption overwrites buffer, since it becomes the next
        // chaining value.
        if (mode == 3)
            System.arraycopy(buffer, 0, prevBlock, 0, buffer.length);

        int q;
        int c = ((buffer[0] << 24) & 0xff000000) + ((buffer[1] << 16) & 0x00ff0000) +
                ((buffer[2] << 8) & 0x0000ff00) + (buffer[3] & 0x000000ff);
        int d = ((buffer[4] << 24) & 0xff000000) + ((buffer[5] << 16) & 0x00ff0000) +
                ((buffer[6] << 8) & 0x0000ff00) + (buffer[7] & 0x000000ff);

        // q runs from rounds down to 1, undoing the rounds in reverse order.
        for (int i = 0; i < rounds; i++) {
            q = (rounds - i);
            d = (d - ((c + q * GOLDEN_RATIO) ^ ((c << 4) + keyC)
                    ^ ((c >>> 5) + keyD)
            ));
            c = (c - ((d + q * GOLDEN_RATIO) ^ ((d << 4) + keyA)
                    ^ ((d >>> 5) + keyB)
            ));
        }

        buffer[0] = (byte) (c >> 24);
        buffer[1] = (byte) (c >> 16);
        buffer[2] = (byte) (c >> 8);
        buffer[3] = (byte) c;

        buffer[4] = (byte) (d >> 24);
        buffer[5] = (byte) (d >> 16);
        buffer[6] = (byte) (d >> 8);
        buffer[7] = (byte) d;

        if (mode == 3) {
            for (int i = 0; i < 8; i++) buffer[i] ^= iv[i];

            System.arraycopy(prevBlock, 0, iv, 0, prevBlock.length);
        }
    }

    private int fillBuffer() throws IOException {
        if (nextByte == Integer.MAX_VALUE) nextByte = in.read();

        if (bufPos == buffer.length) {
            buffer[0] = (byte) (nextByte);
            int size = 1;

            if (nextByte < 0)
                throw new IllegalStateException("unexpected block size");

            // in.read may return fewer bytes than asked, so reading loops until the block is full
            // or the stream stops.
            do {
                int len = in.read(buffer, size, buffer.length - size);
                if (len <= 0) break;
                size += len;
            } while (size < buffer.length);

            if (size < buffer.length) throw new IllegalStateException("unexpected block size");

            decryptBlock();

            // The byte after this block decides whether it is the last; only then is padding
            // removed, e.g. last byte 3 leaves bufLen 5.
            nextByte = in.read();

            bufPos = 0;
            // the last byte of the final block holds the padding length
            bufLen = (nextByte < 0 ? buffer.length - (buffer[7] & 0xff) :
                    buffer.length);
        }

        return bufLen;
    }
}
