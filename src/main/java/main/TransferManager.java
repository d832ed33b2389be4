/*
 * Sends user register, update and login requests as JSON POSTs to url/<action> through one shared
 * OkHttpClient, and turns the server's text reply into a CallBackMethods call. The reply text
 * before the first ';' picks the callback: FAILED, SUCCESS and ERROR map to onFailed, onSuccess
 * and onError, while any other text or no reply maps to onBadLink. main is a standalone run that
 * downloads images for two hand-built posts through ShareManager and waits on its flags.
 */
package main;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TransferManager {
	// 用户登录， 用户注册
	private String url = "http://203.0.113.10/matchpro-0.4.0-TEST";
	/**
	 * One client is reused by every doPost call.
	 */
	private OkHttpClient client = new OkHttpClient();

	public static void main(String[] args) {

		ArrayList<String> imgs = new ArrayList<String>();
		ArrayList<String> imgs2 = new ArrayList<String>();
		imgs.add("a1_up.jpg");
		imgs.add("a2_down.jpg");
		imgs2.add("a3_up.jpg");

		PostInfo post = new PostInfo();
		post.setImgs(imgs);
		post.setImg_num(2);
		post.setTime("2019-08-19 12:23:34");

		PostInfo post2 = new PostInfo();
		post2.setImgs(imgs2);
		post2.setImg_num(1);
		post2.setTime("2019-08-19 12:23:34");

		ShareManager manager = new ShareManager();
		ArrayList<PostInfo> posts = new ArrayList<PostInfo>();
		posts.add(post);
		posts.add(post2);
		manager.transfer_over = false;
		// Clears all ten flags, so values left from an earlier run cannot end the wait below
		// early.
		manager.resetTransferFlags();
		new Thread(() -> manager.getImage4Posts(new File("D:/temp"), posts, true)).start();
		int count = 0;
		// 轮询等待每个帖子的图片下载完成
		while (true) {
			// While flag count is still false, continue goes straight back to the top and checks
			// again. Once flags 0 and 1 are true, count reaches 2 and the loop ends, and flag 2
			// prints false because only two posts were given.
			synchronized (manager.transfer_flags) {
				if (!manager.transfer_flags[count]) {
					continue;
				}
			}
			System.out.println("No." + count + " done");
			count++;
			if (count == 2) {
				break;
			}
		}
		System.out.println(manager.transfer_flags[0]);
		System.out.println(manager.transfer_flags[1]);
		System.out.println(manager.transfer_flags[2]);
		System.out.println("done");
	}

	/**
	 * A reply of "SUCCESS;x" splits to "SUCCESS" and calls onSuccess, while "OK" calls onBadLink;
	 * each call runs exactly one callback.
	 */
	public void doRegister(UserInfo usr, CallBackMethods method) {
		String json = userParse(usr);
		String response = doPost(json, "register");
		if (response != null) {
			String[] strs = response.split(";");
			switch (strs[0]) {
			case "FAILED":
				method.onFailed();
				break;
			case "SUCCESS":
				method.onSuccess();
				break;
			case "ERROR":
				method.onError();
				break;
			default:
				method.onBadLink();
				break;
			}
		}
		else
		{
		    method.onBadLink();
		}
	}

	/**
	 * Same reply mapping as doRegister, sent to the "update" endpoint.
	 */
	public void doUpdate(UserInfo usr, CallBackMethods method) {
		String json = userParse(usr);
		String response = doPost(json, "update");
		if (response != null) {
			String[] strs = response.split(";");
			switch (strs[0]) {
			case "FAILED":
				method.onFailed();
				break;
			case "SUCCESS":
				method.onSuccess();
				break;
			case "ERROR":
				method.onError();
				break;
			default:
				method.onBadLink();
				break;
			}
		}
		else
		{
		    method.onBadLink();
		}
	}

	/**
	 * Same mapping sent to "login", returning from each case; text after the first ';' is not
	 * used.
	 */
	public void doLogin(UserInfo usr, CallBackMethods method) {
		String json = userParse(usr);
		String response = doPost(json, "login");
		if (response != null) {
			String[] strs = response.split(";");
			switch (strs[0]) {
			case "FAILED":
				method.onFailed();
				return;
			case "SUCCESS":
				method.onSuccess();
				return;
			case "ERROR":
				method.onError();
				return;
			default:
				method.onBadLink();
				return;
			}
		}
		else
		{
		    method.onBadLink();
		}

	}

	// 以 JSON 格式 POST 到 url/method，返回去掉首尾空白的响应文本，失败返回 null
	private String doPost(String json, String method) {

		final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody body = RequestBody.create(JSON, json); // 得到一个请求
		Response response = null;
		String callBackString = null;
		Request request = new Request.Builder().url(getUrl() + "/" + method).post(body).build();
		try {
			response = client.newCall(request).execute();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("TransferManager: Post:  http call exception ");
		}

		// 准备读取后台回传回来的信息
		try {
			if (response != null)
				callBackString = response.body().string();// 待加入判空语句
		} catch (IOException e) {
			System.out.println("response not found!");
			e.printStackTrace();
		}

		if (callBackString != null) {
			System.out.println(callBackString);
			return callBackString.trim();
		}
		return null;
	}

	/**
	 * These key names, such as "gen", "intro" and "fakename", are what the server reads, so
	 * renaming a key changes the request.
	 */
	public String userParse(UserInfo usr) {
		JSONObject jobj = new JSONObject();
		jobj.put("username", usr.getUserName());
		jobj.put("password", usr.getPassWord());
		jobj.put("gen", usr.getgen());
		jobj.put("email", usr.getEmail());
		jobj.put("intro", usr.getIntroduction());
		jobj.put("fakename", usr.getFakeName());
		jobj.put("phone", usr.getPhone());
		jobj.put("birth", usr.getBirth());
		return jobj.toJSONString();
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Changes the base for all later doPost calls.
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}
