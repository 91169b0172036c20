/*
 * Receives the start, success, failure and finish events of an asynchronous protocol operation,
 * each keyed by the caller's callback id.
 */
package com.zenmelia.imsdk.protocol.async;

import com.zenmelia.imsdk.result.IMResult;

public interface IMProtocolCallBack {

	public void protocolStart(String callbackid);
	
	public void protocolFinish(String callbackid);
	
	public void protocolSuccess(String callbackid, IMResult result);
	
	public void protocolFail(String callbackid, IMResult result);
}
