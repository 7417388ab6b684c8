/*
 * Builds file names that stay unique across repeated downloads of the same item.
 */
package unnamed;

import java.util.UUID;

/**
 * Names for downloaded files.
 */
public class FileNameUtils {

    /**
     * A new unique name for the download of the item with this id (a game id, or a negative id
     * for the app's own packages): the id followed by a random UUID.
     */
    public static String generateFileName(int id) {
        // Removing the dashes leaves 32 hex digits, so id 12 gives "12_" followed by 32 hex
        // digits.
        return id + "_" + UUID.randomUUID().toString().replace("-", "");
    }
}
