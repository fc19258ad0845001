/*
 * Raised for HTTP 401 or an unauthenticated session, so callers can catch it separately.
 */
package com.evvinex.diary.data

class DiarySessionExpiredException : DiaryApiException("Session expired", 401)
