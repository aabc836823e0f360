// Stand-in for the Alibaba SDK's security.SecurityService (open item id -> item id).
package com.alibaba.sdk.android.security;

public interface SecurityService {
	/** null when the open item id is unknown */
	Long analyzeItemId(String openItemId);
}
