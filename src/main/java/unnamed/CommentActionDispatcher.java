/*
 * Groups handler pairs by their data's type in a concurrent map and leaves choosing a pair for an
 * action to subclasses. dispatch runs the chosen pair's handler and returns its result, or false
 * when findHandler finds none.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CommentActionDispatcher<T extends CommentAction> {

    protected Map<String, List<CommentHandlerPair>> handlerMap = new ConcurrentHashMap<>();

    public void register(CommentHandlerPair pair) {
        List<CommentHandlerPair> pairList = handlerMap.get(pair.getData().getType());
        if(pairList == null) {
            pairList = new ArrayList<>();
        }
        // Inserting at index 0 puts the most recent registration first in its type's list, ahead
        // of earlier ones.
        pairList.add(0, pair);
        handlerMap.put(pair.getData().getType(), pairList);
    }

    public boolean dispatch(Context context, int id, T action) {
        CommentHandlerPair pair = findHandler(action);
        return pair != null ? pair.getHandler().handle(context, id, action) : false;
    }

    public void clear() {
        handlerMap.clear();
    }

    protected abstract CommentHandlerPair findHandler(T action);
}
