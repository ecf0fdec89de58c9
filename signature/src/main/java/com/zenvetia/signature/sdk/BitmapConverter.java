package com.zenvetia.signature.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BitmapConverter
 * Writes a bitmap as an 8-bit grayscale BMP file
 */
public class BitmapConverter {
	
	/** File header, info header and the 256-entry gray palette */
	private final int HEADER_SIZE = 14 + 40 + 256 * 4;
	
	/**
	 * Create a complete 8-bit grayscale BMP file of the bitmap
	 * 
	 * @param aBitmap
	 * @return the bytes of the whole file
	 */
	public byte[] CreateGrayBitmapArray(Bitmap aBitmap) {
		int width = aBitmap.getWidth();
		int height = aBitmap.getHeight();
		// Each row is padded to a multiple of four bytes
		int rowSize = (width + 3) & ~3;
		// HEADER_SIZE is 14 + 40 + 1024 = 1078 bytes, which is also the pixel offset in the file
		// header. An 800 by 490 image gives 1078 + 392000 = 393078 bytes.
		int fileSize = HEADER_SIZE + rowSize * height;
		
		ByteBuffer bmp = ByteBuffer.allocate(fileSize).order(ByteOrder.LITTLE_ENDIAN);
		/** File header */
		bmp.put((byte) 'B').put((byte) 'M').putInt(fileSize).putInt(0).putInt(HEADER_SIZE);
		/** Info header: 8 bits per pixel, no compression, 72 dpi */
		bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8);
		bmp.putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(256).putInt(256);
		/** Gray palette */
		for (int i = 0; i < 256; i++) {
			bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
		}
		
		// Rows are stored bottom-up
		int[] pixels = new int[width];
		for (int y = height - 1; y >= 0; y--) {
			aBitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int color = pixels[x];
				// These are integer luma weights in thousandths. Alpha is ignored, and the result
				// stays within 0 to 255.
				int gray = (Color.red(color) * 299 + Color.green(color) * 587
						+ Color.blue(color) * 114) / 1000;
				bmp.put((byte) gray);
			}
			// Padding bytes are skipped rather than written, so they keep the zeros from allocate.
			bmp.position(bmp.position() + rowSize - width);
		}
		
		return bmp.array();
	}
}
