/*
 * Couples an action's data with its handler; the dispatcher files the pair under the data's type
 * and calls the handler when dispatching.
 */
package unnamed;

public class CommentHandlerPair {

    protected CommentActionData data;
    protected CommentActionHandler handler;

    public CommentHandlerPair(CommentActionData data, CommentActionHandler handler) {
        this.data = data;
        this.handler = handler;
    }

    public CommentActionData getData() {
        return data;
    }

    public CommentActionHandler getHandler() {
        return handler;
    }
}
