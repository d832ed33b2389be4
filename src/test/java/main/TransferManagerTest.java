/*
 * Checks that register, login and update on TransferManager each reach the right CallBackMethods
 * callback, using HttpStub on port 18080 and recording callback names in call order. Every test
 * uses a fresh name, so accounts left in the server's memory by other tests cannot collide.
 */
package main;

import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class TransferManagerTest {
    private static HttpServer server;
    private final TransferManager manager = new TransferManager();
    private final ArrayList<String> calls = new ArrayList<String>();
    private final CallBackMethods method = new CallBackMethods() {
        public void onSuccess() { calls.add("success"); }
        public void onFailed() { calls.add("failed"); }
        public void onError() { calls.add("error"); }
        public void onBadLink() { calls.add("badlink"); }
    };
    /**
     * JUnit makes a new instance per test, so each test gets its own nanoTime-based name.
     */
    private final String name = "user" + System.nanoTime();

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpStub.start(18080, Files.createTempDirectory("server").toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private UserInfo user(String username, String password) {
        UserInfo usr = new UserInfo();
        usr.setUserName(username);
        usr.setPassWord(password);
        // Each call resets the server address, so setUrl calls made earlier in a test stop
        // counting once user() runs again.
        manager.setUrl(ShareManager.host + "/matchpro-0.4.0-TEST");
        return usr;
    }

    @Test
    public void registerLoginUpdateSucceed() {
        manager.doRegister(user(name, "pw"), method);
        manager.doLogin(user(name, "pw"), method);
        manager.doUpdate(user(name, "pw"), method);
        assertEquals(Arrays.asList("success", "success", "success"), calls);
    }

    @Test
    public void refusalsReachOnFailedAndOnError() {
        manager.doRegister(user(name, "pw"), method);
        // A repeated register, a wrong password and an update of an unknown name each give failed;
        // a null name gives error.
        manager.doRegister(user(name, "pw"), method);
        manager.doLogin(user(name, "wrong"), method);
        manager.doUpdate(user("nobody" + name, "pw"), method);
        manager.doLogin(user(null, "pw"), method);
        assertEquals(Arrays.asList("success", "failed", "failed", "failed", "error"), calls);
    }

    @Test
    public void noServerOrUnknownAnswerReachesOnBadLink() {
        // Built before the loop so user() cannot reset the address the loop sets.
        UserInfo usr = user(name, "pw");
        //无服务器，或服务器答以未知内容（not found）
        for (String url : Arrays.asList("http://localhost:1", ShareManager.host + "/nothing?")) {
            manager.setUrl(url);
            manager.doRegister(usr, method);
            manager.doLogin(usr, method);
            manager.doUpdate(usr, method);
        }
        assertEquals(Collections.nCopies(6, "badlink"), calls);
    }
}
