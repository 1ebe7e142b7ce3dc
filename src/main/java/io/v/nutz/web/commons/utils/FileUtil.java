/*
 * Thin wrappers over Hutool file utilities for zipping a directory's contents and deleting
 * recursively.
 */
package io.v.nutz.web.commons.utils;

import cn.hutool.core.util.ZipUtil;

import java.io.File;

public class FileUtil {

    /**
     * 把 srcDir 下的文件压缩为 destDir/zipFileName；destDir 不存在时创建，srcDir 为空时得到空压缩包
     */
    public static void compressToZip(String srcDir, String destDir, String zipFileName) {
        File zipFile = new File(destDir, zipFileName);
        cn.hutool.core.io.FileUtil.mkdir(destDir);
        // With false, srcDir itself is not added as a top-level entry; each of its direct children
        // goes into the zip as given by listFiles.
        ZipUtil.zip(zipFile, false, new File(srcDir).listFiles());
    }

    /**
     * 递归删除目录（或文件）
     */
    public static void deleteDir(File dir) {
        cn.hutool.core.io.FileUtil.del(dir);
    }
}
