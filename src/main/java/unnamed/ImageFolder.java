package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个媒体文件夹的实体
 */
public class ImageFolder {
    /**
     * 文件夹的名称
     */
    public String name;
    /**
     * 封面图的路径
     */
    public String coverPath;
    /**
     * 包含的图片集合
     */
    public List<ImageItem> images = new ArrayList<>();
}
