/*
 * Immutable settings for a SQLite store, built through Builder: the directory and file name, a
 * schema version, and whether tables are dropped when that version changes. Builder starts from
 * name "default", version 0 and no dropping.
 */
package unnamed;

import java.io.File;

/**
 * Where AppDataStore keeps its SQLite file and which schema version it has.
 */
public class DatabaseConfig {

    final File dir;
    final String name;
    final long version;
    final boolean dropOnVersionChange;

    private DatabaseConfig(Builder builder) {
        this.dir = builder.dir;
        this.name = builder.name;
        this.version = builder.version;
        this.dropOnVersionChange = builder.dropOnVersionChange;
    }

    public File getFile() {
        // With no directory the name is a path of its own, relative to the process's working
        // directory; e.g. dir null and name "default" gives the file "default".
        return dir == null ? new File(name) : new File(dir, name);
    }

    public static class Builder {
        private File dir;
        private String name = "default";
        private long version = 0L;
        private boolean dropOnVersionChange = false;

        public Builder setDir(File dir) {
            this.dir = dir;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * The store holds only cached copies, so on a version change its tables are dropped and
         * made again instead of migrated.
         */
        public Builder withDefaults() {
            this.dropOnVersionChange = true;
            return this;
        }

        public Builder setVersion(long version) {
            this.version = version;
            return this;
        }

        public DatabaseConfig build() {
            return new DatabaseConfig(this);
        }
    }
}
