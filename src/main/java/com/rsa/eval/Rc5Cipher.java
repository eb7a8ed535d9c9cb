package com.rsa.eval;

/**
 *  Implementation of the RC5 block algorithm in CBC mode
 *  with a 32-bit word size and 12 rounds.
 */
final class Rc5Cipher {

    /**
     * Two words per round plus one starting pair: (12 + 1) * 2 = 26 entries.
     */
    private int[] keyTable;

    // P and Q are the magic constants
    private static final int magicP = 0xb7e15163;
    private static final int magicQ = 0x9e3779b9;

    static private final int rounds = 12;
    private final static int blockSize = 8;

    private byte ivBuffer[];

    private byte chainA[];

    /* 'curChain' and 'nextChain' just point to one of chainA[] or
     * chainB[].  */
    private byte curChain[];
    private byte nextChain[];

    /* Flag controls whether the current chain is A[] or B[] during
     * CBC decryption.  */
    private boolean useChainA = true;

    private int ivLength;

    /**
     * These are instance fields, so one Rc5Cipher must not run blocks on two threads at once.
     */
    private int regA, regB;
    private byte chainB[];

    Rc5Cipher() {
        keyTable = new int[(rounds + 1) << 1];
    }

    void init(byte iv[],
             int ivOffset,
             int  ivLen) throws Exception {

        // After one init, a later IV must have the same length until reset() sets ivLength back to
        // 0.
        if ((ivLength != 0) && (ivLen != ivLength)) {
            throw new Exception();
        }

        // Makes the first decrypted block XOR with the IV, not a stale chain.
        useChainA = true;

        // The IV is copied, so later changes to the caller's array do not alter the chain. chainB
        // starts zero-filled.
        byte ivData[] = new byte[ivLen];
        byte frontChain[] = new byte[ivLen];
        byte backChain[] = new byte[ivLen];

        for (int i = 0; i < ivLen; i++) {
            ivData[i] = frontChain[i] = iv[ivOffset++];
        }

        ivBuffer = ivData;
        chainA = frontChain;
        chainB = backChain;
        ivLength = ivLen;
    }

    /**
     * @return iv of byte array or null if the cipher has not been
     * initialised.
     */
    byte [] getIvBuffer() {
        // ivLength is 0 both before init and after reset().
        if (ivLength == 0) {
            return null;
        }
        byte iv [] = new byte [ivLength];
        System.arraycopy(ivBuffer, 0, iv, 0, ivLength);
        return iv;
    }


    void setDecryptKey(byte key[],
                       int keyOffset,
                       int keyLen)
    {
        expandKey(key, keyOffset, keyLen);
    }

    int cbcEncryptBlock(byte in[],
                        int inOffset,
                        byte out[],
                        int outOffset)
    {
        // rc5EncryptBlock always reads 8 bytes of chainA, so ivLength below 8 throws there.
        for (int i = 0; i < ivLength; i++) {
            chainA[i] ^= in[i + inOffset];
        }
        int used = rc5EncryptBlock(chainA, 0, out, outOffset);

        for (int i = 0; i < ivLength; i++) {
            // The ciphertext just written becomes the feedback for the next block.
            chainA[i] = out[i + outOffset];
        }

        return used;
    }

    void setEncryptKey(byte key[],
                       int keyOffset,
                       int keyLen)
    {
        expandKey(key, keyOffset, keyLen);
    }

    int cbcDecryptBlock(byte in[],
                        int inOffset,
                        byte out[],
                        int outOffset)
    {
        /* Make one of the chains (A or B) the previous feedback -
         * 'nextChain'.  The other one, 'curChain', receives the
         * current input block.  */
        if (useChainA) {
            curChain = chainB;
            nextChain = chainA;
        } else {
            curChain = chainA;
            nextChain = chainB;
        }

        /* Flip buffers.  */
        useChainA = !useChainA;

        /* Keep the input block as feedback for the next call.  */
        for (int i = 0; i < ivLength; i++) {
            // The ciphertext is saved before decrypting, because out may be the same array as in
            // and would overwrite it.
            curChain[i] = in[i + inOffset];
        }

        /* Decrypt the block - but don't do other chain yet.  */
        int used = rc5DecryptBlock(in, inOffset, out, outOffset);

        /* XOR the previous feedback into the output.  */
        for (int i = 0; i < ivLength; i++) {
            out[i + outOffset] ^= nextChain[i];
        }

        return used;
    }

    /**
     *
     * Expand User Key
     * This is very similar to the reference implementation
     * and sets up the expanded key S
     *
     * @param rawKey user key
     * @param rawKeyOffset rawKey offset
     * @param rawKeyLen user key length (bytes)
     */
    private void expandKey(byte[] rawKey,
                           int rawKeyOffset,
                           int rawKeyLen) {

        // A zero-length key still gets one word, so L[j] below stays in range. Example: a 5-byte
        // key gives c = 2.
        int c = (rawKeyLen == 0) ? 1 : (rawKeyLen + 3) / 4;
        int L[] = new int[c];

        int i = 0;
        while (rawKeyLen >= 4) {
            // Bytes are packed little-endian, so bytes 0..3 become L[0] with byte 0 lowest.
            L[i] += (rawKey[rawKeyOffset++] & 0xff);
            L[i] += (rawKey[rawKeyOffset++] & 0xff) << 8;
            L[i] += (rawKey[rawKeyOffset++] & 0xff) << 16;
            L[i] += (rawKey[rawKeyOffset++] & 0xff) << 24;
            rawKeyLen -= 4;
            i++;
        }

        int j = 0;
        while (rawKeyLen > 0) {
            // The leftover bytes fill the last word from its low end. For a 5-byte key, byte 4
            // lands in bits 0..7 of L[1].
            L[i] += (rawKey[rawKeyOffset++] & 0xff) << j;
            rawKeyLen -= 1;
            j += 8;
        }

        /* Array size was already determined above.  */
        keyTable[0] = magicP;
        for (int idx = 1; idx < keyTable.length; idx++) {
            // Sums wrap at 32 bits, so keyTable[1] is magicP + magicQ mod 2^32.
            keyTable[idx] = keyTable[idx - 1] + magicQ;
        }

        /* Mix secret key L into S.  */
        i = j = 0;
        int A = 0;
        int B = 0;
        // 3 * max(c, 26) mixing steps. A 16-byte key gives c = 4 and m = 78.
        int m = (c > keyTable.length) ?
            (3 * c) : (3 * keyTable.length);

        for (; m > 0; m--) {
            /* 32 = wordsize. */
            int sum = A + B + keyTable[i];
            A = keyTable[i] = ((sum << 3) | (sum >>> (32 - 3)));
            int shift = A + B;
            sum = L[j] + (shift);
            // Java uses only the low 5 bits of a shift count, so a count of 0 makes both halves
            // equal sum and the OR still yields sum.
            B = L[j] = ((sum << (shift & 0x1f)) |
                        (sum >>> (32 - (shift & 0x1f))));
            i = (i + 1) >= keyTable.length ? 0 : i + 1;
            j = (j + 1) >= c ? 0 : j + 1;
        }
    }

    /* RC5 block encryption of one 8-byte block from the input
     * buffer into the output buffer using the expanded key table.
     */
    private int rc5EncryptBlock(byte in[],
                               int inOffset,
                               byte out[],
                               int outOffset) {

        // Same little-endian order as the key, with the first four bytes forming regA.
        regA = (in[inOffset] & 0xff);
        inOffset++;
        regA += (((in[inOffset] & 0xff) << 8));
        inOffset++;
        regA += (((in[inOffset] & 0xff) << 16));
        inOffset++;
        regA += (((in[inOffset] & 0xff) << 24));
        inOffset++;
        regB = (in[inOffset] & 0xff);
        inOffset++;
        regB += (((in[inOffset] & 0xff) << 8));
        inOffset++;
        regB += (((in[inOffset] & 0xff) << 16));
        inOffset++;
        regB += (((in[inOffset] & 0xff) << 24));

        regA += keyTable[0];
        regB += keyTable[1];
        for (int i = 2; i < keyTable.length; i+=2) {
            regA ^= regB;
            regA = ((regA << (regB & 0x1f) |
                     (regA >>> (32 - (regB & 0x1f)))));
            regA += keyTable[i];
            regB ^= regA;
            regB = ((regB << (regA & 0x1f)) |
                    (regB >>> (32 - (regA & 0x1f))));
            regB += keyTable[i + 1];
        }

        out[outOffset] = (byte)(regA & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regA >>> 8) & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regA >>> 16) & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regA >>> 24) & 0xff);
        outOffset++;
        out[outOffset] = (byte)(regB & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regB >>> 8) & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regB >>> 16) & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regB >>> 24) & 0xff);

        return blockSize;
    }

    /**
     * RC5 block decryption of one 8-byte block.
     */
    private int rc5DecryptBlock(byte in[],
                               int inOffset,
                               byte out[],
                               int outOffset) {

        regA = (in[inOffset] & 0xff);
        inOffset++;
        regA += (((in[inOffset] & 0xff) << 8));
        inOffset++;
        regA += (((in[inOffset] & 0xff) << 16));
        inOffset++;
        regA += (((in[inOffset] & 0xff) << 24));
        inOffset++;
        regB = (in[inOffset] & 0xff);
        inOffset++;
        regB += (((in[inOffset] & 0xff) << 8));
        inOffset++;
        regB += (((in[inOffset] & 0xff) << 16));
        inOffset++;
        regB += (((in[inOffset] & 0xff) << 24));

        // Undoes the rounds in reverse order and stops at i = 3. The starting pair, entries 0 and
        // 1, is removed after the loop.
        for (int i = (keyTable.length - 1); i > 2; i -= 2) {
            regB -= keyTable[i];
            regB = (regB >>> (regA & 0x1f) |
                    regB << (32 - (regA & 0x1f)));
            regB ^= regA;
            regA -= keyTable[i - 1];
            regA = (regA >>> (regB & 0x1f) |
                    regA << (32 - (regB & 0x1f)));
            regA ^= regB;
        }

        regB -= keyTable[1];
        regA -= keyTable[0];

        out[outOffset] = (byte)(regA & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regA >>> 8) & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regA >>> 16) & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regA >>> 24) & 0xff);
        outOffset++;
        out[outOffset] = (byte)(regB & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regB >>> 8) & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regB >>> 16) & 0xff);
        outOffset++;
        out[outOffset] = (byte)((regB >>> 24) & 0xff);

        return blockSize;
    }

    /**
     * keyTable and the chain arrays keep their contents. Only the IV length check and the chain
     * toggle are cleared.
     */
    void reset() {
        regA = 0;
        regB = 0;
        ivLength = 0;
        useChainA = true;
    }
}
