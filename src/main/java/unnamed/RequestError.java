/*
 * Holds an error code, message and optional cause, built through the static factories; the fields
 * are set only by createWithCause or subclass code.
 */
package unnamed;

/**
 * 封装了所有的请求错误
 */
public class RequestError {
    
    /**
     * Both factories always assign the code, so -1 remains only when nothing sets it.
     */
    protected int code = -1;
    protected String message;
    protected Throwable cause;
    
    /**
     * 错误码，默认为-1
     */
    public int getCode() {
        return code;
    }
    
    /**
     * 错误信息
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * 创建一个请求错误对象
     * 
     * @param code 错误码
     * @param message 错误信息
     */
    public static RequestError create(int code, String message) {
        return createWithCause(code, message, null);
    }
    
    /**
     * 创建一个请求错误对象
     * 
     * @param code 错误码
     * @param message 错误信息
     * @param t 异常
     */
    public static RequestError createWithCause(int code, String message, Throwable t) {
        RequestError error = new RequestError();
        error.code = code;
        error.message = message;
        error.cause = t;
        
        return error;
    }
    
    @Override
    public String toString() {
        // Produces, for example, Error:timeout(408): when the message is timeout, the code 408 and
        // there is no cause; a null message prints as nothing.
        StringBuilder builder = new StringBuilder();
        builder.append("Error:");
        builder.append(message == null ? "" : message);
        builder.append("(");
        builder.append(code);
        builder.append(")");
        builder.append(":");
        builder.append((cause == null ? "" : cause.toString()));
        
        return builder.toString();
    }
}
