/*
 * Holds the product name that the About popup is expected to show.
 */
package common;

public class ProductInfo {

    public static final String PRODUCT_NAME = "Import Set Migrator";
}
