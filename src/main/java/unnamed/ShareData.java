/*
 * Mutable holder passed to ShareHelper.share; ShareDialog builds one with the content as detail
 * and no image file.
 */
package unnamed;

/**
 * What one share sends: title, description, the local path of the share image and the link.
 */
public class ShareData {
    public String title;
    public String detail;
    public String imageFile;
    public String shareUrl;

    public ShareData(String title, String detail, String imageFile, String shareUrl) {
        this.title = title;
        this.detail = detail;
        this.imageFile = imageFile;
        this.shareUrl = shareUrl;
    }
}
