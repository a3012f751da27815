package com.talmeto.wagondriver.services

/**
 * Answer of auth_check; none of its fields is read.
 */
class CheckAuthStatusResponse
