/*
 * After a download finishes, unpacks the downloaded zip into the folder that holds it, then
 * deletes the zip. A first pass creates folders for directory entries and a second writes each
 * file, with resolveEntry checking every entry path. Any IOException marks the result as failed,
 * but files already written stay and the zip is deleted either way.
 */
package tv.dalvorio.dalvorio.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FXBundleLoader extends FileLoader {

    @Override
    protected boolean onPreFinish(final String result) {
        super.onPreFinish(result);

        boolean succeed = true;
        // Keeps everything up to and including the last slash: /a/b/fx.zip gives /a/b/, while a
        // path with no slash gives an empty string, which resolveEntry treats as the current
        // directory.
        final String UNZIP_DEST = result.substring(0, result.lastIndexOf('/') + 1);

        // An empty .nomedia file tells the Android media scanner to skip this folder; failure to
        // create it is only logged.
        File noMedia = new File(UNZIP_DEST + ".nomedia");
        try {
            noMedia.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            is = new FileInputStream(result);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    String filename = ze.getName();
                    File fmd = resolveEntry(UNZIP_DEST, filename);
                    fmd.mkdirs();
                }

                zis.closeEntry();
            }

            zis.close();
            is.close();

            is = new FileInputStream(result);
            zis = new ZipInputStream(new BufferedInputStream(is));
            byte[] buffer = new byte[1024];

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                if (ze.isDirectory()) continue;
                File outFile = resolveEntry(UNZIP_DEST, filename);
                File parent = outFile.getParentFile();
                // Parents are created here too, since a file entry can appear without a matching
                // directory entry.
                if (parent != null) parent.mkdirs();
                fout = new FileOutputStream(outFile);

                for (int count; (count = zis.read(buffer)) != -1; ) {
                    fout.write(buffer, 0, count);
                }


                fout.close();
                // Setting it to null after closing keeps the finally block from closing it again.
                fout = null;
                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            succeed = false;
            e.printStackTrace();
        } finally {
            closeQuietly(fout);
            closeQuietly(zis);
            closeQuietly(is);
        }

        FileUtils.deleteFiles(result);

        return succeed;
    }

    private static File resolveEntry(final String dest, final String name) throws IOException {
        // Compares canonical paths so that entries such as ../x resolve first: with dest /a/b/,
        // ../x becomes /a/x and throws. The added separator stops /a/bc from passing as inside
        // /a/b.
        String basePath = new File(dest.isEmpty() ? "." : dest).getCanonicalPath();
        File file = new File(dest + name);
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry outside target folder: " + name);
        }
        return file;
    }
}
