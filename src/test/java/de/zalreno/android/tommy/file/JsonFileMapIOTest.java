/*
 * Checks JsonFileMapIO in four ways: reading a JSON file map into a FileMap.Builder, writing a
 * FileMap back, parsing entries through callbacks that can stop the parse, and streaming entries
 * through a FileMapWriter. The MAP sample has a $schema field and an unknown per-entry attribute
 * other, which reading must skip, and it puts ts after the files array.
 */
package de.zalreno.android.tommy.file;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class JsonFileMapIOTest {

    private static final String MAP = "{\"$schema\":\"x\",\"files\":[{\"path\":\"a/b.json\",\"md5\":\"m1\","
            + "\"size\":3,\"other\":[1]},{\"path\":\"c.txt\",\"md5\":\"m2\",\"size\":5}],\"ts\":42}";

    private final JsonFileMapIO mIO = new JsonFileMapIO();

    private static InputStream in(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    private FileMap read(InputStream input) throws IOException {
        FileMap.Builder builder = new FileMap.Builder();
        mIO.read(input, builder);
        return builder.build();
    }

    @Test
    public void readsAndWritesAFileMap() throws Exception {
        // Entries keep the order of the files array, so the first is a/b.json.
        FileMap map = read(in(MAP));
        assertEquals(42, map.getTimestamp());
        assertEquals(2, map.getEntries().size());
        FileMap.FileEntry first = map.getEntries().iterator().next();
        assertEquals("a/b.json", first.getPath());
        assertEquals("m1", first.getChecksum());
        assertEquals(3, first.getSize());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mIO.write(out, map);
        // Round trip: the written bytes are read again, and the timestamp and the second entry
        // must survive unchanged.
        FileMap copy = read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(42, copy.getTimestamp());
        Iterator<FileMap.FileEntry> entries = copy.getEntries().iterator();
        entries.next();
        FileMap.FileEntry second = entries.next();
        assertEquals("c.txt", second.getPath());
        assertEquals("m2", second.getChecksum());
        assertEquals(5, second.getSize());
    }

    @Test
    public void parseStopsWhenTheCallbackSaysSo() throws Exception {
        final List<String> seen = new ArrayList<>();
        // The callback returns false on the first entry and only that path is recorded, so parsing
        // stops there and the ts field that follows the files array is never reported.
        mIO.parse(in(MAP), new FileMapIO.FileMapParseCallback() {
            @Override
            public boolean onTimestampParsed(long timestamp) {
                seen.add("ts" + timestamp);
                return true;
            }

            @Override
            public boolean onFileEntryParsed(String path, String checksum, long size) {
                seen.add(path);
                return false;
            }
        });
        assertEquals(1, seen.size());
        assertEquals("a/b.json", seen.get(0));
    }

    /**
     * Writes one entry and then the timestamp with the given attribute flags, parses the result
     * and returns the callback events as a list string of path|checksum|size items and ts items.
     */
    private String writtenWith(int attrs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileMapIO.FileMapWriter writer = mIO.getFileMapWriter(out, attrs)) {
            writer.write("a.txt", "m", 7);
            writer.write(9);
        }
        final List<String> seen = new ArrayList<>();
        mIO.parse(new ByteArrayInputStream(out.toByteArray()), new FileMapIO.FileMapParseCallback() {
            @Override
            public boolean onTimestampParsed(long timestamp) {
                seen.add("ts" + timestamp);
                return true;
            }

            @Override
            public boolean onFileEntryParsed(String path, String checksum, long size) {
                seen.add(path + "|" + checksum + "|" + size);
                return true;
            }
        });
        return seen.toString();
    }

    @Test
    public void streamWriterWritesTheFlaggedAttributesAndLateTimestamp() throws Exception {
        // With flag 2 the size is written but no checksum, which reads back as null; with flag 1
        // the checksum is written but no size, which reads back as -1. The timestamp written after
        // the entry is still reported last.
        assertEquals("[a.txt|null|7, ts9]", writtenWith(2));
        assertEquals("[a.txt|m|-1, ts9]", writtenWith(1));
    }

    @Test
    public void pathWithQuoteBackslashAndControlCharacterIsReadBackAsWritten() throws Exception {
        // The path holds a quote, a backslash and a tab, each of which JSON requires to be
        // escaped.
        String path = "a \"b\"\\c\td.txt";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mIO.write(out, new FileMap.Builder().setTimestamp(1).addFileEntry(path, "m", 1).build());
        assertEquals(path, read(new ByteArrayInputStream(out.toByteArray())).getEntries().iterator().next().getPath());
    }

    @Test
    public void incompleteEntryIsRejected() {
        try {
            read(in("{\"files\":[{\"path\":\"a.txt\",\"size\":1}]}"));
            fail();
        } catch (IOException expected) {
            // the builder rejects an entry without checksum
        }
    }
}
