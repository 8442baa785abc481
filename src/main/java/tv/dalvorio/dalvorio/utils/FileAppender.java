/*
 * Appends the contents of several files, in array order, to the end of a target file.
 */
package tv.dalvorio.dalvorio.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileAppender {
    private final String target;
    private final String[] appendee;

    /**
     * @param target   需要追加到的文件
     * @param appendee 依次追加到target末尾的文件
     */
    public FileAppender(String target, String[] appendee) {
        this.target = target;
        this.appendee = appendee;
    }

    public void append() {
        try {
            byte[] buffer = new byte[8672];

            // Mode rw creates the target if it is missing; seeking to its length makes writes
            // append rather than overwrite.
            try (RandomAccessFile t = new RandomAccessFile(target, "rw")) {
                t.seek(t.length());
                for (String s : appendee) {
                    // An IOException, such as a missing source, stops all later sources and is
                    // only logged; bytes already written remain.
                    try (FileInputStream fis = new FileInputStream(s)) {
                        for (int length; (length = fis.read(buffer)) > 0; ) {
                            t.write(buffer, 0, length);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
