package net.zalmeza.radiobarsport.api

interface ApiCallback<T> {
    fun onSuccess(model: T)
    fun onError(error: String)
}
