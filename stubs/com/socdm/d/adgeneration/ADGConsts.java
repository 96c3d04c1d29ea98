/* Stand-in for the ADG ad SDK's constants (not served by any registry): the error codes the app checks. */
package com.socdm.d.adgeneration;

public class ADGConsts {

	public enum ADGErrorCode {
		EXCEED_LIMIT, NEED_CONNECTION
	}
}
