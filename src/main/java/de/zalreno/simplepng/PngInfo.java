/*
 * Holds validated image parameters for 8-bit PNG images and derives the PNG color type and byte
 * sizes from them. Builder collects the values with defaults of zero size, no grayscale, alpha on
 * and DPI -1. Its build calls the package-private constructor, which rejects widths or heights
 * under 1 and any DPI under 1 except -1.
 */
package de.zalreno.simplepng;

public final class PngInfo {
	
	public static final class Builder {
		
		public static Builder newBuilder() {
			return new Builder();
		}
		
		private int mWidth;
		private int mHeight;
		private boolean mGrayscaled;
		private boolean mAlpha;
		private int mDpi;
		
		private Builder() {
			reset();
		}
		
		/**
		 * Width and height go back to 0, so build throws until both are set again.
		 */
		public void reset() {
			mWidth = 0;
			mHeight = 0;
			mGrayscaled = false;
			mAlpha = true;
			// -1 is the only DPI under 1 that the constructor accepts.
			mDpi = -1;
		}
		
		public PngInfo build() throws IllegalArgumentException {
			return new PngInfo(mWidth, mHeight, mGrayscaled, mAlpha, mDpi);
		}

		public Builder setWidth(final int width) {
			mWidth = width;
			return this;
		}

		public Builder setHeight(final int height) {
			mHeight = height;
			return this;
		}

		public Builder setGrayscaled(final boolean grayscaled) {
			mGrayscaled = grayscaled;
			return this;
		}

		public Builder setAlpha(final boolean alpha) {
			mAlpha = alpha;
			return this;
		}

		public Builder setDpi(final int dpi) {
			mDpi = dpi;
			return this;
		}
	}

	private final int mWidth;
	private final int mHeight;
	private final boolean mGrayscaled;
	private final boolean mAlpha;
	private final int mDpi;
	private final int mColorType;
	private final int mBytesPerPixel;
	private final int mBytesPerRow;
	
	PngInfo(final int width, final int height, final boolean grayscaled, final boolean alpha, final int dpi) {
		if(width < 1) {
			throw new IllegalArgumentException("The width is less than 1.");
		}
		if(height < 1) {
			throw new IllegalArgumentException("The height is less than 1.");
		}
		if(dpi < 1 && dpi != -1) {
			throw new IllegalArgumentException("The DPI is less than 1.");
		}
		
		mWidth = width;
		mHeight = height;
		mGrayscaled = grayscaled;
		mAlpha = alpha;
		mDpi = dpi;
		
		// These are the PNG color type codes: grayscale 0, grayscale with alpha 4, RGB 2 and RGBA
		// 6. Each channel takes one byte, matching the fixed 8-bit depth.
		if(mGrayscaled) {
			if(mAlpha) {
				mColorType = 4;
				mBytesPerPixel = 2;
			} else {
				mColorType = 0;
				mBytesPerPixel = 1;
			}
		} else {
			if(mAlpha) {
				mColorType = 6;
				mBytesPerPixel = 4;
			} else {
				mColorType = 2;
				mBytesPerPixel = 3;
			}
		}
		// For example, a 100 pixel wide RGBA image gives 100 * 4 = 400 bytes per row.
		mBytesPerRow = width * mBytesPerPixel;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public boolean isGrayscaled() {
		return mGrayscaled;
	}

	public boolean hasAlpha() {
		return mAlpha;
	}

	public int getDpi() {
		return mDpi;
	}
	
	int getColorType() {
		return mColorType;
	}

	int getBytesPerPixel() {
		return mBytesPerPixel;
	}

	int getBytesPerRow() {
		return mBytesPerRow;
	}

	public int getBitDepth() {
		return 8;
	}
}
