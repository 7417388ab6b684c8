/*
 * Pairs a wrapped view with the PayEnvironment host that subclasses can reach.
 */
package unnamed;

public class HostedViewWrapper<V extends BaseView> extends ViewWrapper<V> {

    protected final PayEnvironment host;

    public HostedViewWrapper(PayEnvironment host, V view) {
        super(view);
        this.host = host;
    }
}
