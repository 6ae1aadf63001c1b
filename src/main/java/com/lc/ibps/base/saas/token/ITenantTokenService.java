/*
 * Single-method interface that supplies an access token string, so a lambda can implement it.
 */
package com.lc.ibps.base.saas.token;

/**
 * 租户令牌服务，由宿主应用提供。
 */
public interface ITenantTokenService {
	String getAccessToken();
}
