/*
 * Builds images with the JDK's ImageIO, passes them through the app's photo picking, GIF splitting
 * and GIF writing, and reads the results back with ImageIO to check sizes, colours, delays and
 * looping. pick() drives the picking round trip: GetPhoto starts a pick request, the shadow
 * activity answers it with a Uri, and a focus change lets the dashboard report the saved name to
 * the engine. MediaProvider serves content Uris from static fields that the tests set. GifDecoder
 * and AnimatedGifEncoder are also tested on their own against GIFs written and read by the JDK.
 */
package slide.carFrenzy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Photos picked for the engine, animated GIFs, pictures and text. */
public class PhotoTest extends Harness {
	/**
	 * Name of ImageIO's GIF image metadata format, used both to build and to inspect frame
	 * metadata trees.
	 */
	static final String GIF_META = "javax_imageio_gif_image_1.0";

	/** The media store: it holds one image, id 5, with its file and orientation. */
	public static class MediaProvider extends HostProvider {
		/**
		 * Static and set by the test before registration, because Robolectric creates the provider
		 * instance itself.
		 */
		static String path;
		static int orientation;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Answers only the first projected column, in one row: the file path for DATA, 5 for
			// _ID, and the set orientation for any other column.
			MatrixCursor cursor = new MatrixCursor(projection);
			String column = projection[0];
			cursor.addRow(new Object[] { column.equals(MediaStore.Images.Media.DATA) ? path : column.equals(MediaStore.Images.Media._ID) ? 5 : orientation });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the bytes of the file at path, whatever Uri is asked for.
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/**
	 * Fills vertical bands of equal width, one per colour, from left to right. For example, width
	 * 800 with two colours gives colour 0 at x 0 to 399, since (x * 2) / 800 is 0 there, and
	 * colour 1 from 400 on.
	 */
	static BufferedImage image(int width, int height, int... colors) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, colors[(x * colors.length) / width]);
		return image;
	}

	static File write(BufferedImage image, String format, String name) throws Exception {
		// Writes the image at the root of the test storage.
		File file = new File(SDCARD, name);
		ImageIO.write(image, format, file);
		return file;
	}

	/** A GIF written by the JDK: each frame with its delay (1/100 s), optionally interlaced. */
	static byte[] jdkGif(BufferedImage[] frames, int delay, boolean interlaced) throws Exception {
		// Each frame gets a GraphicControlExtension added to its default metadata, with the delay,
		// no transparency and disposal "none", and the ImageDescriptor's interlace flag is set.
		// The sequence must be prepared before the first frame and ended after the last. The
		// stream is closed before reading the array so every byte is flushed.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		for (BufferedImage frame : frames) {
			IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
			IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(GIF_META);
			IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
			control.setAttribute("disposalMethod", "none");
			control.setAttribute("userInputFlag", "FALSE");
			control.setAttribute("transparentColorFlag", "FALSE");
			control.setAttribute("delayTime", "" + delay);
			control.setAttribute("transparentColorIndex", "0");
			root.appendChild(control);
			((IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0)).setAttribute("interlaceFlag", interlaced ? "TRUE" : "FALSE");
			meta.setFromTree(GIF_META, root);
			writer.writeToSequence(new IIOImage(frame, null, meta), null);
		}
		writer.endWriteSequence();
		out.close();
		return bytes.toByteArray();
	}

	static ImageReader gifReader(File file) throws Exception {
		// The caller owns the reader and its input stream.
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		ImageInputStream in = ImageIO.createImageInputStream(file);
		reader.setInput(in);
		return reader;
	}

	static IIOMetadataNode node(ImageReader reader, int frame, String name) throws Exception {
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(frame).getAsTree(GIF_META);
		// First node with that name in one frame's metadata tree, or null when the frame has none.
		return (IIOMetadataNode) root.getElementsByTagName(name).item(0);
	}

	/** GetPhoto, then the picker answers with the image, then the dashboard gets focus back. */
	String pick(String imageType, Uri picked) {
		DashActivity activity = startDash();
		SlideUtil.GetPhoto(true, imageType, path("users"));
		// The request must be ACTION_PICK with request code 1, the code the result is delivered
		// back under.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		assertEquals(1, request.requestCode);
		// The result arrives first; the engine's last call is read only after the focus change
		// that follows.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		dash.windowFocusChanged(true);
		return lastCall();
	}

	@Test
	public void pickedJpegIsCopiedForTheEngine() throws Exception {
		File photo = write(image(800, 600, 0xFF0000, 0x0000FF), "jpg", "photo.jpg");
		// A JPEG picked as type "J" is copied byte for byte to users/img1.jpg.
		assertEquals("GrabbedPhotoCallback(\"img1.jpg\")", pick("J", Uri.fromFile(photo)));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(path("users/img1.jpg")).toPath()));
	}

	@Test
	public void largePngIsHalvedUntilItFits() throws Exception {
		// img1.png already exists, so the next free name is img2.png. Halving 3000x1000 once gives
		// 1500x500, which is still too large; a second halving gives 750x250, which is kept.
		new File(path("users")).mkdirs();
		new File(path("users/img1.png")).createNewFile();
		File photo = write(image(3000, 1000, 0x00FF00), "png", "big.png");
		assertEquals("GrabbedPhotoCallback(\"img2.png\")", pick("P", Uri.fromFile(photo)));
		BufferedImage saved = ImageIO.read(new File(path("users/img2.png")));
		assertEquals("750x250", saved.getWidth() + "x" + saved.getHeight());
	}

	@Test
	public void photoFromMediaStoreIsTurnedByItsOrientation() throws Exception {
		// The provider is registered under the "media" authority. An orientation of 90 turns the
		// 800x600 picture into 600x800.
		MediaProvider.path = write(image(800, 600, 0xFF0000), "jpg", "turned.jpg").getPath();
		MediaProvider.orientation = 90;
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		assertEquals("GrabbedPhotoCallback(\"img1.jpg\")", pick("J", Uri.parse("content://media/external/images/media/5")));
		BufferedImage saved = ImageIO.read(new File(path("users/img1.jpg")));
		assertEquals("600x800", saved.getWidth() + "x" + saved.getHeight());
	}

	@Test
	public void onlyGifsAreTakenWhenAskedForGifs() throws Exception {
		// With type "G", a still JPEG is refused with not_gif instead of a file name.
		assertEquals("GrabbedPhotoCallback(\"not_gif\")", pick("G", Uri.fromFile(write(image(80, 60, 0xFF0000), "jpg", "still.jpg"))));
	}

	@Test
	public void pickedGifIsSplitIntoFrames() throws Exception {
		// Two 600x300 frames with a delay of 6 hundredths give "60|img1.jpg`img2.jpg": the delay
		// in milliseconds before the bar and the frame files after it. Frames are scaled to
		// 512x256, keeping the 2:1 ratio. The centre pixel of the second frame must read blue,
		// with blue high and red low.
		byte[] gif = jdkGif(new BufferedImage[] { image(600, 300, 0xFF0000), image(600, 300, 0x0000FF) }, 6, false);
		File file = new File(SDCARD, "anim.gif");
		Files.write(file.toPath(), gif);

		assertEquals("GrabbedPhotoCallback(\"60|img1.jpg`img2.jpg\")", pick("G", Uri.fromFile(file)));
		BufferedImage second = ImageIO.read(new File(path("users/img2.jpg")));
		assertEquals("512x256", second.getWidth() + "x" + second.getHeight());
		int rgb = second.getRGB(256, 128);
		assertTrue(Integer.toHexString(rgb), (rgb & 0xFF) > 200 && ((rgb >> 16) & 0xFF) < 50);
	}

	@Test
	public void decoderReadsInterlacedFramesWithLocalTablesAsTheJdkDoes() throws Exception {
		// Red rises by 7 per column and green by 8 per row, reaching 252 and 224, so the second
		// frame has many distinct colours where the first has two.
		BufferedImage gradient = new BufferedImage(37, 29, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 37; x++)
			for (int y = 0; y < 29; y++)
				gradient.setRGB(x, y, ((x * 7) << 16) | ((y * 8) << 8) | 0x40);
		File file = new File(SDCARD, "jdk.gif");
		Files.write(file.toPath(), jdkGif(new BufferedImage[] { image(37, 29, 0x112233, 0x445566), gradient }, 3, true));

		GifDecoder decoder = new GifDecoder();
		decoder.read(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		ImageReader reader = gifReader(file);
		// The decoder must match the JDK reader pixel for pixel on every interlaced frame, and a
		// delay of 3 hundredths must read back as 30 ms.
		assertEquals(reader.getNumImages(true), decoder.getFrameCount());
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			int[] expected = reader.read(i).getRGB(0, 0, 37, 29, null, 0, 37);
			int[] actual = new int[37 * 29];
			decoder.getFrame(i).getPixels(actual, 0, 37, 0, 0, 37, 29);
			assertArrayEquals(expected, actual);
			assertEquals(30, decoder.getDelay(i));
		}

		// a file cut short keeps the whole frames before the cut
		GifDecoder cut = new GifDecoder();
		byte[] bytes = Files.readAllBytes(file.toPath());
		cut.read(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 40)));
		// Dropping the last 40 bytes leaves one frame, and read does not throw.
		assertEquals(1, cut.getFrameCount());
	}

	@Test
	public void animatedGifIsWrittenFromTheTempFrames() throws Exception {
		// Frames are read from TempGifFolder as frame1.png to frame3.png. The delays are given in
		// milliseconds and stored in hundredths, so 50, 80 and 120 become 5, 8 and 12. The size
		// and both colour bands must survive.
		int[] colors = { 0xFF0000, 0x00FF00, 0x0000FF };
		startDash();
		for (int i = 0; i < 3; i++)
			ImageIO.write(image(40, 30, colors[i], 0xFFFFFF), "png", new File(Globals.TempGifFolder + "/frame" + (i + 1) + ".png"));
		File out = new File(path("gifs/out.gif"));
		SlideUtil.CreateAnimatedGif("50,80,120", out.getPath());

		ImageReader reader = gifReader(out);
		assertEquals(3, reader.getNumImages(true));
		int[] delays = { 5, 8, 12 };
		for (int i = 0; i < 3; i++) {
			BufferedImage frame = reader.read(i);
			assertEquals("40x30", frame.getWidth() + "x" + frame.getHeight());
			assertEquals(colors[i], frame.getRGB(5, 5) & 0xFFFFFF);
			assertEquals(0xFFFFFF, frame.getRGB(35, 5) & 0xFFFFFF);
			assertEquals("" + delays[i], node(reader, i, "GraphicControlExtension").getAttribute("delayTime"));
		}
		// The first frame carries the NETSCAPE application extension with data 1,0,0: sub-block 1
		// and a loop count of 0, which GIF readers take as looping forever.
		IIOMetadataNode loop = node(reader, 0, "ApplicationExtension");
		assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
		assertArrayEquals(new byte[] { 1, 0, 0 }, (byte[]) loop.getUserObject());
	}

	@Test
	public void encoderReducesManyColoursAndRestartsItsCodeTable() throws Exception {
		// Multiplying each index by a large odd constant and masking to 24 bits scatters the
		// colours, so the 60000 pixels hold far more than 256 of them. The encoder must reduce
		// them to a full 256-colour palette, and the test's premise is that this much pixel data
		// forces the code table to restart.
		int width = 300, height = 200;
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xFF000000 | (int) ((i * 2654435761L) & 0xFFFFFF);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(bytes);
		encoder.addFrame(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
		encoder.finish();

		BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
		long error = 0;
		HashSet<Integer> used = new HashSet<Integer>();
		for (int i = 0; i < pixels.length; i++) {
			int got = read.getRGB(i % width, i / width);
			used.add(got);
			for (int shift = 0; shift <= 16; shift += 8)
				error += Math.abs(((got >> shift) & 0xFF) - ((pixels[i] >> shift) & 0xFF));
		}
		assertEquals(256, used.size());
		// The error is the summed per-channel difference divided by three times the pixel count,
		// so the mean is per channel; it must stay under 40.
		assertTrue("mean error " + error / (3.0 * pixels.length), error / (3.0 * pixels.length) < 40);
	}

	@Test
	public void picturesAreResizedSavedAndTextDrawnInItsBox() throws Exception {
		startDash();
		File source = write(image(200, 100, 0xFF0000, 0x00FF00), "png", "src.png");
		// The output has exactly the requested 50x40 even though the source is 2:1.
		SlideUtil.SavePhotoNewSize(source.getPath(), path("previews/small.jpg"), 50, 40);
		BufferedImage small = ImageIO.read(new File(path("previews/small.jpg")));
		assertEquals("50x40", small.getWidth() + "x" + small.getHeight());

		// A two-pixel opaque blue bitmap saved as PNG must read back with the same ARGB value.
		Bitmap bitmap = Bitmap.createBitmap(new int[] { 0xFF0000FF, 0xFF0000FF }, 2, 1, Bitmap.Config.ARGB_8888);
		SlideUtil.SavePicture(bitmap, path("previews/p.png"), Bitmap.CompressFormat.PNG);
		assertEquals(0xFF0000FF, ImageIO.read(new File(path("previews/p.png"))).getRGB(1, 0));

		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		// "Speed" is drawn in a 200-pixel-wide box, but nothing is drawn when the box is only 4
		// pixels wide.
		SlideUtil.DrawText(canvas, new Paint(), "Speed", new Rect(100, 0, 300, 100), Gravity.CENTER, Gravity.BOTTOM);
		assertTrue(shadowOf(canvas).getTextHistoryCount() >= 1);
		assertEquals("Speed", shadowOf(canvas).getDrawnTextEvent(0).text);
		Canvas narrow = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		SlideUtil.DrawText(narrow, new Paint(), "Speed", new Rect(100, 0, 104, 100), Gravity.CENTER, Gravity.BOTTOM);
		assertEquals(0, shadowOf(narrow).getTextHistoryCount());
	}
}
