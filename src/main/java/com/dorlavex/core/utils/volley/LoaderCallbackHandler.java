package com.dorlavex.core.utils.volley;

/**
 * Callback pair for load requests. The id lets one handler tell apart several requests it started.
 */
public interface LoaderCallbackHandler {

	  /**
	  * Called after the data has been fetched.
	  * 
	  * @param id an id for the request.
	  * @param m a message.
	  * @param resultObject Object containing the response, could be null.
	  */
	  void onSuccess(int id, String m, Object resultObject);

	  /**
	  * This is method to handle errors that happen during a load task.
	  * 
	  * @param id an id for the request.
	  * @param m a message.
	  * @param resultObject Object containing the response, could be null.
	  */
	  void onFailure(int id, String m, Object resultObject);
	}
