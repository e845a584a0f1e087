// Stand-in media for the loopback station server (stubs/server): solid-colour PNG images and
// sine-tone PCM WAV audio, generated in code and named by their path.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes the server's pictures and sounds. The same name always gives the same colour or tone, so
 * an image's md5 can be written into a feed before the image is asked for.
 */
final class Media {

	static final int DEFAULT_IMAGE_SIZE = 96;
	static final int SAMPLE_RATE = 8000;

	private static final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

	private Media() {
	}

	/** A w x h PNG filled with the name's colour. */
	static byte[] png(String name, int width, int height) {
		String key = name + "@" + width + "x" + height;
		byte[] cached = images.get(key);
		if (cached == null) {
			cached = encodePng(colourOf(name), width, height);
			images.put(key, cached);
		}
		return cached;
	}

	/** The md5 (hex) of the name's image at the default size. */
	static String pngMd5(String name) {
		return md5(png(name, DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE));
	}

	/** A mono 16-bit PCM WAV holding a sine tone of the name's pitch. */
	static byte[] wav(String name, int seconds) {
		int samples = SAMPLE_RATE * seconds;
		double frequency = 220 + Math.abs(name.hashCode() % 24) * 20;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(44 + samples * 2);
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + samples * 2));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1)); // PCM
			out.writeShort(Short.reverseBytes((short) 1)); // mono
			out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
			out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(samples * 2));
			for (int i = 0; i < samples; i++) {
				short sample = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 6000);
				out.writeShort(Short.reverseBytes(sample));
			}
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A mid-bright colour picked from the name's hash. */
	private static int colourOf(String name) {
		int hash = name.hashCode();
		int r = 64 + (hash & 0x7f);
		int g = 64 + ((hash >> 8) & 0x7f);
		int b = 64 + ((hash >> 16) & 0x7f);
		return (r << 16) | (g << 8) | b;
	}

	private static byte[] encodePng(int rgb, int width, int height) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
			for (int y = 0; y < height; y++) {
				deflater.write(0); // filter: none
				for (int x = 0; x < width; x++) {
					deflater.write((rgb >> 16) & 0xff);
					deflater.write((rgb >> 8) & 0xff);
					deflater.write(rgb & 0xff);
				}
			}
			deflater.close();

			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream ihdr = new DataOutputStream(header);
			ihdr.writeInt(width);
			ihdr.writeInt(height);
			ihdr.writeByte(8); // bit depth
			ihdr.writeByte(2); // colour type: RGB
			ihdr.writeByte(0);
			ihdr.writeByte(0);
			ihdr.writeByte(0);

			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
