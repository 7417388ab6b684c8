/*
 * Immutable result of a failed share; toString puts the three fields on one line and prints null
 * for absent text.
 */
package unnamed;

/**
 * Why a share failed: the sharing app's error code, its message and any detail it gave.
 */
public class ShareError {
    public final int code;
    public final String message;
    public final String detail;

    public ShareError(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "code=" + code + ", message=" + message + ", detail=" + detail;
    }
}
