package com.alnedor.amelia_admin_client;

import java.util.Map;

/**
 * Class that represents one call of a batched RPC request.
 *
 */
public class RpcParams {
	/**
	 * The service (RPC action) to call
	 */
	public String service;
	/**
	 * The method of the service to call
	 */
	public String method;
	/**
	 * The 'data' part of the call (specific to the service+method combination)
	 */
	public Map<String, Object> params;
	
	/**
	 * Creates a new object
	 * @param service
	 * @param method
	 * @param params
	 */
	public RpcParams(String service, String method, Map<String, Object> params) {
		this.service = service;
		this.method = method;
		this.params = params;
	}
}
