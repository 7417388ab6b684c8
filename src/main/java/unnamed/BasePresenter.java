package unnamed;

/**
 * 表现层接口，仅作为基类。
 */
public interface BasePresenter {
    /**
     * 开始。
     */
    void start();

    /**
     * 结束。
     */
    void stop();
}
