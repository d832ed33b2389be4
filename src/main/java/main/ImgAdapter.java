package main;

import java.io.File;

/**
 * Implementations take one image file and return the adapted file.
 */
public interface ImgAdapter {  //图片适配器


    /**
     *
     * @param file 适配目标 图片
     * @return 适配后的图片
     */
    public File DoAdapte(File file);

}
