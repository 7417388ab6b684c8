/*
 * Base holder that keeps one view for subclasses to use.
 */
package unnamed;

public class ViewWrapper<V extends BaseView> {
    protected final V view;

    public ViewWrapper(V view) {
        this.view = view;
    }
}
