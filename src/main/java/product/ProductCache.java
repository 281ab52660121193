/*
 * One static map, shared process-wide, from string keys to ChipType.
 */
package product;

import cn.zenmerel.uartlib.chip.type.ChipType;

import java.util.HashMap;

public class ProductCache {

    public final static HashMap<String, ChipType> cache = new HashMap<>();

}
