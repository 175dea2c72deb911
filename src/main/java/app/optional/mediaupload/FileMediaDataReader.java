/*
 * Lets the uploader read a local file by offset through TTMediaDataReader. open creates one
 * read-only RandomAccessFile and records the file length, read seeks and fills the caller's
 * buffer, and close releases the handle so a later open starts over. getValue reports the length
 * for key 0, calling open first when no length is recorded yet. The id arguments are ignored, so
 * an instance serves only its own path.
 */
package app.optional.mediaupload;

import com.ss.ttuploader.TTMediaDataReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import timber.log.Timber;

public class FileMediaDataReader implements TTMediaDataReader {
    public static final int RESULT_OK = 0;
    public static final int RESULT_OPENED = 1;
    public static final int RESULT_ERROR = -1;

    /**
     * Shares the value 0 with RESULT_OK.
     */
    public static final int RESULT_CLOSED = 0;

    private String path;
    private RandomAccessFile randomAccessFile;
    private long fileSize;

    public FileMediaDataReader(String path) {
        this.path = path;
    }

    @Override
    public int open(int id) {
        // 如果文件已经打开了的话则返回
        if (randomAccessFile != null) {
            return RESULT_OPENED;
        }

        File file = new File(path);
        if (file.exists() && file.isFile()) {
            try {
                // The file is only read, so it is opened in "r" mode.
                randomAccessFile = new RandomAccessFile(file, "r");  //二进制读取
            } catch (Throwable throwable) {
                randomAccessFile = null;
                return RESULT_ERROR;
            }
            fileSize = file.length();
            return RESULT_OPENED;
        } else {
            return RESULT_ERROR;
        }
    }

    @Override
    public int read(int id, long position, byte[] buffer, int count) {
        if (randomAccessFile == null) {
            return RESULT_ERROR;
        }

        // A position at or past the recorded length reads nothing and returns 0, e.g. position 100
        // in a 100-byte file.
        if (position >= fileSize) {
            return RESULT_OK;
        }

        try {
            randomAccessFile.seek(position); //从开头偏移
            return randomAccessFile.read(buffer, 0, count); //读出来的数据存到缓冲区中去
        } catch (Throwable e) {
            Timber.tag("MediaUpload").e(e.getLocalizedMessage());
            return RESULT_ERROR;
        }
    }

    @Override
    public int close(int id) {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                Timber.tag("MediaUpload").e(e.getLocalizedMessage());
            }
            randomAccessFile = null;
        }
        return RESULT_CLOSED;
    }

    @Override
    public long getValue(int id, int key) {
        // Lets getValue work before open; an empty file keeps the length at 0, so each later call
        // invokes open again.
        if (fileSize <= 0) {
            open(id);
        }

        // key 0 asks for the file size
        switch (key) {
            case 0:
                return fileSize;
            default:
                return 0;
        }
    }
}
