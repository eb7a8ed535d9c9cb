/*
 * Hashes text and hides or recovers fixed text with an RC5 engine in CBC mode. encodeInput and
 * packAndDigest both end in digestBytes, which drives a HashState through reset, update, finish
 * and clear. decodeKeyString rebuilds the label and default-text strings from the sealed arrays
 * through rc5Encrypt under the shared HashState.key, and tryDecrypt runs rc5Decrypt under that
 * same key. The static debug flag, set by setDebug, gates every console trace.
 */
package com.rsa.eval;

final class CipherHelper {
    /**
     * When true, each traced digest also decodes two labels through decodeKeyString and prints
     * them with byte dumps.
     */
    private static boolean debug = false;

    private static final byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * decodeKeyString turns each sealed array into 16 bytes and deciphers them; A and B serve as
     * debug labels, C and D are joined into the default text.
     */
    private static final long[] sealedKeyA = { Long.parseLong("722463184"), Long.parseLong("2128147408"), Long.parseLong("3831261200"), Long.parseLong("4088299568") };

    private static final long[] sealedKeyB = { Long.parseLong("1197569166"), Long.parseLong("4057977616"), Long.parseLong("3983644705"), Long.parseLong("4034889590") };

    private static final long[] sealedKeyC = { Long.parseLong("836630390"), Long.parseLong("1872218559"), Long.parseLong("2563990237"), Long.parseLong("4164058064") };

    private static final long[] sealedKeyD = { Long.parseLong("525135498"), Long.parseLong("198283450"), Long.parseLong("2733794476"), Long.parseLong("2550617692") };

    static void setDebug(boolean debugFlag) {
        debug = debugFlag;
    }

    static byte[] encodeInput(String input) throws Exception {
        byte[] data;
        if (input == null) {
            data = defaultBytes();
        } else {
            // getBytes uses the platform default charset, so one string can give different digests
            // on differently configured hosts.
            data = input.getBytes();
            data = traceProcess(data);
        }
        return data;
    }

    private static byte[] defaultBytes() throws Exception {
        return traceProcess(buildDefaultText());
    }

    private static byte[] traceProcess(byte[] input) throws Exception {
        byte[] result = digestBytes(input);
        if (debug) {
            System.out.print(" Found " + result.length + decodeKeyString(sealedKeyB));
            for (int i = 0; i < result.length; i++) {
                System.out.print(ByteUtils.byteToPaddedString(result[i], 3) + " ");
            }
            System.out.println();
        }
        return result;
    }

    /**
     * Reads only columns 0 to 3 of rows 0 to 2, so rows needs at least three rows of four chars;
     * anything beyond is ignored.
     */
    static byte[] packAndDigest(char[][] rows) throws Exception {
        byte[] raw = new byte[12];
        int idx = 0;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                // The cast keeps only the low 8 bits of each char: 'A' (65) stays 65, while a char
                // above 255 loses its high byte.
                raw[idx++] = (byte) rows[r][c];
            }
        }
        return digestBytes(raw);
    }

    static byte[] digestBytes(byte[] input) throws Exception {
        HashState hasher = new HashState();
        byte[] digest = null;
        try {
            if (debug) {
                System.out.print(decodeKeyString(sealedKeyA));
                for (int i = 0; i < input.length; i++) {
                    System.out.print(ByteUtils.byteToPaddedString(input[i], 3) + ":");
                }
                System.out.println();
            }
            hasher.reset();
            hasher.update(input, 0, input.length);
            digest = hasher.finish();
            hasher.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The trace is printed here and the exception still reaches the caller.
            throw ex;
        }
        return digest;
    }

    /**
     * Returns null instead of throwing when deciphering fails, for example when data holds fewer
     * than 16 bytes; rc5Decrypt still prints the stack trace first.
     */
    static byte[] tryDecrypt(byte[] data) {
        byte[] result = null;
        try {
            result = rc5Decrypt(data, HashState.key);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Needs exactly four values, else it throws; ByteUtils turns each value into four chars and
     * each char into one byte, giving 16 bytes in order.
     */
    static String decodeKeyString(long[] sealedKey) throws Exception {
        String result = null;

        if (sealedKey.length == 4) {
            byte[] raw = new byte[16];
            char[] temp = ByteUtils.longToChars(sealedKey[0]);
            raw[0] = ByteUtils.charToByte(temp[0]);
            raw[1] = ByteUtils.charToByte(temp[1]);
            raw[2] = ByteUtils.charToByte(temp[2]);
            raw[3] = ByteUtils.charToByte(temp[3]);
            temp = ByteUtils.longToChars(sealedKey[1]);
            raw[4] = ByteUtils.charToByte(temp[0]);
            raw[5] = ByteUtils.charToByte(temp[1]);
            raw[6] = ByteUtils.charToByte(temp[2]);
            raw[7] = ByteUtils.charToByte(temp[3]);
            temp = ByteUtils.longToChars(sealedKey[2]);
            raw[8] = ByteUtils.charToByte(temp[0]);
            raw[9] = ByteUtils.charToByte(temp[1]);
            raw[10] = ByteUtils.charToByte(temp[2]);
            raw[11] = ByteUtils.charToByte(temp[3]);
            temp = ByteUtils.longToChars(sealedKey[3]);
            raw[12] = ByteUtils.charToByte(temp[0]);
            raw[13] = ByteUtils.charToByte(temp[1]);
            raw[14] = ByteUtils.charToByte(temp[2]);
            raw[15] = ByteUtils.charToByte(temp[3]);

            // The result depends on the current value of the shared HashState.key, the same key
            // tryDecrypt uses.
            byte[] plain = rc5Encrypt(raw, HashState.key);
            String candidate = new String(plain);
            for (int i = 0; i < candidate.length(); i++) {
                // A char above 240 counts as a failed decode and is raised, not returned.
                if (candidate.charAt(i) > 240) {
                    throw new Exception();
                }
            }
            result = candidate;
        } else {
            throw new Exception();
        }

        return result;
    }

    /**
     * Runs the engine's cbcDecryptBlock path, while rc5Decrypt runs cbcEncryptBlock; both start
     * the chain from iv, so with the same key each undoes the other.
     */
    static byte[] rc5Encrypt(byte[] input, byte[] key) throws Exception {
        Rc5Cipher engine = new Rc5Cipher();
        byte[] result;
        byte[] out = new byte[input.length];

        try {
            engine.init(iv, 0, iv.length);
            engine.setEncryptKey(key, 0, key.length);
            // Each call handles one 8-byte block and returns 8, so the second call starts at
            // offset 8; only the first 16 bytes are processed and copied out.
            int written = engine.cbcDecryptBlock(input, 0, out, 0);
            written += engine.cbcDecryptBlock(input, written, out, written);
            engine.reset();
            result = new byte[written];
            System.arraycopy(out, 0, result, 0, written);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        return result;
    }

    static byte[] rc5Decrypt(byte[] input, byte[] key) throws Exception {
        byte[] out = new byte[input.length];
        Rc5Cipher engine = new Rc5Cipher();
        byte[] result;

        try {
            engine.init(iv, 0, iv.length);
            engine.setDecryptKey(key, 0, key.length);
            int written = engine.cbcEncryptBlock(input, 0, out, 0);
            written += engine.cbcEncryptBlock(input, written, out, written);
            engine.reset();
            result = new byte[written];
            System.arraycopy(out, 0, result, 0, written);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        return result;
    }

    /**
     * Each decoded part loses its trailing spaces before the two are joined with no separator.
     */
    static byte[] buildDefaultText() throws Exception {
        String partA = ByteUtils.trimTrailingSpaces(decodeKeyString(sealedKeyC));
        String partB = ByteUtils.trimTrailingSpaces(decodeKeyString(sealedKeyD));
        return (partA + partB).getBytes();
    }
}
