/*
 * Checks the file, zip, compression and serialization helpers of IOServices against a temporary
 * folder that JUnit removes after each test. The first test builds a small tree of files, collects
 * it with filters, copies and deletes it. The second checks that data survives each round trip.
 * The zip tests write archives entry by entry and check which entries unzip keeps and where it
 * puts them.
 */
package com.syravio.streamline.services;

import static org.junit.Assert.*;

import com.syravio.streamline.services.error.StreamLineException;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesCollectsCopiesAndDeletesATree() throws Exception {
        File root = new File(tmp.getRoot(), "tree");
        // Nested folders such as a/ and b/c/ do not exist beforehand, so each write has to create
        // the missing parent folders itself.
        IOServices.writeToFile("alpha", root + "/a/one.txt");
        IOServices.writeToFile("beta".getBytes(), root + "/a/two.log");
        IOServices.writeToFile("gamma", root + "/b/c/three.txt");

        List<File> found = new ArrayList<>();
        // Only one.txt and three.txt pass the filter, which gives 2; two.log is left out.
        IOServices.collectFiles(root, found, f -> f.getName().endsWith(".txt"));
        assertEquals(2, found.size());
        // a folder comes after its contents
        found.clear();
        // With a filter that accepts everything, folders are collected as well as files.
        IOServices.collectFiles(root, found, f -> true);
        assertEquals(root, found.get(found.size() - 1));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOServices.copyFileTo(out, new File(root, "b/c/three.txt"));
        assertEquals("gamma", out.toString());
        // A missing source file fails with an IOException instead of copying nothing.
        assertThrows(IOException.class, () -> IOServices.copyFileTo(out, new File(root, "none")));

        // Deleting removes the whole tree, not only an empty folder.
        assertTrue(IOServices.delete(root));
        assertFalse(root.exists());
        // A second delete finds nothing to remove and reports false.
        assertFalse(IOServices.delete(root));
        // a bare file name has no parent folder
        IOServices.writeToFile("bare", "bare-write.txt");
        // The file lands in the working directory, so the test deletes it there itself.
        assertTrue(new File("bare-write.txt").delete());
    }

    @Test
    public void compressionAndSerializationRoundTrips() throws Exception {
        String text = "árvíztűrő tükörfúrógép";
        // The Hungarian accented text checks that characters outside ASCII survive compression and
        // decompression.
        assertEquals(text, IOServices.gzipDecompress(IOServices.gzipCompress(text)));
        HashMap<String, Integer> map = new HashMap<>(Collections.singletonMap("k", 1));
        assertEquals(map, IOServices.decompress(IOServices.compress(map)));
        assertEquals(map, IOServices.deSerialize(IOServices.serialize(map)));
        byte[] raw = {1, 2};
        // A byte array is returned as the same object instead of being serialized.
        assertSame(raw, IOServices.serialize(raw));
        // Two bytes that are not gzip data fail as a StreamLineException, not as a raw
        // IOException.
        assertThrows(StreamLineException.class, () -> IOServices.gzipDecompress(raw));
        assertEquals("abc", IOServices.getSafeStreamAsString(new ByteArrayInputStream("abc".getBytes())));
    }

    /**
     * Writes one entry; null content makes an empty entry such as a folder or an empty file.
     */
    private static void entry(ZipOutputStream z, String name, String content) throws IOException {
        ZipEntry e = new ZipEntry(name);
        if (content == null) {
            // stored with size 0, as zip tools write folders and empty files
            e.setMethod(ZipEntry.STORED);
            e.setSize(0);
            // A STORED entry needs its size and CRC set before putNextEntry, and this is the CRC
            // of zero bytes.
            e.setCrc(new CRC32().getValue());
        }
        z.putNextEntry(e);
        if (content != null) z.write(content.getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
    }

    @Test
    public void listsAndUnzipsAZipByTheNameRules() throws Exception {
        File zip = tmp.newFile("x.zip");
        // The last name climbs three levels up from top/sub/, so it points outside the target
        // folder.
        String[] names = {"top/", "top/a.txt", "top/.cfg", "top/_skip", "top/sub/_kept", "top/empty.txt",
                "top/sub/../../../evil.txt"};
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String n : names) entry(z, n, n.endsWith("/") || n.startsWith("top/empty") ? null : "data " + n);
        }
        // Entries are listed by name in the order they were written, folders included.
        assertEquals(Arrays.asList(names), IOServices.getZipEntities(zip));

        File out = tmp.newFolder("out");
        IOServices.unzip(zip, out);
        assertEquals("data top/a.txt", new String(Files.readAllBytes(new File(out, "top/a.txt").toPath())));
        // A name beginning with an underscore is kept inside sub/, while top/_skip below is not
        // written.
        assertTrue(new File(out, "top/sub/_kept").isFile());
        assertFalse(new File(out, "top/.cfg").exists());
        assertFalse(new File(out, "top/_skip").exists());
        // The empty entry is not written as a file.
        assertFalse(new File(out, "top/empty.txt").exists());
        // The climbing entry must not appear in the temporary root, one level above out/.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void unzipsFolderEntriesOfUnknownSize() throws Exception {
        File zip = tmp.newFile("d.zip");
        // ZipOutputStream defaults leave the sizes out of the local headers, so they read as -1
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String n : new String[]{"top/", "top/sub/", "top/sub/b.txt"}) {
                z.putNextEntry(new ZipEntry(n));
                if (!n.endsWith("/")) z.write("b".getBytes());
            }
        }
        File out = tmp.newFolder("dirs");
        // The folder entries here report a size of -1, and unzip must still make the folders so
        // that b.txt can be written.
        IOServices.unzip(zip, out);
        assertEquals("b", new String(Files.readAllBytes(new File(out, "top/sub/b.txt").toPath())));
    }
}
