package com.fendenia.hwdust.utils;

import java.io.IOException;

import okhttp3.Response;

//网络请求回调接口
public interface HttpResponseCallBack {
    //请求成功回调
    void response(Response response) throws IOException;
    //请求失败回调
    void error(Exception e);
}
