package slide.carFrenzy;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Writes an animated GIF89a: start, then addFrame for each frame (each with the delay set before
 * it), then finish. Every frame gets its own palette of at most 256 colours, found by median cut
 * when the frame has more, and LZW-compressed pixels. The logical screen takes the first frame's
 * size.
 */
public class AnimatedGifEncoder {
	private static final int MAX_CODES = 4096;

	private OutputStream m_out;
	private boolean m_started = false;
	/**
	 * -1 writes no loop block (play once); 0 loops for ever.
	 */
	private int m_repeat = -1;
	/**
	 * Frame delay in hundredths of a second.
	 */
	private int m_delay = 0;

	// LZW bit output
	private int m_bits, m_bitCount;
	private byte[] m_block = new byte[255];
	private int m_blockSize;

	public void start(OutputStream outA) throws IOException {
		m_out = outA;
		writeString("GIF89a");
	}

	public void setRepeat(int repeatA) {
		m_repeat = repeatA;
	}

	public void setDelay(int millisecondsA) {
		m_delay = Math.round(millisecondsA / 10f);
	}

	public void addFrame(Bitmap bitmapA) throws IOException {
		int width = bitmapA.getWidth(), height = bitmapA.getHeight();
		int[] pixels = new int[width * height];
		bitmapA.getPixels(pixels, 0, width, 0, 0, width, height);

		if (!m_started) {
			// logical screen descriptor with no global colour table
			writeShort(width);
			writeShort(height);
			m_out.write(0);
			m_out.write(0);
			m_out.write(0);
			if (m_repeat >= 0) {
				m_out.write(0x21);
				m_out.write(0xFF);
				m_out.write(11);
				writeString("NETSCAPE2.0");
				m_out.write(3);
				m_out.write(1);
				writeShort(m_repeat);
				m_out.write(0);
			}
			m_started = true;
		}

		int[] palette = new int[256];
		byte[] indices = quantize(pixels, palette);

		// graphic control extension: no disposal, no transparency, the delay
		m_out.write(0x21);
		m_out.write(0xF9);
		m_out.write(4);
		m_out.write(0x04);
		writeShort(m_delay);
		m_out.write(0);
		m_out.write(0);

		// image descriptor with a 256-entry local colour table
		m_out.write(0x2C);
		writeShort(0);
		writeShort(0);
		writeShort(width);
		writeShort(height);
		m_out.write(0x80 | 7);
		for (int color : palette) {
			m_out.write((color >> 16) & 0xFF);
			m_out.write((color >> 8) & 0xFF);
			m_out.write(color & 0xFF);
		}

		writeLzw(indices);
	}

	public void finish() throws IOException {
		m_out.write(0x3B);
		m_out.flush();
	}

	/**
	 * Fills the palette and returns each pixel's index in it. Up to 256 colours keep their exact
	 * values; more are split by median cut into 256 boxes, each pixel taking its box's mean colour.
	 */
	private static byte[] quantize(int[] pixelsA, int[] paletteA) {
		HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int pixel : pixelsA) {
			Integer rgb = pixel & 0xFFFFFF;
			Integer count = counts.get(rgb);
			counts.put(rgb, count == null ? 1 : count + 1);
		}
		int[] colors = new int[counts.size()];
		int n = 0;
		for (Integer rgb : counts.keySet()) colors[n++] = rgb;

		// boxes are ranges [start, end) of colors, with their widest channel's range and shift
		ArrayList<int[]> boxes = new ArrayList<int[]>();
		boxes.add(makeBox(colors, 0, colors.length));
		while (boxes.size() < 256) {
			int best = -1;
			for (int b = 0; b < boxes.size(); b++) {
				if (boxes.get(b)[2] > 0 && (best == -1 || boxes.get(b)[2] > boxes.get(best)[2])) best = b;
			}
			if (best == -1) break; // every box holds one colour

			int[] box = boxes.get(best);
			final int shift = box[3];
			Integer[] part = new Integer[box[1] - box[0]];
			for (int i = 0; i < part.length; i++) part[i] = colors[box[0] + i];
			Arrays.sort(part, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return ((a >> shift) & 0xFF) - ((b >> shift) & 0xFF);
				}
			});
			long total = 0;
			for (Integer c : part) total += counts.get(c);
			// split where half the box's pixels lie on each side, leaving both halves non-empty
			int split = 0;
			long seen = 0;
			while (split < part.length - 1 && (seen += counts.get(part[split])) * 2 < total) split++;
			split = Math.max(1, Math.min(split + 1, part.length - 1));
			for (int i = 0; i < part.length; i++) colors[box[0] + i] = part[i];
			boxes.set(best, makeBox(colors, box[0], box[0] + split));
			boxes.add(makeBox(colors, box[0] + split, box[1]));
		}

		HashMap<Integer, Integer> indexOf = new HashMap<Integer, Integer>();
		for (int b = 0; b < boxes.size(); b++) {
			int[] box = boxes.get(b);
			long r = 0, g = 0, bl = 0, total = 0;
			for (int i = box[0]; i < box[1]; i++) {
				long count = counts.get(colors[i]);
				r += ((colors[i] >> 16) & 0xFF) * count;
				g += ((colors[i] >> 8) & 0xFF) * count;
				bl += (colors[i] & 0xFF) * count;
				total += count;
				indexOf.put(colors[i], b);
			}
			if (total > 0) paletteA[b] = (int) ((r / total) << 16 | (g / total) << 8 | (bl / total));
		}

		byte[] indices = new byte[pixelsA.length];
		for (int i = 0; i < pixelsA.length; i++) indices[i] = (byte) (int) indexOf.get(pixelsA[i] & 0xFFFFFF);
		return indices;
	}

	private static int[] makeBox(int[] colorsA, int startA, int endA) {
		int[] box = { startA, endA, 0, 0 };
		for (int shift = 0; shift <= 16; shift += 8) {
			int min = 255, max = 0;
			for (int i = startA; i < endA; i++) {
				int c = (colorsA[i] >> shift) & 0xFF;
				min = Math.min(min, c);
				max = Math.max(max, c);
			}
			if (max - min > box[2]) {
				box[2] = max - min;
				box[3] = shift;
			}
		}
		return box;
	}

	/**
	 * LZW-compresses 8-bit indices into data sub-blocks, starting with a clear code and starting
	 * over with another one whenever the 4096-code table is full.
	 */
	private void writeLzw(byte[] indicesA) throws IOException {
		final int minCodeSize = 8, clear = 1 << minCodeSize, end = clear + 1;
		m_out.write(minCodeSize);
		m_bits = 0;
		m_bitCount = 0;
		m_blockSize = 0;

		HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
		int codeSize = minCodeSize + 1, next = clear + 2;
		writeCode(clear, codeSize);
		int prefix = indicesA.length > 0 ? indicesA[0] & 0xFF : 0;
		for (int i = 1; i < indicesA.length; i++) {
			int pixel = indicesA[i] & 0xFF;
			Integer code = table.get((prefix << 8) | pixel);
			if (code != null) {
				prefix = code;
				continue;
			}
			writeCode(prefix, codeSize);
			// the decoder's table runs one code behind this one, so the width grows once the
			// code just written would not leave room for the next entry
			if (next >= (1 << codeSize) && codeSize < 12) codeSize++;
			if (next < MAX_CODES) {
				table.put((prefix << 8) | pixel, next++);
			} else {
				writeCode(clear, codeSize);
				table.clear();
				codeSize = minCodeSize + 1;
				next = clear + 2;
			}
			prefix = pixel;
		}
		writeCode(prefix, codeSize);
		if (next >= (1 << codeSize) && codeSize < 12) codeSize++;
		writeCode(end, codeSize);

		if (m_bitCount > 0) writeDataByte(m_bits & 0xFF);
		if (m_blockSize > 0) flushBlock();
		m_out.write(0); // block terminator
	}

	private void writeCode(int codeA, int codeSizeA) throws IOException {
		m_bits |= codeA << m_bitCount;
		m_bitCount += codeSizeA;
		while (m_bitCount >= 8) {
			writeDataByte(m_bits & 0xFF);
			m_bits >>>= 8;
			m_bitCount -= 8;
		}
	}

	private void writeDataByte(int byteA) throws IOException {
		m_block[m_blockSize++] = (byte) byteA;
		if (m_blockSize == 255) flushBlock();
	}

	private void flushBlock() throws IOException {
		m_out.write(m_blockSize);
		m_out.write(m_block, 0, m_blockSize);
		m_blockSize = 0;
	}

	private void writeShort(int valueA) throws IOException {
		m_out.write(valueA & 0xFF);
		m_out.write((valueA >> 8) & 0xFF);
	}

	private void writeString(String textA) throws IOException {
		for (int i = 0; i < textA.length(); i++) m_out.write(textA.charAt(i));
	}
}
