/*
 * Single-method contract that hands one String message to whatever implements it.
 */
package com.sollelor.www.dao;

public interface ReciverDataDao {
	void reciverDataFromRemote(String msg);
}
