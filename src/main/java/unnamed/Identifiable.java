package unnamed;

/**
 * An item that can tell its identity, for example to find it again in a list.
 */
public interface Identifiable {
    Object getId();
}
