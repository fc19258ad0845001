// Stand-in for the VK ID SDK's access token: only the member the app reads.
package com.vk.id

class AccessToken(val token: String)
