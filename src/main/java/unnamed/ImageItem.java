package unnamed;

public class ImageItem {
    public long id;
    public String folderPath;
    public long size;
    public int height;
    public int width;
    public int duration;
    public String uri;
    public String thumbnail;
    public String mimeType;
    public String displayName;
    public long dateModified;
    public String folderName;
    public String bucketId;
    public String title;
    public String description;
    public long dateTaken;
    public String cacheKey;
    /**
     * Degrees the picture is turned by, read from its EXIF data when it is inserted into a post.
     */
    public int rotation;
    /**
     * 1-based position in the current selection; 0 means not selected.
     */
    public int selectedIndex = 0;

    public ImageMeta meta;
}
