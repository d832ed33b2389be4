/*
 * Callbacks a caller supplies to learn how the server answered a request.
 */
package main;

public interface CallBackMethods {  //服务器回应的回调，由调用者实现

    public void onSuccess();

    public void onFailed();

    public void onError();

    //连接失败或回应无法识别
    public void onBadLink();

}
