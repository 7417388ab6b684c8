/*
 * Ties an object to the store row it came from. Both fields are transient, so serialization skips
 * them, and rowId -1 marks an object never read from the store.
 */
package unnamed;

/**
 * An object kept in AppDataStore: one row of the table named after its class. An object read
 * from the store remembers its row, so saving it again updates that row and deleteFromStore
 * removes it.
 */
public class BaseItem {

    transient AppDataStore store;
    transient long rowId = -1;

    public void deleteFromStore() {
        if (store == null || rowId < 0) {
            throw new IllegalStateException("not read from the store");
        }
        store.delete(this);
    }
}
