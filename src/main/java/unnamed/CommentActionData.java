/*
 * Describes an action by a type string, which the dispatcher uses as its registration key, plus
 * attributes, tags and display texts.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public interface CommentActionData {

    String getType();

    List<CommentAttribute> getAttributes();

    ArrayList<String> getTags();

    String getLabel();

    String getHint();

    String getSubtitle();
}
