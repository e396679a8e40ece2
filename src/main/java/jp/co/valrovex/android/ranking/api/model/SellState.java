/*
 * Holds one buy-back search filter as an immutable value: the constructor sets every field once
 * and only getters read them, so a changed filter means a new instance.
 */
package jp.co.valrovex.android.ranking.api.model;

import java.io.Serializable;

/**
 * The filter of a buy-back price search (store, genre, keyword, character; -1 for no character),
 * carried to the next search screen as the extra "store_filter".
 */
public class SellState implements Serializable {

    private final String storeId;
    private final String storeName;
    private final int buyGenre;
    private final String keyword;
    private final int character;

    /**
     * The class is Serializable so it can travel in an Intent; every field is a String or an int,
     * so nothing else needs to be serializable.
     */
    public SellState(String storeId, String storeName, int buyGenre, String keyword, int character) {
        this.storeId = storeId;
        this.storeName = storeName;
        this.buyGenre = buyGenre;
        this.keyword = keyword;
        this.character = character;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public int getBuyGenre() {
        return buyGenre;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getCharacter() {
        return character;
    }
}
