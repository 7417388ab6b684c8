package unnamed;

/**
 * 简单的前置条件检查。
 */
public final class Preconditions2 {
    /**
     * 检查非空。
     *
     * @param reference 待检查的对象
     * @param <T>       对象类型
     * @return 本身。
     * @throws NullPointerException 空时
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Throws on the first null element, with no message. An empty argument list passes.
     */
    public static void checkAllNotNull(Object... objects) {
        for (Object object : objects) {
            if (object == null) {
                throw new NullPointerException();
            }
        }
    }

    /**
     * 检查非空。
     *
     * @param reference    待检查的对象
     * @param errorMessage 错误消息
     * @param <T>          对象类型
     * @return 本身。
     * @throws NullPointerException 空时
     */
    public static <T> T checkNotNull(T reference, String errorMessage) {
        // Returns the same reference, so the check can wrap an assignment.
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    /**
     * 检查布尔表达式。
     *
     * @param expression   需要为true的表达式
     * @param errorMessage 错误信息。
     * @throws IllegalArgumentException 当表达式为false.
     */
    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
