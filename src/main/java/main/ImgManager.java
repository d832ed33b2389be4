/*
 * Uploads local image files to the server one at a time, each as a blocking POST of the raw file
 * bytes. An optional ImgAdapter may swap in another file to send, while the name in the query
 * stays the original's.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ImgManager {

    // 逐个上传图片文件（先经适配器处理），图片名放在地址中
    public static void ImageTrans(ArrayList<String> imgs, ImgAdapter adapter, OkHttpClient client) {
        final MediaType IMG = MediaType.parse("application/octet-stream");
        for (String img : imgs) {
            File file = new File(img);
            if (adapter != null) {
                // Only the bytes sent change; the upload name below still comes from img.
                file = adapter.DoAdapte(file);
            }
            try {
                RequestBody body = RequestBody.create(IMG, Files.readAllBytes(file.toPath()));
                Request request = new Request.Builder().url(ShareManager.host + "/upload?name=" + new File(img).getName()).post(body).build();
                client.newCall(request).execute().close();
            } catch (IOException e) {
                // A failed read or request is only logged, and the loop goes on with the next
                // image.
                e.printStackTrace();
                System.out.println("ImgManager: upload failed: " + img);
            }
        }
    }
}
