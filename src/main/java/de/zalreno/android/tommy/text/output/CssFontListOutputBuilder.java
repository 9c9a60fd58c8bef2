package de.zalreno.android.tommy.text.output;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Builds a CSS font list: one {@code @font-face} rule per font style, the font file's path as its
 * source, as UTF-8 bytes.
 */
public class CssFontListOutputBuilder implements FontListOutputBuilder<byte[]> {

	private final StringBuilder mCss = new StringBuilder();

	@Override
	public byte[] build() {
		return mCss.toString().getBytes(Charset.forName("UTF-8"));
	}

	@Override
	public void setFont(final String name, final boolean bold, final boolean italic, final Map<String, String> displayNames, final String path) {
		mCss.append("@font-face {\n")
			.append("  font-family: '").append(name).append("';\n")
			.append("  font-weight: ").append(bold ? "bold" : "normal").append(";\n")
			.append("  font-style: ").append(italic ? "italic" : "normal").append(";\n")
			.append("  src: url('").append(path).append("');\n")
			.append("}\n");
	}
}
