package com.bytedance.ttgame.module.mediaupload.api

/*
  请求服务端api返回，用来解析服务端结构体
*/
data class Response<T>(val code: Int, val message: String?, val data: T?)
