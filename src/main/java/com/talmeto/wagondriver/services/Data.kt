package com.talmeto.wagondriver.services

/**
 * Element of the resend-OTP answer; none of its fields is read.
 */
class Data
