/* Stand-in for the host framework's network service; com.bytedance.retrofit2 (stubs/) does the work. */
package com.bytedance.ttgame.framework.module.network

import com.bytedance.retrofit2.Retrofit
import com.bytedance.ttgame.framework.module.spi.IService

interface IRetrofitService : IService {
    fun createNewRetrofit(baseUrl: String): IRetrofit
}

interface IRetrofit {
    fun <T> create(service: Class<T>): T
}

class RetrofitService : IRetrofitService {
    override fun createNewRetrofit(baseUrl: String): IRetrofit = Retrofit(baseUrl)
}
