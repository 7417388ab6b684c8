package unnamed;

/**
 * A stored record that sets its own defaults; its constructor calls initialize() before anything
 * else.
 */
public interface Initializable {
    void initialize();
}
