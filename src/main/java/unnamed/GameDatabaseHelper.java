/*
 * Opens the SQLite database "database.db" through SQLiteAssetHelper at schema version 25.
 */
package unnamed;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class GameDatabaseHelper extends SQLiteAssetHelper {

    private static final int DATABASE_VERSION = 25;

    public GameDatabaseHelper(Context context) {
        super(context, "database.db", null, DATABASE_VERSION);
    }
}
