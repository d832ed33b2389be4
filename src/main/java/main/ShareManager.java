/*
 * Pages through the posts table ten rows at a time over JDBC, downloads each post's images into a
 * local directory on a background thread, and sends new posts and replies to the server as JSON
 * over OkHttp. nextPostBatch moves queryIndex forward and sets end_flag when a page comes back
 * short, and rewind resets both so paging starts over. Download progress is shared with other
 * threads through public fields: transfer_flags[i] turns true once the i-th post of a batch has
 * been handled, and transfer_over once the whole batch is done. Callers that wait on the flags
 * call resetTransferFlags before starting the download.
 */
package main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ShareManager {

	// 服务器与数据库地址，可由系统属性 matchpro.host、matchpro.jdbc 指定
	final static String host = System.getProperty("matchpro.host", "http://203.0.113.10");
	/**
	 * Both defaults apply only when the system property is not set.
	 */
	final static String url = System.getProperty("matchpro.jdbc", "jdbc:mysql://203.0.113.10:3306/matchpro");
	/**
	 * Both send methods post to this base plus "/share".
	 */
	private String hostURL = host + "/matchpro-0.4.0-TEST";

	/**
	 * Row offset of the next page: it starts at 0 and grows by 10 after each fully read page.
	 */
	int queryIndex;

	public boolean end_flag = false;
	public boolean transfer_over = true;
	/**
	 * Ten flags match the page size of ten, so post i of a batch from nextPostBatch maps to flag
	 * i.
	 */
	public boolean transfer_flags[] = new boolean[10];

	public ShareManager() {
		for (int i = 0; i < 10; i++) {
			transfer_flags[i] = false;
		}
		try {
			// Registers the MySQL driver so DriverManager can find it; if the class is missing,
			// only the trace is printed and each later connection attempt fails.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		queryIndex = 0;
	}

	public void rewind() {
		queryIndex = 0;
		end_flag = false;
	}

	// 返回下一批帖子，全部取完后返回 null
	public ArrayList<PostInfo> nextPostBatch(File directory) {
		ArrayList<PostInfo> postList = new ArrayList<PostInfo>();
		ResultSet rs = null;
		Connection conn = null;
		int count = 0;
		// Returns null only after the end was reached; a failed query returns an empty list
		// instead, so callers can tell the two apart.
		if (end_flag) {
			return null;
		}
		// 从数据库中提取内容
		try {
			conn = DriverManager.getConnection(url, "root", System.getProperty("matchpro.password"));
			// The offset is bound to the first placeholder: with queryIndex 20 the query returns
			// rows 21 to 30.
			String sql = "select * from posts limit ?,10";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, queryIndex);
			rs = ps.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
			return postList;
		}
		// Only transfer_over is cleared here; transfer_flags keep their earlier values unless
		// resetTransferFlags is called first.
		transfer_over = false;
		try {
			while (rs.next()) {
				PostInfo post = new PostInfo(rs);
				postList.add(post);
				count++;
			}
			queryIndex += 10;
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A short page marks the end. With exactly 20 rows, the third call gets 0 rows, returns an
		// empty list and sets end_flag, and the fourth call returns null.
		if (count < 10) {
			end_flag = true;
		}
		// The list is returned at once while this thread fetches the small images and sets the
		// flags, so callers poll the flags to know when the files exist.
		new Thread(() -> {
			getImage4Posts(directory, postList, true);
		}).start();
		return postList;
	}

	public void resetTransferFlags() {
		transfer_over = false;
		for (int i = 0; i < 10; i++) {
			transfer_flags[i] = false;
		}
	}

	/**
	 * Images go through ImgManager.ImageTrans first, only when the post has any; then the JSON
	 * text is posted. The result is true only for a 2xx response, and an IOException gives false.
	 */
	public boolean sendPost(PostInfo post) {

		OkHttpClient client = new OkHttpClient();
		ArrayList<String> list = post.getImgs();
		if (list.size()>0) {
			ImgManager.ImageTrans(list, null, client);
		}
		// 第二步，传输文本，获得回应

		boolean flag = false;
		final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody body = RequestBody.create(JSON, post.toJsonString()); // 得到一个请求

		System.out.println(post.toJsonString());

		Request request = new Request.Builder().url(hostURL + "/share").post(body).build();
		try {
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				flag = true;
			}
			response.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ShareManager: Post:  http call exception ");
		}
		return flag;
	}

	/**
	 * Same JSON-over-HTTP step as sendPost without the image step.
	 */
	public boolean sendRemark(RemarkInfo remark) {
		OkHttpClient client = new OkHttpClient();
		final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody body = RequestBody.create(JSON, remark.toJsonString()); // 得到一个请求

		boolean flag = false;
		Request request = new Request.Builder().url(hostURL + "/share").post(body).build();
		try {
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				flag = true;
			}
			response.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ShareManager: Post:  http call exception ");
		}
		return flag;
	}

	/**
	 * Each image URL is built from a base folder (small or full), the post time reformatted to a
	 * yyyyMMdd folder, and the file name. A small image a1.jpg is fetched from
	 * host/small-image-path/<yyyyMMdd>/small_a1.jpg and saved as small_a1.jpg.
	 */
	public void getImage4Posts(File directory, ArrayList<PostInfo> posts, boolean isSmallPic) {
		int count = 0;
		for (PostInfo post : posts) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String date = sdf.format(Timestamp.valueOf(post.getTime()));
			String baseURL;
			File f;
			if (isSmallPic) {
				baseURL = host + "/small-image-path/";
			} else {
				baseURL = host + "/image-path/";
			}
			int num = post.getImg_num();

			if (num > 0) {
				for (String imgName : post.getImgs()) {
					// 检查 本地是否存在图片，如果不存在，就到服务器下载。 如果存在， 就跳过。

					if (isSmallPic) {
						f = new File(directory, "small_" + imgName);
					} else {
						f = new File(directory, imgName);
					}
					// Files already on disk are skipped, so repeated calls fetch only missing
					// images; on a failed download the created file is deleted so the next call
					// tries again.
					if (!f.exists()) {
						URL url;
						try {
							f.createNewFile();
							if (isSmallPic) {
								url = new URL(baseURL + date + "/small_" + imgName);
							} else {
								url = new URL(baseURL + date + "/" + imgName);
							}
							// 将输入流中的数据复制到输出流中去，结束时关闭流
							try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(f)) {
								this.copyFromStream(in, out);
							}
							System.out.println(imgName);
						} catch (IOException e) {
							e.printStackTrace();
							// 下载失败则删除文件，下次重新下载
							f.delete();
						}
					}
				}
			}
			// 该帖图片下载完成，修改对应flag
			synchronized (transfer_flags) {
				// count is the post's position in the list. The flag is set even when downloads
				// failed, so it means "handled", not "succeeded".
				transfer_flags[count] = true;
				count++;
			}
		}
		// 循环结束，则全部下载完毕
		synchronized (Boolean.valueOf(transfer_over)) {
			// Set after the loop ends, so an empty list also marks the transfer as over.
			transfer_over = true;
		}
	}

	/**
	 * Wraps the post in a one-element list, so it updates transfer_flags[0] and transfer_over.
	 */
	public void getImage4Post(File directory, PostInfo post, boolean isSmallPic) {
		ArrayList<PostInfo> posts = new ArrayList<PostInfo>();
		posts.add(post);
		this.getImage4Posts(directory, posts, isSmallPic);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, and leaves closing both streams to the
	 * caller.
	 */
	private void copyFromStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}

	}

}
