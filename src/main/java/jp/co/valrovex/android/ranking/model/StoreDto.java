/*
 * Holds a store id and name, filled by StoreDao.getRegisteredStores for the menu list.
 */
package jp.co.valrovex.android.ranking.model;

/**
 * A registered store.
 */
public class StoreDto {

	public String storeId;

	public String storeName;
}
