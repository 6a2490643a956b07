package vip.xipan.bean

/**
 * EventBus: the token was refreshed, requests may be sent again.
 */
class RefreshRequest
