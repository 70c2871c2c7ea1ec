/*
 * Callback pair through which an asynchronous request reports either its typed result or an error
 * message.
 */
package com.jaltatix.car.api;

public interface ActionCallbackListener<T> {
	void onSuccess(T data);

	void onFailure(String errorMessage);
}
