package com.selsanor.vendor.custom;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files into one zip, each under its bare file name. zip() runs on the calling
 * thread, so the zip is complete when it returns.
 */
public class Compress {

    private static final int BUFFER = 2048;

    private String[] _files;
    private String _zipFile;

    public Compress(String[] files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    public void zip() {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(_zipFile));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++) {
                Global.ShowLog("Compress-adding = " + _files[i]);
                BufferedInputStream origin = new BufferedInputStream(new FileInputStream(_files[i]), BUFFER);
                out.putNextEntry(new ZipEntry(new File(_files[i]).getName()));
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
        } catch (Exception e) {
            Global.ShowLog("Compress-error = " + e.getMessage());
        }
    }
}
