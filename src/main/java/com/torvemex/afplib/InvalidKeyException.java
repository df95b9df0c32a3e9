package com.torvemex.afplib;

public class InvalidKeyException extends RuntimeException {
}
