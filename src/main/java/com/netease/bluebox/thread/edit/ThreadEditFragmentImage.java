/*
 * Shows the images being uploaded for a thread post as a vertical list, one row per entry the
 * presenter reports, each with its upload state, a retry button when it failed and a delete
 * button. The presenter reaches the fragment through presenterListener: its setPresenter call
 * stores the presenter that the adapter reads for count and row data, and its upload callbacks
 * refresh the whole list. onCreateView must run before any callback or setDraftText, since those
 * use the adapter it creates. bindModel stores the model, registers the host callback and pushes
 * the hint and publish-button state to it.
 */
package com.netease.bluebox.thread.edit;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.view.XRecyclerView;

import unnamed.BasePresenter;
import unnamed.ImageEditContract;
import unnamed.ImageHelper;
import unnamed.Logger;
import unnamed.MessageCallback;

public class ThreadEditFragmentImage extends ThreadEditFragmentBase {

    @Bind(R.id.imagelist)
    XRecyclerView mGroupList;
    /**
     * Set only through presenterListener.setPresenter; the adapter dereferences it for every count
     * and row, so it must be set before the list is laid out.
     */
    ImageEditContract.ImageEditorPresenter presenter;

    /**
     * Hands out the inner view object rather than this fragment, so presenter events go to
     * presenterListener.
     */
    @Override
    public ImageEditContract.ImageEditorView getEditData() {
        return presenterListener;
    }

    @Override
    public boolean selectGroup(boolean b) {
        return true;
    }

    /**
     * Keeps the host's publish button disabled with empty text; does nothing until a listener is
     * set.
     */
    @Override
    public void updatePublishButton() {
        if (null != listener) {
            listener.setPublishButton("", false);
        }
    }

    @Override
    public void showGroupHint() {
        if (null != listener) {
            listener.showHint("上传失败图片");
        }
    }


    /**
     * The text is not used; every row is simply rebound, which needs the adapter from
     * onCreateView.
     */
    @Override
    public void setDraftText(String text) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_thread_image, container, false);
        // Must come before the next line, since mGroupList stays null until the binder fills it.
        ButterKnife.bind(this, root);
        mGroupList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Holds no data of its own; count and rows are read from presenter whenever the list asks.
        adapter = new ImageAdapter();
        mGroupList.setAdapter(adapter);
        return root;
    }

    private MessageCallback model;

    /**
     * The listener is set first because showGroupHint and updatePublishButton silently skip a null
     * listener.
     */
    public void bindModel(MessageCallback model, Callback listener) {
        this.model = model;
        setListener(listener);
        showGroupHint();
        updatePublishButton();
    }

    private ImageAdapter adapter;

    /**
     * Success and failure both rebind every row rather than only the row for localUrl.
     */
    ImageEditContract.ImageEditorView presenterListener = new ImageEditContract.ImageEditorView() {
        @Override
        public void setPresenter(ImageEditContract.ImageEditorPresenter presenter) {
            bindPresenter((ImageEditContract.ImageEditorPresenter) presenter);
        }

        public void bindPresenter(ImageEditContract.ImageEditorPresenter tmpPresenter) {
            presenter = tmpPresenter;
        }

        @Override
        public void onUploadProgress(String localUrl, int status, int step) {
            // Progress is only logged; rows change only on success or failure.
            Logger.log("upload:" + localUrl + "====" + status + "/" + step);
        }

        @Override
        public void onUploadSuccess(String localUrl, ImageFile imageFile) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onUploadFailed(String localUrl) {
            adapter.notifyDataSetChanged();
        }
    };


    /**
     * Raw adapter: holders arrive as the base type and are cast in onBindViewHolder, which holds
     * because createHolder is their only source.
     */
    class ImageAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ImageViewHolder) holder, position);
        }

        public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
            View picList = View.inflate(parent.getContext(), R.layout.item_thread_image, null);
            return new ImageViewHolder(picList);
        }

        public void bindHolder(ImageViewHolder holder, int position) {
            // Captured final so the click listeners below act on the entry bound now; each later
            // bind replaces them on a reused holder.
            final ImageEditContract.ImageUploadState upload = presenter.getImageInfo(position);
            ImageHelper.loadImageDefault(holder.icon, upload.imageFile.url);
            // -1 and 3 wait for upload, 1 failed, anything else is shown as uploading
            switch (upload.state) {
                case -1:
                case 3:
                    holder.errorText.setText("等待上传");
                    holder.retryButton.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    if (!TextUtils.isEmpty(upload.errorMessage)) {
                        holder.errorText.setText(upload.errorMessage);
                    }
                    holder.retryButton.setVisibility(View.VISIBLE);
                    holder.retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry is keyed by the entry's url, and the list is refreshed right
                            // away to show whatever state the presenter now reports.
                            presenter.retryImage(upload.url);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    break;
                case 2:
                    holder.errorText.setText("上传中");
                    holder.retryButton.setVisibility(View.INVISIBLE);
                    break;
                default:
                    holder.errorText.setText("上传中");
                    holder.retryButton.setVisibility(View.INVISIBLE);
                    break;
            }
            // Delete only forwards the url to the host; the row is not removed here.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.showError(upload.url);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return presenter.getCount();
        }
    }

    /**
     * Looks up the four row views once per inflated row so each bind reuses them.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView icon;
        private TextView errorText;
        private TextView retryButton;
        private TextView deleteButton;

        public ImageViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            errorText = (TextView) itemView.findViewById(R.id.error);
            retryButton = (TextView) itemView.findViewById(R.id.retry);
            deleteButton = (TextView) itemView.findViewById(R.id.delete);
        }
    }

    /**
     * Returns null.
     */
    @Override
    public String getPageName() {
        return null;
    }
}
