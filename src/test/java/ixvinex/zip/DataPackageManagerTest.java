/*
 * Tests DataPackageManager.unpackDataPackageFromAssets by writing a package file at
 * DATA_PACKAGE_NAME, unpacking it through the shared instance, and reading back what lands under
 * DATA_PACKAGE_DIR. The tests cover a plain zip holding nested, extensionless, parent-escaping and
 * overwriting entries, an AES-encrypted zip, and missing or unreadable packages. After each test,
 * the cleanup removes the data dir tree, any escaped file, and the parent folders once they are
 * empty.
 */
package ixvinex.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataPackageManagerTest {

    private final File zip = new File(DataPackageManager.DATA_PACKAGE_NAME);
    private final File dir = new File(DataPackageManager.DATA_PACKAGE_DIR);

    @After
    public void removeWhatTestsMade() {
        // Deletes the extracted tree first, so the parent folders below can only be removed once
        // they hold nothing.
        delete(dir);
        // The parent-escaping entry would land here, beside the data dir, so it is removed even
        // when a test fails.
        new File(dir.getParentFile(), "evil.txt").delete();
        // Folders above are removed only when they were made here and are left empty.
        dir.getParentFile().delete();
        dir.getParentFile().getParentFile().delete();
    }

    /**
     * Deletes children before the folder itself, because File.delete does nothing on a non-empty
     * directory.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void unpacksPlainZipWithDottedNamesInsideTheDataDir() throws Exception {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry's content is its own name, so the bytes read back show which entry
            // produced a file; "../evil.txt" would resolve beside the data dir.
            for (String name : new String[] {"data/imgs/a.png", "photos/p.jpg", "noext", "../evil.txt", "over.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        // Seeds a stale file, so the check on over.txt below proves the entry replaced it rather
        // than leaving it.
        Files.write(new File(dir, "over.txt").toPath(), "old contents".getBytes());

        DataPackageManager manager = DataPackageManager.getInstance();
        manager.unpackDataPackageFromAssets();

        assertArrayEquals("data/imgs/a.png".getBytes(), read(DataPackageManager.DATA_PACKAGE_DIR_IMAGE + "a.png"));
        assertArrayEquals("photos/p.jpg".getBytes(), read(manager.getPhotoDirAbsolutePath() + "p.jpg"));
        assertArrayEquals("over.txt".getBytes(), read(DataPackageManager.DATA_PACKAGE_DIR + "over.txt"));
        // Entries without a dot in their name are expected to be skipped.
        assertFalse(new File(dir, "noext").exists());
        assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void unpacksAesEncryptedZipWithThePackagePassword() throws Exception {
        zip.getParentFile().mkdirs();
        ZipParameters parameters = new ZipParameters();
        // With an external stream, zip4j takes the entry name from setFileNameInZip instead of a
        // source file.
        parameters.setSourceExternalStream(true);
        parameters.setFileNameInZip("level.dat");
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        parameters.setPassword("ZIP_PASSWORD_PLACEHOLDER");
        // addStream creates the zip and writes the single entry encrypted with AES-256 under the
        // password set above.
        new ZipFile(zip).addStream(new ByteArrayInputStream("secret level".getBytes()), parameters);

        DataPackageManager.getInstance().unpackDataPackageFromAssets();

        assertArrayEquals("secret level".getBytes(), read(DataPackageManager.DATA_PACKAGE_DIR + "level.dat"));
    }

    @Test
    public void missingOrBrokenZipThrowsAndWritesNothing() throws Exception {
        DataPackageManager manager = DataPackageManager.getInstance();
        // With no package file, the unpack must fail before it creates the data dir.
        assertThrows(IOException.class, manager::unpackDataPackageFromAssets);
        assertFalse(dir.exists());

        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), "not a zip".getBytes());
        assertThrows(IOException.class, manager::unpackDataPackageFromAssets);
        // Files.walk throws if the data dir is missing, so this also requires the dir to exist;
        // exactly one regular file is expected under it.
        assertEquals(1, Files.walk(dir.toPath()).filter(Files::isRegularFile).count());
    }
}
