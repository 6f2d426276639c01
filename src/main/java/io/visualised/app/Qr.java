package io.visualised.app;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Turns a string into a QR code matrix, byte mode, versions 1 to 10 */
final class Qr {

	private Qr() { }


	/** For every version from 1 to 10, at medium error correction: the total codewords, the error
	   correcting codewords per block, and then pairs of the block count and the data codewords in
	   each of those blocks */
	private static final int[][] VERSIONS = {
			null,
			{ 26, 10, 1, 16 },
			{ 44, 16, 1, 28 },
			{ 70, 26, 1, 44 },
			{ 100, 18, 2, 32 },
			{ 134, 24, 2, 43 },
			{ 172, 16, 4, 27 },
			{ 196, 18, 4, 31 },
			{ 242, 22, 2, 38, 2, 39 },
			{ 292, 22, 3, 36, 2, 37 },
			{ 346, 26, 4, 43, 1, 44 } };

	/** The rows and columns of the alignment pattern centres, for every version */
	private static final int[][] ALIGN = {
			null, new int[0], { 6, 18 }, { 6, 22 }, { 6, 26 }, { 6, 30 }, { 6, 34 },
			{ 6, 22, 38 }, { 6, 24, 42 }, { 6, 26, 46 }, { 6, 28, 50 } };

	/** The Galois field, doubled, just the once, so it's never needed to mod these in an index */
	private static final int[] EXP = new int[512], LOG = new int[256];
	static {
		// Builds the exp and log tables over the field reduced by 0x11d, generator 2; LOG[0] stays
		// 0 and is never read, because mul returns 0 for a zero factor first.
		for (int i = 1, x = 1; i < 256; i++) {
			EXP[i - 1] = x;
			LOG[x] = i - 1;
			x <<= 1;
			if ((x & 256) != 0) x ^= 0x11d;
		}
		// Doubling the exp table lets mul index LOG[a] + LOG[b], at most 254 + 254 = 508, with no
		// mod 255.
		for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
	}


	/** The BCH code, the code shifted left by width, reduced by the generator */
	private static int bch(int code, int generator, int width) {
		// gb is the bit length of the generator and b the number of shifts left to try; an r
		// shorter than the generator leaves b negative, so r comes back unreduced.
		int r = code << width, gb = 32 - Integer.numberOfLeadingZeros(generator),
				b = 32 - Integer.numberOfLeadingZeros(r) - gb;
		while (b >= 0) {
			// Only clears the top bit at each step, so on return r is shorter than the generator,
			// the remainder of the long division.
			if ((r >> (b + gb - 1) & 1) != 0) r ^= generator << b;
			--b;
		}
		return r;
	}

	/** The capacity in data bytes of the version */
	private static int capacity(int version) {
		int[] d = VERSIONS[version];
		int capacity = 0;
		// Sums blocks times data codewords, for version 9 that is 3 * 36 + 2 * 37 = 182.
		for (int i = 2; i < d.length; i += 2) capacity += d[i] * d[i + 1];
		return capacity;
	}

	/** Turns the data into the codewords in order, the data and error correcting split into the blocks
	   as the version calls for. Only byte mode plus the terminator */
	private static int[] codewords(byte[] data, int version) {
		int[] design = VERSIONS[version];
		int eccLen = design[1], capacity = capacity(version);

		StringBuilder bits = new StringBuilder("0100");
		String n = Integer.toBinaryString(data.length);
		// The count field is 8 bits below version 10 and 16 from there, which is why matrix
		// reserves 2 or 3 bytes of the capacity for the 4 bit mode and the count.
		int bitLen = version < 10 ? 8 : 16;
		for (int i = n.length(); i < bitLen; i++) bits.append('0');
		bits.append(n);
		for (byte b : data) {
			String s = Integer.toBinaryString(b & 255);
			for (int i = s.length(); i < 8; i++) bits.append('0');
			bits.append(s);
		}
		// The terminator is up to four zero bits, cut short when fewer bits are left before the
		// capacity.
		for (int i = Math.min(4, capacity * 8 - bits.length()); i > 0; i--) bits.append('0');
		while (bits.length() % 8 != 0) bits.append('0');
		int[] data8 = new int[capacity], codewords = new int[design[0]];
		for (int i = 0, e = bits.length() / 8; i < e; i++)
			data8[i] = Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
		// The pad bytes alternate, starting with 0xec right after the last data byte.
		for (int i = bits.length() / 8; i < capacity; i++) data8[i] = (i - bits.length() / 8) % 2 == 0 ? 0xec : 0x11;

		ArrayList<int[]> dataBlocks = new ArrayList<>(), eccBlocks = new ArrayList<>();
		int longest = 0;
		// Blocks take their data in table order, the shorter blocks first, so c walks data8 from
		// the front once.
		for (int i = 2, c = 0; i < design.length; i += 2) {
			for (int j = 0; j < design[i]; j++) {
				int[] block = new int[design[i + 1]];
				System.arraycopy(data8, c, block, 0, block.length);
				c += block.length;
				dataBlocks.add(block);
				eccBlocks.add(ecc(block, eccLen));
				longest = Math.max(longest, block.length);
			}
		}

		// Interleaves the first codeword of every block, then the second, and so on, skipping the
		// shorter blocks once they run out; the error correction then follows, interleaved the
		// same way since all its blocks are eccLen long.
		int c = 0;
		for (int i = 0; i < longest; i++)
			for (int[] block : dataBlocks)
				if (i < block.length) codewords[c++] = block[i];
		for (int i = 0; i < eccLen; i++)
			for (int[] block : eccBlocks)
				codewords[c++] = block[i];
		return codewords;
	}

	/** Counts the non overlapping occurrences of needle in haystack */
	private static int count(String haystack, String needle) {
		int count = 0, i = haystack.indexOf(needle);
		while (i >= 0) {
			++count;
			i = haystack.indexOf(needle, i + needle.length());
		}
		return count;
	}

	/** The reed solomon error correcting codewords for the data block */
	private static int[] ecc(int[] data, int n) {
		// The generator is the product of (x - 2^i) for i below n, the coefficients highest degree
		// first.
		int[] generator = { 1 };
		for (int i = 0; i < n; i++) {
			int[] next = new int[generator.length + 1];
			for (int j = 0; j < generator.length; j++) {
				next[j] ^= generator[j];
				next[j + 1] ^= mul(generator[j], EXP[i]);
			}
			generator = next;
		}
		int[] dividend = new int[data.length + n];
		System.arraycopy(data, 0, dividend, 0, data.length);
		// Long division by the generator, whose leading coefficient is 1, so the remainder is left
		// in the last n places; the terms run from the end, as dividend[i] is the factor for all.
		for (int i = 0; i < data.length; i++)
			if (dividend[i] != 0)
				for (int j = generator.length - 1; j >= 0; j--)
					dividend[i + j] ^= mul(generator[j], dividend[i]);
		int[] ecc = new int[n];
		System.arraycopy(dividend, data.length, ecc, 0, n);
		return ecc;
	}

	public static void main(String[] arguments) {
		for (String argument : arguments) {
			boolean[][] code = matrix(argument);
			if (code == null) System.out.println("too long");
			else {
				for (boolean[] row : code) {
					StringBuilder line = new StringBuilder();
					for (boolean dark : row) line.append(dark ? '1' : '0');
					System.out.println(line);
				}
				System.out.println();
			}
		}
	}

	/** The mask, by the book, true where the cell should be flipped */
	private static boolean mask(int which, int y, int x) {
		switch (which) {
			case 0: return (y + x) % 2 == 0;
			case 1: return y % 2 == 0;
			case 2: return x % 3 == 0;
			case 3: return (y + x) % 3 == 0;
			case 4: return (y / 2 + x / 3) % 2 == 0;
			case 5: return (y * x % 2 + y * x % 3) == 0;
			case 6: return (y * x % 2 + y * x % 3) % 2 == 0;
			default: return ((y + x) % 2 + y * x % 3) % 2 == 0;
		}
	}

	/** The matrix, smallest version that fits the string, null for too long to fit */
	public static boolean[][] matrix(String string) {
		byte[] data = string.getBytes(StandardCharsets.UTF_8);
		int version = 0;
		// Takes the first version whose capacity, less the mode and count bytes, holds the data.
		for (int i = 1; i <= 10 && version == 0; i++)
			if (data.length <= capacity(i) - (i < 10 ? 2 : 3)) version = i;
		if (version == 0) return null;

		int size = version * 4 + 17;
		boolean[][] m = new boolean[size][size], locked = new boolean[size][size];
		class put {
			void m(int y, int x, boolean dark) {
				// Cells outside the matrix are ignored, which lets the finder loops draw their
				// separator ring off the edge.
				if (y < 0 || y >= m.length || x < 0 || x >= m.length) return;
				m[y][x] = dark;
				locked[y][x] = true;
			}
		}
		put put = new put();

		/* Finders, at the corners, the outer rings of this region are the separator too */
		int[][] corners = { { 0, 0 }, { 0, size - 7 }, { size - 7, 0 } };
		for (int[] corner : corners)
			for (int y = -1; y < 8; y++)
				for (int x = -1; x < 8; x++)
					put.m(corner[0] + y, corner[1] + x,
							y >= 0 && y <= 6 && x >= 0 && x <= 6
									&& (y == 0 || y == 6 || x == 0 || x == 6 || (y >= 2 && y <= 4 && x >= 2 && x <= 4)));

		/* Any alignment patterns in the interior */
		for (int y : ALIGN[version])
			for (int x : ALIGN[version]) {
				// Skips the alignment centres that fall on a finder, which are already locked.
				if (locked[y][x]) continue;
				for (int dy = -2; dy < 3; dy++)
					for (int dx = -2; dx < 3; dx++)
						put.m(y + dy, x + dx, Math.max(Math.abs(dy), Math.abs(dx)) != 1);
			}

		/* Timing */
		for (int i = 8; i < size - 8; i++) {
			if (!locked[6][i]) put.m(6, i, i % 2 == 0);
			if (!locked[i][6]) put.m(i, 6, i % 2 == 0);
		}
		// The single dark module beside the lower left finder, always dark.
		put.m(size - 8, 8, true);

		/* The format information, reserved for now, written after the mask is chosen, just the places */
		for (int i = 0; i < 9; i++)
			for (int[] place : new int[][] { { 8, i }, { i, 8 }, { 8, size - 1 - i }, { size - 1 - i, 8 } })
				if (i < 8 || place[0] == 8 && place[1] == 8) locked[place[0]][place[1]] = true;

		/* The version information, both copies */
		if (version >= 7) {
			// The 18 bit version code, 6 bits of version and 12 of BCH, laid out in a 6 by 3 block
			// and its transpose.
			int code = version << 12 | bch(version, 7973, 12);
			for (int i = 0; i < 18; i++) {
				boolean dark = (code >> i & 1) != 0;
				int a = i / 3, b = i % 3 + size - 11;
				put.m(a, b, dark);
				put.m(b, a, dark);
			}
		}

		/* The data bits, upward zigzag from the bottom right */
		int[] codewords = codewords(data, version);
		int total = codewords.length * 8, bit = 0;
		ArrayList<int[]> order = new ArrayList<>();
		// Walks column pairs right to left, flipping direction each pair; column 6 is the timing
		// line, so the pair from there moves one left.
		for (int x = size - 1, up = 1; x > 0; x -= 2, up ^= 1) {
			if (x == 6) --x;
			for (int n = 0; n < size; n++) {
				int y = up != 0 ? size - 1 - n : n;
				for (int sx = x; sx >= x - 1; sx--)
					if (!locked[y][sx]) {
						// Cells past the end of the codewords stay light as remainder bits.
						m[y][sx] = bit < total && (codewords[bit / 8] >> (7 - bit % 8) & 1) != 0;
						++bit;
						order.add(new int[] { y, sx });
					}
			}
		}

		/* Whichever of the masks scores lowest */
		boolean[][] best = null;
		int lowest = 0;
		for (int which = 0; which < 8; which++) {
			boolean[][] n = new boolean[size][];
			for (int y = 0; y < size; y++) n[y] = m[y].clone();
			// Only the data cells collected in order are masked, never the function patterns.
			for (int[] place : order) if (mask(which, place[0], place[1])) n[place[0]][place[1]] ^= true;

			/* The format information, with the mask described on it */
			int code = which << 10 | bch(which, 1335, 10);
			// The format code is XORed with this fixed pattern before it is placed.
			code ^= 0b101010000010010;
			for (int i = 0; i < 15; i++) {
				boolean dark = (code >> (14 - i) & 1) != 0;
				// The first copy runs around the top left finder, skipping the timing cell at
				// column and row 6; the second is split between the bottom left and the top right.
				if (i < 6) n[8][i] = dark;
				else if (i == 6) n[8][7] = dark;
				else if (i == 7) n[8][8] = dark;
				else if (i == 8) n[7][8] = dark;
				else n[14 - i][8] = dark;
				if (i < 7) n[size - 1 - i][8] = dark;
				else n[8][size - 15 + i] = dark;
			}
			n[size - 8][8] = true;

			int p = penalty(n);
			// Strict less than keeps the lowest numbered mask on a tie.
			if (best == null || p < lowest) {
				best = n;
				lowest = p;
			}
		}
		return best;
	}

	/** Galois field multiplication */
	private static int mul(int a, int b) { return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]]; }

	/** The penalty score of the masked matrix, lower being better */
	private static int penalty(boolean[][] matrix) {
		int size = matrix.length, penalty = 0;
		for (int dir = 0; dir < 2; dir++)
			for (int axis = 0; axis < size; axis++) {
				StringBuilder line = new StringBuilder();
				Boolean last = null;
				int run = 0;
				for (int i = 0; i < size; i++) {
					boolean cell = dir == 0 ? matrix[axis][i] : matrix[i][axis];
					line.append(cell ? '1' : '0');
					if (last != null && cell == last) ++run;
					else {
						// A run of five scores 3, each cell more adds 1.
						if (run >= 5) penalty += run - 2;
						last = cell;
						run = 1;
					}
				}
				if (run >= 5) penalty += run - 2;
				String text = line.toString();
				// Finder like patterns, the 1:1:3:1:1 with four light cells on either side, cost
				// 40 each.
				penalty += 40 * (count(text, "10111010000") + count(text, "00001011101"));
			}
		int dark = 0;
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				if (matrix[y][x]) ++dark;
				if (y < size - 1 && x < size - 1
						&& matrix[y][x] == matrix[y][x + 1]
						&& matrix[y][x] == matrix[y + 1][x]
						&& matrix[y][x] == matrix[y + 1][x + 1])
					penalty += 3;
			}
		// Ten points for every full 5 percent the dark share is off 50, for instance 58 percent
		// gives 8 / 5 * 10 = 10.
		penalty += Math.abs(dark * 100 / (size * size) - 50) / 5 * 10;
		return penalty;
	}
}
