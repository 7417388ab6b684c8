/*
 * Serves as the shared base of the thread-editing fragments. Subclasses must set the publish
 * button state, show a group hint and handle group selection, and they report back to the host
 * through the Callback stored by setListener. onPrepare, getEditData and setDraftText are empty
 * defaults; getEditData returns null unless a subclass overrides it. Each lifecycle override calls
 * the superclass first and then logs the concrete class name with the event, so the debug log
 * shows each subclass's callback order.
 */
package com.netease.bluebox.thread.edit;

import com.netease.bluebox.fragment.BaseFragment;

import unnamed.ImageEditContract;
import unnamed.Logger;

public abstract class ThreadEditFragmentBase extends BaseFragment {
    protected Callback listener;

    public void onPrepare() {
    }

    public ImageEditContract.ImageEditorView getEditData() {
        return null;
    }

    public void setDraftText(String draftContent) {

    }
    
    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public abstract void updatePublishButton();

    public abstract void showGroupHint();

    public abstract boolean selectGroup(boolean single);
    
    public interface Callback {
        void onGroupSelected(int groupId, boolean single);

        void showHint(String content);

        void setPublishButton(String content, boolean enable);

        void showError(String content);
        
        void onCancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(getClass().toString() + " onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(getClass().toString() + " onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(getClass().toString() + " onDestroy");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(getClass().toString() + " onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(getClass().toString() + " onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(getClass().toString() + " onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug(getClass().toString() + " onDetach");
    }
}
