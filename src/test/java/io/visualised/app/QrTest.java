/*
 * Checks Qr's output by copying each boolean matrix into a zxing BitMatrix and decoding it. One
 * test encodes texts of growing length, each starting with é, and expects versions 1 to 10 in
 * turn, each with a side of 4·version+17, to decode back to the same text; a 214-character text
 * must give null. The other captures what Qr.main prints for a url and a 300-character text,
 * expecting a 25-row grid of 0s and 1s that decodes to the url, then a blank line, then "too
 * long".
 */
package io.visualised.app;

import static org.junit.Assert.*;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Decoder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

// Job 14, and the codes read back by zxing, one block or several, versions 1 to 10.
public class QrTest {
    /**
     * The input holds code[y][x] as row then column, while BitMatrix.set takes x first; the matrix
     * is square, so one length bounds both loops.
     */
    private static String read(boolean[][] code) throws Exception {
        BitMatrix bits = new BitMatrix(code.length);
        for (int y = 0; y < code.length; y++)
            for (int x = 0; x < code.length; x++)
                if (code[y][x])
                    bits.set(x, y);
        return new Decoder().decode(bits).getText();
    }

    @Test public void everyVersionReadsBack() throws Exception {
        int[] lengths = {10, 20, 40, 60, 80, 100, 120, 150, 170, 200};
        for (int version = 1; version <= 10; version++) {
            // The text has lengths[version-1]−1 characters, for example 9 for version 1 and 199
            // for version 10.
            String text = "é" + "x".repeat(lengths[version - 1] - 2);
            boolean[][] code = Qr.matrix(text);
            // For example, version 3 must give a side of 29.
            assertEquals(version * 4 + 17, code.length);
            assertEquals(text, read(code));
        }
        assertNull(Qr.matrix("x".repeat(214)));
    }

    @Test public void command() throws Exception {
        PrintStream was = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Qr.main(new String[] {"https://example.org/", "x".repeat(300)});
        }
        finally {
            System.setOut(was);
        }
        String[] lines = printed.toString("UTF-8").split("\n");
        boolean[][] rows = new boolean[25][25];
        for (int y = 0; y < 25; y++) {
            assertTrue(lines[y].matches("[01]{25}"));
            for (int x = 0; x < 25; x++)
                rows[y][x] = lines[y].charAt(x) == '1';
        }
        assertEquals("https://example.org/", read(rows));
        assertEquals("", lines[25]);
        assertEquals("too long", lines[26]);
    }
}
