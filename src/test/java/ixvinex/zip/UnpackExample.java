/*
 * Unpacks a package chosen with the zip system property the same way the app does, then prints
 * every extracted file and the photo directory. It copies that file over DATA_PACKAGE_NAME,
 * replacing any file already there. If the property is unset, Paths.get receives null and throws
 * before anything is copied.
 */
package ixvinex.zip;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 示例：像游戏一样解压 -Dzip=… 指定的数据包，然后列出解压出的文件和相片目录
 */
@RunWith(RobolectricTestRunner.class)
public class UnpackExample {

    @Test
    public void unpack() throws Exception {
        File zip = new File(DataPackageManager.DATA_PACKAGE_NAME);
        zip.getParentFile().mkdirs();
        Files.copy(Paths.get(System.getProperty("zip")), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);

        DataPackageManager manager = DataPackageManager.getInstance();
        manager.unpackDataPackageFromAssets();

        Files.walk(Paths.get(DataPackageManager.DATA_PACKAGE_DIR)).filter(Files::isRegularFile).forEach(System.out::println);
        System.out.println("photos: " + manager.getPhotoDirAbsolutePath());
    }
}
