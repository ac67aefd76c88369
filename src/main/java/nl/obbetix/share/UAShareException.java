package nl.obbetix.share;

/**
 * This exception could be thrown when sharing on social platforms goes wrong.
 */
public class UAShareException extends Exception {

    /**
     * Thrown by FacebookShare.shareImage when a required value is null or empty.
     */
    public UAShareException(String message) {
        super(message);
    }

    public UAShareException(String message, Throwable thro) {
        super(message, thro);
    }


}
