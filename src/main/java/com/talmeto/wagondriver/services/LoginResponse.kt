/*
 * Login reply with a numeric status, a message text and a list of LoginData records.
 */
package com.talmeto.wagondriver.services

data class LoginResponse(
    val status: Int,
    val message: String,
    val data: List<LoginData>
)
