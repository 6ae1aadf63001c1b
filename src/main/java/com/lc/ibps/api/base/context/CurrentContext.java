package com.lc.ibps.api.base.context;

/**
 * 当前上下文，由宿主应用实现。
 */
public interface CurrentContext {
	/**
	 * 设置当前访问令牌
	 */
	void setCurrentAccessToken(String accessToken);

	/**
	 * 清空当前上下文
	 */
	void cleanAll();
}
