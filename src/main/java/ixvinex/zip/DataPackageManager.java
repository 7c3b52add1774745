/*
 * Unpacks a zip archive from a fixed path into the app's data directory through one lazily created
 * shared instance. unpackDataPackageFromAssets only delegates to
 * extractSelectFilesWithInputStream, which walks the archive's entry headers in order. That walk
 * skips names without a dot, drops targets that resolve outside DATA_PACKAGE_DIR via isInsideDir,
 * creates directories and copies each file through a 4096-byte buffer. getPhotoDirAbsolutePath
 * builds its path on the same base directory.
 */
package ixvinex.zip;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

/**
 * 数据包管理类，负责解压数据包
 */

public class DataPackageManager {

    private static DataPackageManager _instance = null;
    private static final int BUFF_SIZE = 4096;
    /**
     * Every entry name is appended to this base, and isInsideDir checks the result against it.
     */
    public static final String DATA_PACKAGE_DIR = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/com.fruitslice3d.fruitcut3d.cutslice/";
    //图片等存储路径
    public static final String DATA_PACKAGE_DIR_IMAGE = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/com.fruitslice3d.fruitcut3d.cutslice/data/imgs/";
    // 相片文件夹目录
    public static final String PHOTO_DIR = "photos";
    //data包名(压缩包)
    public static final String DATA_PACKAGE_NAME = "/data/data/com.fruitslice3d.fruitcut3d.cutslice/files/data.zip";


    private DataPackageManager() {
        try {
            // Any exception here is only printed, so construction itself never fails because of
            // it.
            getKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取DataPackageManager单例，第一次使用的时候创建
     */
    public static DataPackageManager getInstance() {
        // The instance is created on the first call and the same object is returned afterwards.
        if (_instance == null) {
            _instance = new DataPackageManager();
        }
        return _instance;
    }

    /**
     * 解压数据包
     */
    public void unpackDataPackageFromAssets() throws IOException {
        extractSelectFilesWithInputStream();
    }

    /**
     * 解压数据包中带扩展名的文件
     */
    public void extractSelectFilesWithInputStream() throws IOException {
        ZipInputStream is = null;
        OutputStream os = null;
        try {
            ZipFile zipFile = new ZipFile(DATA_PACKAGE_NAME);
            // The password is set only when the archive reports encryption, so plain archives are
            // read without one.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            }
            Iterator i = zipFile.getFileHeaders().iterator();
            while (i.hasNext()) {
                FileHeader fileHeader = (FileHeader) i.next();
                if (fileHeader != null) {
                    String zipEntryName = fileHeader.getFileName();
                    // Entries whose names have no dot are skipped, so "data/imgs/a.png" is
                    // extracted but a bare "imgs/" directory entry is not.
                    if (!zipEntryName.contains(".")) {
                        Thread.sleep(10);
                        continue;
                    }

                    File desFile = new File(DATA_PACKAGE_DIR + zipEntryName);
                    // Canonical paths resolve "..", so an entry such as "../x.txt" lands outside
                    // the base and is skipped.
                    if (!isInsideDir(new File(DATA_PACKAGE_DIR), desFile)) {
                        continue;
                    }
                    if (fileHeader.isDirectory()) {
                        desFile.mkdirs();
                        continue;
                    }

                    // FileOutputStream cannot create missing parent directories, so they are made
                    // first.
                    File parent = desFile.getParentFile(); //创建父目录
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    is = zipFile.getInputStream(fileHeader);
                    os = new FileOutputStream(desFile);
                    int ch = 0;
                    byte[] buff = new byte[BUFF_SIZE];
                    // read returns up to 4096 bytes, or -1 at the end; writing only ch bytes keeps
                    // a short final block from being padded.
                    while ((ch = is.read(buff)) != -1) {
                        os.write(buff, 0, ch);
                    }

                    // The streams are nulled after closing so the finally block does not close
                    // them a second time.
                    is.close();
                    is = null;
                    os.close();
                    os = null;
                    UnzipUtil.applyFileAttributes(fileHeader, desFile);
                    Thread.sleep(10);
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            // The first failure ends the loop and reaches the caller. Files already written stay.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            // A failed entry leaves its streams open; they are closed here.
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close(true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void getKey() throws Exception {
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator is appended before the prefix test so that a base "/a/b" does not accept a
        // sibling path such as "/a/bc/x".
        return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * 取得图片目录路径
     */
    public String getPhotoDirAbsolutePath() {
        // The result ends in a separator, so a file name can be appended to it directly.
        return DATA_PACKAGE_DIR + PHOTO_DIR + File.separator;
    }


}
