/*
 * Download handler that resumes a partly written file: addRangeHeader reads the local file's
 * length and asks the server only for the bytes after it.
 */
package unnamed;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * 断点续传
 */
public abstract class FileResumeHandler extends FileAsyncHttpResponseHandler {

    public FileResumeHandler(java.io.File file) {
        super(file);
    }

    private long resumeOffset;
    private boolean resumed;

    /**
     * 根据本地文件已有的长度设置 Range 请求头
     * @param httpUriRequest
     */
    public void addRangeHeader(HttpUriRequest httpUriRequest) {
        if (file.exists()&&file.canWrite()){
            // A missing or unwritable file leaves the offset as it was, which starts at zero.
            resumeOffset = file.length();
        }
        if (resumeOffset > 0) {
            resumed = true;
            // Example: a 1024-byte local file yields "Range: bytes=1024-".
            httpUriRequest.setHeader("Range", "bytes=" +
                    resumeOffset + "-");
        }
    }

}
