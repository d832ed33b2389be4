// 服务器替身（stand-in）：代替无法获得的 HTTP 服务器，供测试与试运行。账户存于内存，帖子与回复写入数据库，图片存于文件夹。
// 参数：<端口> <文件夹>
package main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class HttpStub {
    private static final Map<String, JSONObject> users = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("HttpStub: listening on port " + args[0] + ", files in " + args[1]);
    }

    //按路径最后一段分派，任何基地址都可用
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            int code = 200;
            byte[] out;
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                String action = path.substring(path.lastIndexOf('/') + 1);
                String answer;
                switch (action) {
                    case "register":
                    case "login":
                    case "update":
                        answer = account(action, JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
                        break;
                    case "share":
                        answer = share(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
                        break;
                    case "upload":
                        answer = upload(dir, ex.getRequestURI().getQuery().substring(5), body);
                        break;
                    default:
                        answer = null;
                }
                File f = new File(dir, path);
                if (answer != null) {
                    out = answer.getBytes(StandardCharsets.UTF_8);
                } else if (ex.getRequestMethod().equals("GET") && f.isFile()) {
                    out = Files.readAllBytes(f.toPath());
                } else {
                    code = 404;
                    out = "not found".getBytes();
                }
            } catch (Exception e) {
                code = 500;
                out = ("ERROR;" + e).getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    static synchronized String account(String action, JSONObject usr) {
        String name = usr.getString("username");
        if (name == null) {
            return "ERROR;no username";
        }
        JSONObject old = users.get(name);
        if (action.equals("register")) {
            if (old != null) {
                return "FAILED;username taken";
            }
        } else if (old == null || !Objects.equals(old.getString("password"), usr.getString("password"))) {
            return "FAILED;wrong username or password";
        }
        if (!action.equals("login")) {
            users.put(name, usr);
        }
        return "SUCCESS;" + action;
    }

    //回复存入 remarks，帖子存入 posts
    static String share(JSONObject jobj) throws Exception {
        try (Connection conn = DriverManager.getConnection(ShareManager.url, "root", "DB_PASSWORD_PLACEHOLDER")) {
            PreparedStatement ps;
            if ("remark".equals(jobj.getString("action"))) {
                RemarkInfo remark = new RemarkInfo(jobj);
                ps = conn.prepareStatement("insert into remarks (post_id, username, time, content) values (?,?,?,?)");
                ps.setInt(1, remark.getPost_id());
                ps.setString(2, remark.getUsername());
                ps.setString(3, remark.getTime());
                ps.setString(4, remark.getContent());
            } else {
                ps = conn.prepareStatement("insert into posts (username, time, content, img_num, imgs) values (?,?,?,?,?)");
                ps.setString(1, jobj.getString("username"));
                ps.setString(2, jobj.getString("time"));
                ps.setString(3, jobj.getString("content"));
                ps.setInt(4, jobj.getIntValue("img_num"));
                ps.setString(5, jobj.getJSONArray("imgs").toJSONString());
            }
            ps.executeUpdate();
        }
        return "SUCCESS;shared";
    }

    //原图与 small_ 副本都按收到的日期存放
    static String upload(File dir, String name, byte[] data) throws IOException {
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File big = new File(dir, "image-path/" + date + "/" + name);
        File small = new File(dir, "small-image-path/" + date + "/small_" + name);
        big.getParentFile().mkdirs();
        small.getParentFile().mkdirs();
        Files.write(big.toPath(), data);
        Files.write(small.toPath(), data);
        return "SUCCESS;uploaded";
    }
}
