/*
 * Lets a view be handed the presenter of type T that drives it.
 */
package unnamed;

/**
 * 视图层基接口。继承自它的方法都是可以通过表现层对象访问的。
 */
public interface BaseView<T extends BasePresenter> {
    void setPresenter(T presenter);
}
