/*
 * Raised for failed diary API calls; statusCode is zero when none is given.
 */
package com.evvinex.diary.data

import java.io.IOException

open class DiaryApiException(
    message: String,
    val statusCode: Int = 0,
) : IOException(message)
