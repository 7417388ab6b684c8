/*
 * Base spec whose defaults are an empty tag, not inline, no label, index -1 and level -1, which
 * buildIndex never indexes.
 */
package unnamed;

public class RichItemSpec {
	public String getTag() {
		return "";
	}
	
	public boolean isInline() {
		return false;
	}

    public String getLabel() {
        return null;
    }

	int getLevel(int type) {
        return -1;
    }

    public int findIndex(String id) {
        return -1;
    }
}
