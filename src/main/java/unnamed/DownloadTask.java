/*
 * Copies a local source file, given as a file URI, to a destination on a background thread,
 * resuming from however many bytes the destination already holds. start resets the state and
 * launches the worker. The worker checks the source's existence, size and MD5, picks the target
 * file, makes its directory and checks free space, then copies in 8 KiB chunks. pause and cancel
 * set command, which the copy loop polls between chunks. resume starts a fresh worker that reuses
 * the earlier target through state.localUri, and callers read progress through getState, which
 * returns a copy.
 */
package unnamed;

import android.net.Uri;

import com.netease.bluebox.download.Helpers;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadTask {
    private String sourceUri;
    private String destinationPath;

    /**
     * When false, or when the path ends in a slash, a free variant of the target name is probed
     * for instead of overwriting.
     */
    private boolean useExactPath = false;
    /**
     * -1 skips the size check.
     */
    private long expectedSize = -1;
    /**
     * Empty or unset skips the MD5 check.
     */
    private String expectedMd5;

    /**
     * Written by the worker and read through getState. As set in this class, 1 is pending, 2
     * copying, 4 paused, 8 finished, 16 failed and 128 cancelled.
     */
    private DownloadState state = new DownloadState();

    /**
     * Replaced by startThread once the previous worker has ended.
     */
    private Thread workerThread;
    /**
     * 0 means run, 1 pause and 2 cancel; it is set from the caller's thread and polled by the copy
     * loop.
     */
    private int command = 0;

    public static class DownloadState {
        public int state;
        public long totalBytes;
        public long downloadedBytes;
        public String localUri;
        public int errorCode;
        public String errorMessage;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public void reset() {
            state = 1;
            totalBytes = 0L;
            downloadedBytes = 0L;
            localUri = null;
            errorCode = 0;
            errorMessage = null;
        }

        /**
         * Field-by-field snapshot; clone returns the same thing.
         */
        public DownloadState copy() {
            DownloadState copy = new DownloadState();
            copy.state = this.state;
            copy.totalBytes = this.totalBytes;
            copy.downloadedBytes = this.downloadedBytes;
            copy.localUri = this.localUri;
            copy.errorMessage = this.errorMessage;
            copy.errorCode = this.errorCode;
            return copy;
        }
    }

    /**
     * Returns a copy, so callers cannot change the worker's state.
     */
    public DownloadState getState() {
        return state.copy();
    }

    /**
     * Builds a worker only if none is alive, so repeated calls during a copy do nothing.
     */
    private void startThread() {
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checks run in order, and the first failure sets status 16 with its code:
                    // 3004 for a missing source, 3001 for size, 3005 for MD5, 3007 for the target
                    // or its directory, and 3006 for space.
                    File srcFile = CommonUtils.parseUriToFile(sourceUri);
                    if (!fileExists(srcFile)) {
                        state.state = 16;
                        state.errorCode = 3004;
                        state.errorMessage = "file not found : " + sourceUri;
                        return;
                    }
                    if (!sizeMatches(srcFile)) {
                        state.state = 16;
                        state.errorCode = 3001;
                        state.errorMessage = String.format("target size = %d, actual size = %d",
                                expectedSize, srcFile.length());
                        return;
                    }
                    if (!md5Matches(srcFile)) {
                        state.state = 16;
                        state.errorCode = 3005;
                        state.errorMessage = "target Md5 = " + expectedMd5;
                        return;
                    }
                    File destFile = resolveTargetFile(srcFile);
                    if (destFile == null) {
                        state.state = 16;
                        state.errorCode = 3007;
                        state.errorMessage = "localuri = " + state.localUri + " destinationPath = " + destinationPath;
                        return;
                    }
                    String destDir = CommonUtils.getParentDirPath(destFile.getAbsolutePath());
                    if (!CommonUtils.ensureDirectory(destDir)) {
                        state.state = 16;
                        state.errorCode = 3007;
                        state.errorMessage = "createDir Failed, File path = " + destFile.getAbsolutePath();
                        return;
                    }
                    if (!hasEnoughSpace(srcFile, destFile)) {
                        state.state = 16;
                        state.errorCode = 3006;
                        state.errorMessage = "insufficient space";
                        return;
                    }
                    // downloadedBytes starts at the target's current length, matching the number
                    // of bytes copyToTarget skips in the source.
                    state.state = 2;
                    state.localUri = Uri.fromFile(destFile).toString();
                    state.downloadedBytes = destFile.length();
                    state.totalBytes = srcFile.length();
                    copyToTarget(srcFile, destFile);
                }
            });
        }
        if (!workerThread.isAlive()) {
            // Priority 4 is one below Thread.NORM_PRIORITY. Status 1 and command 0 are set before
            // start so that a pause or cancel left over from a previous run does not stop the new
            // worker.
            workerThread.setPriority(4);
            state.state = 1;
            command = 0;
            workerThread.start();
        }
    }

    /**
     * reset clears localUri, so a fresh start picks a new target instead of appending to the old
     * one.
     */
    public void start() {
        state.reset();
        startThread();
    }

    /**
     * With no live worker the pause takes effect directly; otherwise the loop sees command 1 and
     * sets 4 at the next chunk.
     */
    public void pause() {
        if (state.state == 2
                || state.state == 1) {
            if (workerThread == null || !workerThread.isAlive()) {
                state.state = 4;
            } else {
                command = 1;
            }
        }
    }

    /**
     * Only a paused task resumes; the new worker keeps state.localUri and appends to that file.
     */
    public void resume() {
        if (state.state == 4) {
            startThread();
        }
    }

    /**
     * Also deletes the target at localUri, if one was chosen.
     */
    public void cancel() {
        if (workerThread == null || !workerThread.isAlive()) {
            state.state = 128;
        } else {
            command = 2;
        }
        deleteTarget();
    }

    private boolean fileExists(File file) {
        return file != null && file.exists();
    }

    private boolean sizeMatches(File file) {
        return expectedSize == -1 || file.length() == expectedSize;
    }

    private boolean md5Matches(File file) {
        return CommonUtils.isEmpty(expectedMd5)
                || FileHasher.computeMd5(file).equals(expectedMd5);
    }

    /**
     * Only the remaining bytes need free space: a 100 MB source with 40 MB already copied needs 60
     * MB.
     */
    private boolean hasEnoughSpace(File srcFile, File destFile) {
        return Helpers.getAvailableBytes(Helpers.createStatFs(destFile.getAbsolutePath()))
                >= srcFile.length() - destFile.length();
    }

    /**
     * Prefers the target from an earlier run; otherwise it derives one from destinationPath.
     * Non-exact or slash-ending paths probe name, 1-name, 2-name and so on, and return null after
     * 999999 taken names; a slash-ending path uses the source's name. An empty destinationPath
     * with no earlier target gives null.
     */
    private File resolveTargetFile(File srcFile) {
        File result = null;
        if (!CommonUtils.isEmpty(state.localUri)) {
            result = CommonUtils.parseUriToFile(state.localUri);
        } else if (!CommonUtils.isEmpty(destinationPath)) {
            // 非精确路径或路径以目录结尾时，在目录中寻找可用的文件名
            if (!useExactPath || destinationPath.endsWith("/")) {
                String fileName;
                String dirPath;
                if (!destinationPath.endsWith("/")) {
                    fileName = CommonUtils.getFileName(destinationPath);
                    dirPath = CommonUtils.getParentDirPath(destinationPath);
                } else {
                    fileName = srcFile.getName();
                    dirPath = destinationPath;
                }
                // 重复的文件名变成 1-file， 2-file，...
                for (int i = 0; i < 999999; i++) {
                    String prefix = (i == 0) ? "" : String.valueOf(i) + "-";
                    result = new File(dirPath + prefix + fileName);
                    if (result != null && !result.exists()) {
                        return result;
                    }
                }
                return null;
            } else {
                result = new File(destinationPath);
                // A fresh run replaces any file already at the exact path.
                if (result.isFile()) {
                    result.delete();
                }
            }
        }
        return result;
    }

    private void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void deleteTarget() {
        if (!CommonUtils.isEmpty(state.localUri)) {
            File file = CommonUtils.parseUriToFile(state.localUri);
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Skips as many source bytes as the target already holds and appends the rest in 8 KiB chunks.
     * It ends with status 8 at the end of the source, 4 or 128 on a command, or 16 with 3002,
     * 3003, 3004 or 3007 on an error.
     */
    private void copyToTarget(File srcFile, File destFile) {
        FileInputStream srcStream;
        try {
            srcStream = new FileInputStream(srcFile);
        } catch (FileNotFoundException e) {
            state.state = 16;
            state.errorCode = 3004;
            state.errorMessage = "file not found : " + sourceUri;
            return;
        }
        try {
            long delta = destFile.length();
            // skip may return fewer bytes than asked, so this loops until the whole offset is
            // passed.
            while (delta > 0) {
                long skipped = srcStream.skip(delta);
                if (skipped == -1) {
                    state.state = 16;
                    state.errorCode = 3002;
                    state.errorMessage = "to skip : " + state.downloadedBytes +
                            ", skipped : " + (state.downloadedBytes - delta);
                    closeQuietly(srcStream);
                    return;
                }
                delta -= skipped;
            }
        } catch (IOException e) {
            state.state = 16;
            state.errorCode = 3002;
            state.errorMessage = e.getMessage();
            closeQuietly(srcStream);
            return;
        }

        FileOutputStream destStream = null;
        try {
            // Append mode keeps the bytes already copied by an earlier run.
            destStream = new FileOutputStream(destFile, true);
        } catch (FileNotFoundException e) {
            state.state = 16;
            state.errorCode = 3007;
            state.errorMessage = "output stream create failed, desFile = " + destFile.getAbsolutePath();
            closeQuietly(srcStream);
            closeQuietly(destStream);
            return;
        }

        byte[] buffer = new byte[8192];
        int bytesRead;
        while (true) {
            if (command == 1) {
                state.state = 4;
                break;
            }
            if (command == 2) {
                state.state = 128;
                break;
            }

            try {
                if ((bytesRead = srcStream.read(buffer)) != -1) {
                    state.downloadedBytes += bytesRead;
                    destStream.write(buffer, 0, bytesRead);
                } else {
                    state.state = 8;
                    break;
                }
            } catch (IOException e) {
                state.state = 16;
                state.errorCode = 3003;
                state.errorMessage = e.getMessage();
                closeQuietly(srcStream);
                closeQuietly(destStream);
                break;
            }
        }

        closeQuietly(srcStream);
        closeQuietly(destStream);
    }

    public DownloadTask setSourceUri(String uri) {
        sourceUri = uri;
        return this;
    }

    public String getSourceUri() {
        return sourceUri;
    }

    /**
     * 目标路径，以"/"结尾时视为目录。非精确路径时，重名文件以1-NAME, 2-NAME ...重试。
     */
    public DownloadTask setDestinationPath(String path) {
        destinationPath = path;
        return this;
    }

    public DownloadTask setExpectedSize(long expectedSize) {
        this.expectedSize = expectedSize;
        return this;
    }

    /**
     * 是否把不以"/"结尾的目标路径直接当作文件路径使用。
     */
    public DownloadTask setUseExactPath(boolean useCustom) {
        this.useExactPath = useCustom;
        return this;
    }

}
