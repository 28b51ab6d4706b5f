package com.renvevik.syriangateway

/** Which network the streams leave from: the phone's default one, or mobile data / WiFi always. */
enum class NetworkMode { AUTO, CELLULAR, WIFI }
