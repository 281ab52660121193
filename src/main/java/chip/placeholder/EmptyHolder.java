package chip.placeholder;

/**
 * 空占位
 */
public class EmptyHolder {
}
