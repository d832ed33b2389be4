/*
 * Integration tests that run ShareManager, TransferManager.main and ImgManager against HttpStub on
 * port 18080 and against the database at ShareManager.url. The server starts once for the class.
 * Before each test the posts and remarks tables are emptied and a fresh client folder is made, so
 * no test sees another's rows. Checks look at what lands in the server folder or tables and at
 * what comes back through batches, image fetches and printed output. Some tests also write files
 * in the working directory and under D:/temp.
 */
package main;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import okhttp3.OkHttpClient;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.*;

public class ShareManagerTest {
    private static HttpServer server;
    private static File serverDir;
    /**
     * Uses the same pattern as PostInfo.time, so a post with this time gives the same text after a
     * database round trip.
     */
    private final String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    private final ShareManager manager = new ShareManager();
    private File folder;

    @BeforeClass
    public static void startServer() throws Exception {
        serverDir = Files.createTempDirectory("server").toFile();
        // The tests rely on ShareManager.host reaching this port.
        server = HttpStub.start(18080, serverDir);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static Connection db() throws Exception {
        return DriverManager.getConnection(ShareManager.url, "root", "DB_PASSWORD_PLACEHOLDER");
    }

    private static int connections() throws Exception {
        try (Connection conn = db()) {
            // Threads_connected counts open client connections, this one included; the value is in
            // column 2. Since every reading counts its own connection, two readings can be
            // compared directly.
            ResultSet rs = conn.createStatement().executeQuery("show status like 'Threads_connected'");
            rs.next();
            return rs.getInt(2);
        }
    }

    @Before
    public void emptyTables() throws Exception {
        try (Connection conn = db()) {
            // Rows are deleted but ids keep counting up, which is why the remark test only checks
            // that its id is positive.
            conn.createStatement().executeUpdate("delete from posts");
            conn.createStatement().executeUpdate("delete from remarks");
        }
        folder = Files.createTempDirectory("client").toFile();
    }

    @Test(timeout = 20000)
    public void mainFetchesSmallImagesOfSamplePosts() throws Exception {
        // Each file's content is its own name, so a later check can tell which file arrived.
        File images = new File(serverDir, "small-image-path/20190819");
        images.mkdirs();
        for (String img : Arrays.asList("a1_up.jpg", "a2_down.jpg", "a3_up.jpg")) {
            Files.write(new File(images, "small_" + img).toPath(), img.getBytes());
            // Removes earlier downloads so that only this run's fetch can make the files.
            new File("D:/temp", "small_" + img).delete();
        }
        new File("D:/temp").mkdirs();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures main's printed progress; System.out is restored in finally even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            TransferManager.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // With (?s), .* also crosses newlines. The pattern requires the names and the No.0 and
        // No.1 done lines in this order, then true, true, false and done.
        assertTrue(out.toString().matches("(?s).*a1_up.jpg.*a2_down.jpg.*No.0 done.*a3_up.jpg.*No.1 done\\s+true\\s+true\\s+false\\s+done\\s*"));
        assertEquals("a3_up.jpg", new String(Files.readAllBytes(new File("D:/temp/small_a3_up.jpg").toPath())));
    }

    @Test
    public void sharedPostIsBrowsedAndItsImagesFetched() throws Exception {
        Files.write(new File("share.jpg").toPath(), "share".getBytes());
        PostInfo post = new PostInfo();
        post.setUsername("tom");
        post.setContent("hello");
        post.setTime(now);
        post.setImgs(new ArrayList<String>(Arrays.asList("share.jpg")));
        post.setImg_num(1);
        //服务器上还没有的图片：不留下空文件
        manager.getImage4Post(folder, post, false);
        assertFalse(new File(folder, "share.jpg").exists());
        assertTrue(manager.sendPost(post));
        // nextPostBatch starts the small-image fetch in the background, so the test polls
        // transfer_over before reading transfer_flags[0].
        manager.resetTransferFlags();
        ArrayList<PostInfo> batch = manager.nextPostBatch(folder);
        assertEquals(1, batch.size());
        assertEquals(post.toJsonString(), batch.get(0).toJsonString());
        while (!manager.transfer_over) {
            Thread.sleep(10);
        }
        assertTrue(manager.transfer_flags[0]);
        // The stub writes the small_ copy on upload, so this file can only exist if sendPost
        // uploaded share.jpg.
        assertEquals("share", new String(Files.readAllBytes(new File(folder, "small_share.jpg").toPath())));
        // After the last batch, nextPostBatch returns null, not an empty list.
        assertNull(manager.nextPostBatch(folder));
        //原图：下载上传的字节，已在文件夹中的不再下载
        File full = new File(folder, "share.jpg");
        manager.getImage4Post(folder, post, false);
        assertArrayEquals(Files.readAllBytes(new File("share.jpg").toPath()), Files.readAllBytes(full.toPath()));
        // After the local copy is overwritten, a second fetch must leave it alone, which shows
        // that files already in the folder are not downloaded again.
        Files.write(full.toPath(), "local".getBytes());
        manager.getImage4Post(folder, post, false);
        assertEquals("local", new String(Files.readAllBytes(full.toPath())));
    }

    @Test
    public void postsComeInBatchesOfTen() throws Exception {
        //第 13 帖时间无效，服务器拒收
        for (int i = 0; i < 13; i++) {
            PostInfo post = new PostInfo();
            post.setContent("post " + i);
            post.setTime(i < 12 ? now : "x");
            assertEquals(i < 12, manager.sendPost(post));
        }
        //连不上数据库：返回空批；每批读完关闭连接
        String password = System.setProperty("matchpro.password", "wrong");
        try {
            assertEquals(0, manager.nextPostBatch(folder).size());
        } finally {
            System.setProperty("matchpro.password", password);
        }
        int connections = connections();
        // Twelve stored posts come out as a batch of 10 and then a batch of 2 that starts at "post
        // 10", then null.
        assertEquals(10, manager.nextPostBatch(folder).size());
        assertEquals("post 10", manager.nextPostBatch(folder).get(0).getContent());
        assertNull(manager.nextPostBatch(folder));
        manager.rewind();
        assertEquals("post 0", manager.nextPostBatch(folder).get(0).getContent());
        // An unchanged count shows that each batch, the failed one included, closed its
        // connection.
        assertEquals(connections, connections());
    }

    @Test
    public void remarkIsStoredAndReadBack() throws Exception {
        // fastjson accepts the unquoted keys and single-quoted values here.
        RemarkInfo remark = new RemarkInfo(JSON.parseObject("{post_id:7,username:'ann',time:'" + now + "',content:'nice'}"));
        assertTrue(manager.sendRemark(remark));
        try (Connection conn = db()) {
            ResultSet rs = conn.createStatement().executeQuery("select * from remarks");
            assertTrue(rs.next());
            RemarkInfo stored = new RemarkInfo(rs);
            assertEquals(remark.toJsonString(), stored.toJsonString());
            // The id comes from the database, since the remark was sent without one.
            assertTrue(stored.getRemark_id() > 0);
        }
    }

    @Test
    public void adapterChangesUploadedImage() throws Exception {
        Files.write(new File("orig.jpg").toPath(), "orig".getBytes());
        Files.write(new File("adapted.jpg").toPath(), "adapted".getBytes());
        // The adapter swaps in another file; the server must keep the adapted bytes under the
        // original name.
        ImgManager.ImageTrans(new ArrayList<String>(Arrays.asList("orig.jpg")), file -> new File("adapted.jpg"), new OkHttpClient());
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals("adapted", new String(Files.readAllBytes(new File(serverDir, "image-path/" + date + "/orig.jpg").toPath())));
    }
}
