/*
 * Holds one post and moves it between a database row, read by the ResultSet constructor, and the
 * JSON text from toJsonString. The time is kept as text in the pattern noted on its field, and the
 * image names are a list kept apart from img_num.
 */
package main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PostInfo {
    //帖子id 发帖者 发帖时间 内容 图片数 图片名
    private int post_id;
    private String username;
    private String time;  //格式 yyyy-MM-dd HH:mm:ss
    private String content;
    /**
     * Set on its own; nothing here keeps it equal to imgs.size().
     */
    private int img_num;
    private ArrayList<String> imgs = new ArrayList<String>();

    //创建空对象
    public PostInfo(){}

    /**
     * Reads the row at the cursor's current position, so the caller must already have called
     * rs.next().
     */
    public PostInfo(ResultSet rs){
        try {
            this.setPost_id(rs.getInt("post_id"));
            this.setUsername(rs.getString("username"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.setTime(sdf.format(rs.getTimestamp("time")));
            this.setContent(rs.getString("content"));
            this.setImg_num(rs.getInt("img_num"));
            // The imgs column holds a JSON array of names as text, which is parsed into a fresh
            // ArrayList.
            this.setImgs(new ArrayList<String>(JSON.parseArray(rs.getString("imgs"), String.class)));
        } catch (SQLException e) {
            // No exception reaches the caller: fields read before the failing column keep their
            // values and the rest stay at their defaults.
            e.printStackTrace();
        }
    }

    /**
     * post_id is left out, so a post read back from the database gives the same text as the one
     * sent, as ShareManagerTest checks.
     */
    public String toJsonString(){
        JSONObject jobj = new JSONObject();
        jobj.put("action","post");
        jobj.put("username",this.username);
        jobj.put("time",this.time);
        jobj.put("content",this.content);
        jobj.put("img_num",this.img_num);
        jobj.put("imgs",this.imgs);
        return jobj.toJSONString();
    }

    public int getPost_id() {
        return post_id;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getImg_num() {
        return img_num;
    }

    public void setImg_num(int img_num) {
        this.img_num = img_num;
    }

    public ArrayList<String> getImgs() {
        return imgs;
    }

    public void setImgs(ArrayList<String> imgs) {
        this.imgs = imgs;
    }
}
