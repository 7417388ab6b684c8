/*
 * Single-method interface that supplies one untyped data object through getData.
 */
package unnamed;

/**
 * 数据提供者
 */
public interface DataProvider {

    Object getData();
}
