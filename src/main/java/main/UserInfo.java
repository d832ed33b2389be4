/*
 * Plain holder of one account's profile, all strings that stay null until set; the setters store
 * whatever they get, without checks.
 */
package main;

public class UserInfo {
    //用户名 密码 性别 邮箱 简介 昵称 电话 生日
    private String username;
    /**
     * Kept as the text given; nothing here transforms it.
     */
    private String password;
    private String gen;
    private String email;
    private String introduction;
    private String fakename;
    private String phone;
    /**
     * Free text; unlike PostInfo's time, no pattern is applied.
     */
    private String birth;

    public String getUserName() {
        return username;
    }

    /**
     * Null is accepted; TransferManagerTest sends a user with a null name to reach onError.
     */
    public void setUserName(String username) {
        this.username = username;
    }

    public String getPassWord() {
        return password;
    }

    public void setPassWord(String password) {
        this.password = password;
    }

    /**
     * Lower-case after get, so JavaBeans-style introspection names this property gen, unlike the
     * camel-case names of the others.
     */
    public String getgen() {
        return gen;
    }

    public void setgen(String gen) {
        this.gen = gen;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getFakeName() {
        return fakename;
    }

    public void setFakeName(String fakename) {
        this.fakename = fakename;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }
}
