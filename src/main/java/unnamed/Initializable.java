package unnamed;

/**
 * A stored item that sets itself up when made.
 */
public interface Initializable {
    void init();
}
