package unnamed;

/**
 * Base of the records kept in the local AppDataStore (such as UserLikeList); the store reads and
 * writes their fields.
 */
public abstract class BaseItem {
}
