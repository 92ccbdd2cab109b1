/*
 * Contract a dialog uses to report whether its confirm or its cancel button was tapped.
 */
package com.sollelor.www.dao;

/*储存回调，更新视图层，通过实现该方法
 * */
public interface DialogCallback {
	void sureCallback();
	void cancelCallback();
}
