package slide.carFrenzy;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a GIF (87a or 89a) into whole frames at the logical screen size, each composed over the
 * frames before it as the disposal methods say. A damaged or truncated file ends the reading
 * without an exception; the frames read completely until then are kept.
 */
public class GifDecoder {
	private static final int MAX_CODES = 4096;

	private InputStream m_in;
	private int m_width, m_height;
	private int[] m_globalColorTable;
	/**
	 * The NETSCAPE2.0 loop count (0 loops for ever); a GIF without that block plays once.
	 */
	private int m_loopCount = 1;
	private ArrayList<int[]> m_frames = new ArrayList<int[]>();
	private ArrayList<Integer> m_delays = new ArrayList<Integer>();

	// graphic control of the next image
	private int m_delay, m_disposal, m_transparentIndex;
	private boolean m_hasTransparency;

	// composing
	private int[] m_canvas, m_canvasBeforeLast;
	private int m_lastDisposal, m_lastX, m_lastY, m_lastW, m_lastH;

	public void read(InputStream inA) {
		m_in = new BufferedInputStream(inA);
		try {
			String header = "";
			for (int i = 0; i < 6; i++) header += (char) readByte();
			if (!header.equals("GIF87a") && !header.equals("GIF89a")) return;

			m_width = readShort();
			m_height = readShort();
			int packed = readByte();
			readByte(); // background colour index: disposed areas turn transparent
			readByte(); // pixel aspect ratio
			if ((packed & 0x80) != 0) m_globalColorTable = readColorTable(2 << (packed & 7));
			m_canvas = new int[m_width * m_height];

			while (true) {
				int block = readByte();
				if (block == 0x2C) readImage();
				else if (block == 0x21) readExtension();
				else break; // 0x3B trailer, or a damaged file
			}
		} catch (IOException e) {
			// truncated: keep what was read
		} catch (RuntimeException e) {
			// damaged: keep what was read
		}
	}

	public int getFrameCount() {
		return m_frames.size();
	}

	public int getLoopCount() {
		return m_loopCount;
	}

	/**
	 * The whole composed frame i at the logical screen size.
	 */
	public Bitmap getFrame(int iA) {
		return Bitmap.createBitmap(m_frames.get(iA), m_width, m_height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * How long frame i shows, in milliseconds.
	 */
	public int getDelay(int iA) {
		return m_delays.get(iA);
	}

	private void readExtension() throws IOException {
		int label = readByte();
		if (label == 0xF9) {
			// graphic control extension: it applies to the next image only
			readByte(); // block size, 4
			int packed = readByte();
			m_disposal = (packed >> 2) & 7;
			m_hasTransparency = (packed & 1) != 0;
			m_delay = readShort() * 10;
			m_transparentIndex = readByte();
			skipSubBlocks();
		} else if (label == 0xFF) {
			byte[] id = readSubBlock();
			if (new String(id, "ISO-8859-1").equals("NETSCAPE2.0")) {
				byte[] data;
				while ((data = readSubBlock()).length > 0) {
					if (data.length >= 3 && data[0] == 1) m_loopCount = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
				}
			} else {
				skipSubBlocks();
			}
		} else {
			skipSubBlocks();
		}
	}

	private void readImage() throws IOException {
		int x = readShort(), y = readShort(), w = readShort(), h = readShort();
		int packed = readByte();
		boolean interlaced = (packed & 0x40) != 0;
		int[] colorTable = ((packed & 0x80) != 0) ? readColorTable(2 << (packed & 7)) : m_globalColorTable;
		if (colorTable == null) colorTable = new int[256]; // no table at all: the image stays clear

		byte[] indices = decodeImageData(w * h);

		// undo the last frame as its disposal method asks
		if (m_lastDisposal == 2) fillRect(m_canvas, m_lastX, m_lastY, m_lastW, m_lastH, 0);
		else if (m_lastDisposal == 3 && m_canvasBeforeLast != null) m_canvas = m_canvasBeforeLast;
		m_canvasBeforeLast = (m_disposal == 3) ? m_canvas.clone() : null;

		// interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from
		// 2, every 2nd from 1
		int[] rows = new int[h];
		int[][] passes = interlaced ? new int[][] { { 0, 8 }, { 4, 8 }, { 2, 4 }, { 1, 2 } } : new int[][] { { 0, 1 } };
		int rowNo = 0;
		for (int[] pass : passes)
			for (int row = pass[0]; row < h; row += pass[1]) rows[rowNo++] = row;

		for (int i = 0; i < h; i++) {
			int screenY = y + rows[i];
			if (screenY >= m_height) continue;
			for (int j = 0; j < w; j++) {
				int screenX = x + j;
				if (screenX >= m_width) break;
				int index = indices[i * w + j] & 0xFF;
				if (m_hasTransparency && index == m_transparentIndex) continue;
				m_canvas[screenY * m_width + screenX] = (index < colorTable.length) ? colorTable[index] : 0xFF000000;
			}
		}

		m_frames.add(m_canvas.clone());
		m_delays.add(m_delay);

		m_lastDisposal = m_disposal;
		m_lastX = x;
		m_lastY = y;
		m_lastW = w;
		m_lastH = h;
		m_delay = 0;
		m_disposal = 0;
		m_hasTransparency = false;
	}

	private void fillRect(int[] canvasA, int xA, int yA, int wA, int hA, int colorA) {
		for (int row = yA; row < Math.min(yA + hA, m_height); row++)
			for (int col = xA; col < Math.min(xA + wA, m_width); col++)
				canvasA[row * m_width + col] = colorA;
	}

	/**
	 * LZW-decodes one image's data sub-blocks into colour indices; pixels the data does not reach
	 * stay at index 0.
	 */
	private byte[] decodeImageData(int pixelCountA) throws IOException {
		byte[] pixels = new byte[pixelCountA];
		int minCodeSize = readByte();
		if (minCodeSize < 1 || minCodeSize > 11) throw new IOException("bad LZW code size " + minCodeSize);
		int clear = 1 << minCodeSize, end = clear + 1;
		int codeSize = minCodeSize + 1, next = clear + 2;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int code = 0; code < clear; code++) suffix[code] = (byte) code;

		int old = -1, first = 0, out = 0;
		int bits = 0, bitCount = 0;
		byte[] block = readSubBlock();
		int blockPos = 0;

		while (out < pixelCountA) {
			while (bitCount < codeSize) {
				if (blockPos >= block.length) {
					if (block.length == 0) return pixels; // the data ended early
					block = readSubBlock();
					blockPos = 0;
					continue;
				}
				bits |= (block[blockPos++] & 0xFF) << bitCount;
				bitCount += 8;
			}
			int code = bits & ((1 << codeSize) - 1);
			bits >>>= codeSize;
			bitCount -= codeSize;

			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) break;
			if (old == -1) {
				if (code >= clear) throw new IOException("bad LZW code");
				pixels[out++] = suffix[code];
				old = first = code;
				continue;
			}

			int in = code, top = 0;
			if (code >= next) {
				if (code > next) throw new IOException("bad LZW code");
				// the string that is being defined: the last one and its own first byte
				stack[top++] = (byte) first;
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			while (top > 0 && out < pixelCountA) pixels[out++] = stack[--top];

			if (next < MAX_CODES) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				if (next >= (1 << codeSize) && codeSize < 12) codeSize++;
			}
			old = in;
		}
		skipSubBlocks();
		return pixels;
	}

	private int[] readColorTable(int sizeA) throws IOException {
		int[] table = new int[sizeA];
		for (int i = 0; i < sizeA; i++) table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		return table;
	}

	private byte[] readSubBlock() throws IOException {
		int size = readByte();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) data[i] = (byte) readByte();
		return data;
	}

	private void skipSubBlocks() throws IOException {
		while (readSubBlock().length > 0) ;
	}

	private int readShort() throws IOException {
		return readByte() | (readByte() << 8);
	}

	private int readByte() throws IOException {
		int b = m_in.read();
		if (b < 0) throw new EOFException();
		return b;
	}
}
