package com.wm.http;

/**
 * Called on the main thread. HttpCaller catches any exception thrown here and shows a toast.
 */
public interface HttpResponseListener {

	/**
	 * When give response
	 *
	 * @param baseVo
	 * @exception Exception
	 */
	public void onResponse(BaseVo baseVo) throws Exception;
}
