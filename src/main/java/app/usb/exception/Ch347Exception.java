package app.usb.exception;

public class Ch347Exception extends Exception {
    public Ch347Exception(String s) {
        super(s);
    }
}
