/*
 * Plain holder of stored picture details, attached to an ImageItem as its meta.
 */
package unnamed;

public class ImageMeta {
    public long id;
    public long size;
    public int height;
    public int width;
    public String path;
    public String thumbnailPath;
    public int orientation;
    public long imageId;
    public int kind;

}
