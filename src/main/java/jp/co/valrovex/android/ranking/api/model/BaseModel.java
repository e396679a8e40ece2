/*
 * Plain holder of the result, message and count fields shared by API response models.
 */
package jp.co.valrovex.android.ranking.api.model;

public class BaseModel {
    public int result;
    public String message;
    public int count;
}
