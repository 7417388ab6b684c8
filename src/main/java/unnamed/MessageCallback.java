package unnamed;

/**
 * 表示状态信息回调接口
 */
public interface MessageCallback {
    /**
     * 状态码回调
     * @param status 状态码
     */
    void onCode(int status);

    /**
     * 状态码、参数信息回调
     * @param status 状态码
     * @param data 回传参数
     */
    void onCodeValue(int status, int data);

    /**
     * 状态码、描述信息回调
     * @param status 状态码
     * @param msg 状态描述信息
     */
    void onCodeMessage(int status, String msg);

    /**
     * 可根据状态码获得相应的描述信息
     * @param status 状态码
     * @return 相应描述信息
     */
    String getMessageFor(int status);
}
