package com.facebook;

// Stand-in for the Facebook SDK's FacebookException: an unchecked error of a Facebook operation.
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
