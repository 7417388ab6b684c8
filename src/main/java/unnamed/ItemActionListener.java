/*
 * Callback that receives a view, the item it belongs to and optional extra payload arguments.
 */
package unnamed;

import android.view.View;

public interface ItemActionListener<T> {

    void onItemAction(View v, T item, Object... payload);

}
