/*
 * Holds a static list of device keys, each written as vendorId_productId in decimal and filled
 * once when the class loads.
 */
package product;

import java.util.ArrayList;
import java.util.Locale;

public class ProductIdList {

    public static final ArrayList productIds = new ArrayList();

    static {
        // known device keys in the form vendorId_productId
        productIds.add("6790_29987");
        productIds.add("6790_29986");
        productIds.add("6790_21778");
        productIds.add("6790_21795");
        productIds.add("6790_21970");
        productIds.add("6790_21971");
        productIds.add("6790_21973");
        productIds.add("6790_21976");
        productIds.add("6790_21972");
        productIds.add("6790_21975");
        productIds.add("6790_21983");
        productIds.add("6790_21974");
        productIds.add("6790_21978");
        productIds.add("6790_21979");
        productIds.add("6790_21981");
        productIds.add("6790_21982");
        productIds.add("6790_21991");
        productIds.add("6790_21993");
        productIds.add("6790_21994");
        productIds.add("6790_21992");
        productIds.add("6790_21995");
        productIds.add("6790_21996");
    }

    /**
     * Builds its key the same way, using Locale.US so the digits stay ASCII; vid 6790 with pid
     * 29987 gives "6790_29987". It then compares the key with each list item by equals and stops
     * at the first match.
     */
    public static void findProductId(int vid, int pid){
        String key = String.format(Locale.US,"%d_%d",vid, pid);
        boolean found = false;
        for(int i = 0; i < productIds.size(); i++){
            if(productIds.get(i).equals(key)){
                found = true;
                break;
            }
        }
    }
}
