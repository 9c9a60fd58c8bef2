/*
 * Turns a small HTML subset into an Android Spannable: html, p and span tags, each styled only by
 * its inline CSS style attribute. parse first normalizes whitespace, then runs a SAX parse with a
 * fresh HtmlRtfHandler, which appends character data to one builder and turns each start tag's
 * style attribute into a list of spans. Each tag's list and start offset are queued in document
 * order, while a stack pairs the list with its end tag to record the end offset. Spans are
 * attached only when the closing html tag arrives. A parallel font stack lets nested tags inherit
 * family, bold and italic, and the root tag's font size becomes the base for em line heights.
 */
package de.zalreno.android.tommy.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.TommyException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@Component(value=TextInputParser.class)
@Named("IPLabsRtf2Spannable")
@Singleton
public class ZalreNoRtf2SpannableParser implements TextInputParser<Spannable> {
    private static final String TAG = "TextInputParser";
    /**
     * Supplies typefaces by family, bold and italic; the handler asks it for the "default" family
     * first and then for each changed font.
     */
    final FontManager mFontMan;

    @Inject
    ZalreNoRtf2SpannableParser(FontManager fontMan) {
        this.mFontMan = fontMan;
    }

    @Override
    public Spannable parse(String str, float sizeFactor) throws TommyException {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Parsing RTF string");
        }
        try {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // External entities are never loaded; they resolve to empty content.
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // All parse state lives in this per-call handler, so the singleton parser carries
            // nothing from one call to the next.
            HtmlRtfHandler htmlHandler = new HtmlRtfHandler(sizeFactor);
            xmlReader.setContentHandler(htmlHandler);
            // Normalizing comes first because whitespace between tags would otherwise be appended
            // as text, and XML defines no &nbsp; entity.
            try (Reader reader = new StringReader(normalizeHtml(str))) {
                xmlReader.parse(new InputSource(reader));
            }
            return htmlHandler.getResult();
        } catch (SAXException | ParserConfigurationException | IOException e) {
            throw new TommyException("Error while parsing styled text.", e);
        }
    }

    private static String normalizeHtml(String html) {
        // Newlines become spaces, runs of whitespace shrink
        // to one, and whitespace around html and p tags is dropped, e.g. "<p>\n  <span>" becomes
        // "<p><span>".
        Matcher matcher = Pattern.compile("\\s*(</?(?:p|html)(?:>|[\\s/][^>]*>))\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html.replaceAll("\n", " ").replaceAll("(\\s){2,}", " "));
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "$1");
        }
        matcher.appendTail(sb);
        // A space that precedes a closing span is moved past the next opening span, e.g. "a
        // </span> <span> b" becomes "a</span><span> b", so the space starts the following span
        // instead of being appended twice.
        matcher = Pattern.compile("\\s(</span><(?:span.?)(?:>|[\\s/][^>]*>)\\s)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(sb.toString().replaceAll(" </span> ", " </span>"));
        sb.setLength(0);
        while (matcher.find()) {
            matcher.appendReplacement(sb, "$1");
        }
        matcher.appendTail(sb);
        // Whitespace right after a paragraph's opening tag and its first opening span is dropped,
        // e.g. "<p><span> Hi" becomes "<p><span>Hi".
        matcher = Pattern.compile("(<(?:p.?)(?:>|[\\s/][^>]*>)<(?:span.?)(?:>|[\\s/][^>]*>))\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(sb.toString());
        sb.setLength(0);
        while (matcher.find()) {
            matcher.appendReplacement(sb, "$1");
        }
        matcher.appendTail(sb);
        // &nbsp; turns into a space only after trimming, so spaces written this way at span and
        // paragraph edges are kept.
        String ret = sb.toString().replaceAll("\\s</span></p>", "</span></p>").replaceAll("&nbsp;", " ");
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Normalized RTF string: " + ret);
        }
        return ret;
    }

    /**
     * Style list compared by identity token, so every tag's list is a distinct map key
     * even when two lists hold equal content.
     */
    static final class StyleList extends LinkedList<Object> {
        private static final long serialVersionUID = -3646432981860740728L;
        private final Object mHashToken = new Object();

        public StyleList() {
        }

        /**
         * LinkedList equality compares content, so without this two tags with no styles would be
         * equal keys in mStylesEndPos and one end offset would overwrite the other.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof StyleList)) {
                return false;
            }
            return ((StyleList) o).mHashToken.equals(mHashToken);
        }

        @Override
        public int hashCode() {
            return mHashToken.hashCode();
        }
    }

    final class HtmlRtfHandler extends DefaultHandler {
        private static final String ATTR_STYLE = "style";
        private static final String CSS_COLOR = "color";
        private static final String CSS_FONT_FAMILY = "font-family";
        private static final String CSS_FONT_SIZE = "font-size";
        private static final String CSS_FONT_STYLE = "font-style";
        private static final String CSS_FONT_STYLE_NORMAL = "normal";
        private static final String CSS_FONT_WEIGHT = "font-weight";
        private static final String CSS_FONT_WEIGHT_NORMAL = "normal";
        private static final String CSS_LINE_HEIGHT = "line-height";
        private static final String CSS_TEXT_ALIGN = "text-align";
        private static final String CSS_TEXT_ALIGN_CENTER = "center";
        private static final String CSS_TEXT_ALIGN_LEFT = "left";
        private static final String CSS_TEXT_ALIGN_RIGHT = "right";
        private static final String TAG_HTML = "html";
        private static final String TAG_P = "p";
        private static final String TAG_SPAN = "span";
        private static final String UNIT_EM = "em";
        private static final String UNIT_MM = "mm";
        /**
         * Root font size without sizeFactor, used to turn em line heights into absolute values; it
         * stays 10 when the html tag gives no font-size.
         */
        private float mBaseFontSize = 10.0F;
        private final float mSizeFactor;
        private final SpannableStringBuilder mSpannable;
        /**
         * Style lists of the currently open tags, innermost on top; each end tag pops the list of
         * the tag it closes.
         */
        private final Stack<List<Object>> mStyles;
        /**
         * Every tag's list in start-tag order, kept index for index in step with mStylesStartPos.
         */
        private final LinkedList<List<Object>> mSortedStyles;
        private final LinkedList<Integer> mStylesStartPos;
        /**
         * End offset per list, filled in at end tags and looked up by list identity through
         * StyleList.
         */
        private final HashMap<List<Object>, Integer> mStylesEndPos;
        /**
         * The effective font of each open tag above the default at the bottom; handleFont pushes
         * once per start tag and each end tag pops once, so peek yields the enclosing tag's font.
         */
        private final Stack<TypefaceSpan> mFonts;

        HtmlRtfHandler(float sizeFactor) {
            this.mSizeFactor = sizeFactor;
            mSpannable = new SpannableStringBuilder();
            mStyles = new Stack<>();
            mSortedStyles = new LinkedList<>();
            mStylesStartPos = new LinkedList<>();
            mStylesEndPos = new HashMap<>();
            mFonts = new Stack<>();
            try {
                // The bottom entry gives handleFont a parent to inherit from even for the root
                // tag; a failure here becomes unchecked because the constructor declares no
                // exception.
                mFonts.push(new TypefaceSpan("default", mFontMan.getTypeface("default", false, false)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public Spannable getResult() {
            return mSpannable;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text is appended as it comes, and span offsets are read from this builder's length
            // at tag boundaries.
            mSpannable.append(new String(ch, start, length));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            switch (qName.toLowerCase()) {
                case TAG_HTML:
                    onStartDecorationTag(attributes, true);
                    break;
                case TAG_P:
                    // The newline goes in before the paragraph's start offset is taken, so it lies
                    // outside the new paragraph's spans.
                    if (mSpannable.length() > 0) {
                        mSpannable.append('\n');
                    }
                    // a paragraph is decorated like a span
                case TAG_SPAN:
                    onStartDecorationTag(attributes, false);
                    break;
                default:
                    // Only the tag is ignored; its text still reaches characters and is appended
                    // unstyled by it.
                    Log.w(TAG, "Unsupported tag: " + qName);
                    break;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (qName.toLowerCase()) {
                case TAG_HTML:
                    onEndDecorationTag();
                    onDocumentParsed();
                    break;
                case TAG_P:
                case TAG_SPAN:
                    onEndDecorationTag();
                    break;
                default:
                    break;
            }
        }

        /**
         * Queued lists and start offsets are removed front to front, so they stay paired; each end
         * offset is found by list. For example, "<html><p>Hi</p></html>" gives the html list 0 to
         * 2 and the p list 0 to 2.
         */
        private void onDocumentParsed() {
            while (!mSortedStyles.isEmpty()) {
                List<Object> styles = mSortedStyles.removeFirst();
                int start = mStylesStartPos.removeFirst();
                int end = mStylesEndPos.remove(styles);
                for (Object style : styles) {
                    // INCLUSIVE_EXCLUSIVE makes text inserted at a span's start join the span,
                    // while text inserted at its end does not.
                    mSpannable.setSpan(style, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }

        private void onEndDecorationTag() {
            // SAX delivers elements properly nested, so the top of the stack is the list opened by
            // the matching start tag.
            List<Object> styles = mStyles.pop();
            mStylesEndPos.put(styles, mSpannable.length());
            // Matches the single push that handleFont made for this tag.
            mFonts.pop();
        }

        /**
         * Line height is handled before the root's base size is read, so on the html tag itself an
         * em line height uses the prior base of 10. Font size must come before the base size is
         * read from the list's last entry.
         */
        private void onStartDecorationTag(Attributes attributes, boolean isRoot) {
            StyleList styles = new StyleList();
            debugUnsupportedAttrs(attributes);
            Map<String, String> cssStyles = getCssStyles(attributes);
            debugUnsupportedCssStyles(cssStyles);
            handleTextAlign(cssStyles, styles);
            handleColor(cssStyles, styles);
            handleLineHeight(cssStyles, styles);
            handleFontSize(cssStyles, styles);
            if (isRoot) {
                try {
                    // With no font-size the list is empty or ends with another span, so this lands
                    // in the warning and the base stays 10. The stored size includes sizeFactor,
                    // which handleLineHeight applies again, so the base is taken without it.
                    mBaseFontSize = ((FontsizeSpan) styles.getLast()).getSize() / mSizeFactor;
                } catch (Exception e) {
                    Log.w(TAG, "Missing base font size.");
                }
            }
            handleFont(cssStyles, styles);
            // Taken after any paragraph newline and before the tag's own text arrives.
            int start = mSpannable.length();
            mStyles.push(styles);
            mSortedStyles.addLast(styles);
            mStylesStartPos.addLast(start);
        }

        /**
         * Unknown values fall back to ALIGN_NORMAL; right maps to ALIGN_OPPOSITE, which is the
         * right side only for left-to-right text.
         */
        private void handleTextAlign(Map<String, String> cssStyles, List<Object> styles) {
            String align = cssStyles.get(CSS_TEXT_ALIGN);
            if (align == null) {
                return;
            }
            Layout.Alignment alignment;
            switch (align) {
                case CSS_TEXT_ALIGN_CENTER:
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case CSS_TEXT_ALIGN_RIGHT:
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                case CSS_TEXT_ALIGN_LEFT:
                default:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
            }
            styles.add(new AlignmentSpan.Standard(alignment));
        }

        private void handleColor(Map<String, String> cssStyles, List<Object> styles) {
            String color = cssStyles.get(CSS_COLOR);
            if (color == null) {
                return;
            }
            // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a known colour name and
            // throws IllegalArgumentException otherwise, which is not among the exceptions parse
            // catches.
            styles.add(new ForegroundColorSpan(Color.parseColor(color)));
        }

        /**
         * mm and unitless values are used as given, while em multiplies by the base font size; the
         * result is then scaled by sizeFactor. For example, a base of 12 with "1.5em" and factor 2
         * gives 1.5 × 12 × 2 = 36.
         */
        private void handleLineHeight(Map<String, String> cssStyles, List<Object> styles) {
            String lineHeight = cssStyles.get(CSS_LINE_HEIGHT);
            if (lineHeight == null) {
                return;
            }
            float height;
            if (lineHeight.toLowerCase().endsWith(UNIT_MM)) {
                height = Float.parseFloat(lineHeight.substring(0, lineHeight.length() - 2));
            } else if (lineHeight.toLowerCase().endsWith(UNIT_EM)) {
                height = Float.parseFloat(lineHeight.substring(0, lineHeight.length() - 2)) * mBaseFontSize;
            } else {
                height = Float.parseFloat(lineHeight);
            }
            styles.add(new LineHeightSpan(height * mSizeFactor));
        }

        /**
         * Only an mm suffix is stripped; any other unit makes parseFloat throw
         * NumberFormatException. For example, "8mm" with factor 1.5 gives a FontsizeSpan of 12.
         */
        private void handleFontSize(Map<String, String> cssStyles, List<Object> styles) {
            String fontSize = cssStyles.get(CSS_FONT_SIZE);
            if (fontSize == null) {
                return;
            }
            String value = fontSize.toLowerCase().endsWith(UNIT_MM) ? fontSize.substring(0, fontSize.length() - 2) : fontSize;
            styles.add(new FontsizeSpan(Float.parseFloat(value) * mSizeFactor));
        }

        /**
         * Each missing property is inherited from the enclosing font, and any weight or style
         * other than "normal", such as "bold" or "700", turns the flag on. If nothing differs from
         * the parent, the parent is pushed again and no span is added, so unchanged nested tags
         * carry no TypefaceSpan.
         */
        private void handleFont(Map<String, String> cssStyles, List<Object> styles) {
            String family = cssStyles.get(CSS_FONT_FAMILY);
            String fontStyle = cssStyles.get(CSS_FONT_STYLE);
            String fontWeight = cssStyles.get(CSS_FONT_WEIGHT);
            TypefaceSpan parent = mFonts.peek();
            if (family == null) {
                family = parent.getFontFamily();
            }
            boolean bold = fontWeight == null ? parent.isBold() : !fontWeight.equals(CSS_FONT_WEIGHT_NORMAL);
            boolean italic = fontStyle == null ? parent.isItalic() : !fontStyle.equals(CSS_FONT_STYLE_NORMAL);
            if (bold == parent.isBold() && italic == parent.isItalic() && family.equals(parent.getFontFamily())) {
                mFonts.push(parent);
                return;
            }
            try {
                Typeface typeface = mFontMan.getTypeface(family, bold, italic);
                TypefaceSpan span = new TypefaceSpan(family, typeface);
                styles.add(span);
                mFonts.push(span);
            } catch (TommyException e) {
                Log.w(TAG, "Ignore CSS font definition (family: " + family + "; bold: " + bold + "; italic: " + italic + "): " + e.getMessage());
                mFonts.push(parent);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Declarations are split on ";" and then on ":", and only the text before a second colon
         * is kept as the value, with one pair of surrounding quotes removed. A later duplicate
         * overwrites an earlier one, and a non-blank declaration without a colon throws
         * ArrayIndexOutOfBoundsException. For example, "font-family: 'Arial'; color:#f00" gives
         * font-family=Arial and color=#f00.
         */
        private Map<String, String> getCssStyles(Attributes attributes) {
            String style = attributes.getValue(ATTR_STYLE);
            if (StringUtils.isBlank(style)) {
                return Collections.emptyMap();
            }
            Map<String, String> cssStyles = new HashMap<>();
            for (String declaration : style.split(";")) {
                if (!declaration.trim().isEmpty()) {
                    String[] parts = declaration.split(":");
                    String value = parts[1].trim();
                    if (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    cssStyles.put(parts[0].trim(), value);
                }
            }
            return cssStyles;
        }

        /**
         * Runs only when debug logging is on for TAG; the handler reads no attribute other than
         * style.
         */
        private void debugUnsupportedAttrs(Attributes attributes) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    String qName = attributes.getQName(i);
                    if (!qName.equals(ATTR_STYLE)) {
                        Log.w(TAG, "Unsupported attribute: " + qName);
                    }
                }
            }
        }

        /**
         * Only the names are checked here; values are checked when the handle methods parse them.
         */
        private void debugUnsupportedCssStyles(Map<String, String> cssStyles) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                List<String> supported = Arrays.asList(CSS_COLOR, CSS_TEXT_ALIGN, CSS_LINE_HEIGHT, CSS_FONT_FAMILY,
                        CSS_FONT_SIZE, CSS_FONT_WEIGHT, CSS_FONT_STYLE);
                for (String name : cssStyles.keySet()) {
                    if (!supported.contains(name)) {
                        Log.w(TAG, "Unsupported CSS style: " + name);
                    }
                }
            }
        }
    }
}
