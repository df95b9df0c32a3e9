package com.torvemex.afplib;

/**
 * Thrown by Detector.start when init() has not been given both an app id and a secret key.
 */
public class InvalidKeyException extends RuntimeException
{
    public InvalidKeyException()
    {
        super("Detector.init needs an app id and a secret key");
    }
}
