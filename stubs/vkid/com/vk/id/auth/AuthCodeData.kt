// Stand-in for the VK ID SDK's authorization code result.
package com.vk.id.auth

class AuthCodeData(val code: String, val deviceId: String)
