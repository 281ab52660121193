package app.hex;

public class BufferUtil {
  // Formats up to length bytes as hex text; the result is not used further.
  public static void dumpHex(byte[] data, int length) {
    // Null, empty or too-short input returns early, so min always equals length below.
    if (data == null || data.length == 0 || length > data.length) {
      return;
    }
    int min = Math.min(data.length, length);
    StringBuffer stringBuffer = new StringBuffer(min);
    for (int index = 0; index < min; index++) {
      String hexString = Integer.toHexString(data[index] & 255);
      // Pads single digits, so byte 0x0A gives "0A ".
      if (hexString.length() < 2) {
        stringBuffer.append(0);
      }
      stringBuffer.append(hexString.toUpperCase() + " ");
    }
  }
}
