/*
 * Holds one reply to a post (reply id, post id, user name, time and text) and converts it between
 * a JDBC row, a fastjson object and JSON text. Both converting constructors store the time as
 * "yyyy-MM-dd HH:mm:ss" text. toJsonString adds an action of "remark" and leaves out remark_id,
 * and the JSON constructor does not read it either, so that id is only ever filled from a database
 * row.
 */
package main;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class RemarkInfo {
    //回复者 回复贴的id 回复时间 回复内容
    private int remark_id;
    private int post_id;
    private String username;
    private String time;  //格式 yyyy-MM-dd HH:mm:ss
    private String content;

    //创建空对象
    public RemarkInfo(){}

    /**
     * If a column read throws SQLException, the stack trace is printed and the object is kept
     * half-filled: fields set before the failing column keep their values and later ones stay at
     * their defaults.
     */
    public RemarkInfo(ResultSet rs){
        try {
            this.setRemark_id(rs.getInt("remark_id"));
            this.setPost_id(rs.getInt("post_id"));
            this.setUsername(rs.getString("username"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.setTime(sdf.format(rs.getTimestamp("time")));
            this.setContent(rs.getString("content"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public RemarkInfo(JSONObject jobj){
        this.setPost_id(jobj.getIntValue("post_id"));
        this.setUsername(jobj.getString("username"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss[.f]" text and throws
        // IllegalArgumentException otherwise; formatting it again drops any fraction, so
        // "12:23:34.5" is stored as "12:23:34".
        this.setTime(sdf.format(Timestamp.valueOf(jobj.getString("time"))));
        this.setContent(jobj.getString("content"));
    }

    public String toJsonString(){
        JSONObject jobj = new JSONObject();
        jobj.put("post_id",this.post_id);
        // The action field is how this body is marked as a reply, since sendRemark posts it to the
        // same /share endpoint that sendPost uses for whole posts.
        jobj.put("action","remark");
        jobj.put("username",this.username);
        jobj.put("time",this.time);
        jobj.put("content",this.content);
        return jobj.toJSONString();
    }

    public int getRemark_id() {
        return remark_id;
    }

    public void setRemark_id(int remark_id) {
        this.remark_id = remark_id;
    }

    public int getPost_id() {

        return post_id;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
