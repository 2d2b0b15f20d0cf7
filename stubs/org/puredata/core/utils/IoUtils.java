// Stand-in for Pure Data for Android (libpd), which no registry serves. The one member that
// utw.audio.AudioEngine calls: it unzips the patch resource into a folder.
package org.puredata.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IoUtils {
    /**
     * Returns nothing, where libpd's gives the list of extracted files.
     */
    public static void extractZipResource(InputStream in, File destDir, boolean overwrite) throws IOException {
        byte[] buf = new byte[8192];
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (overwrite || !file.exists()) {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = zin.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    }
                }
            }
        }
    }
}
