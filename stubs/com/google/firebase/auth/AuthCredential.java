package com.google.firebase.auth;

/**
 * Stand-in for a Firebase Auth credential (not served).
 */
public class AuthCredential {
}
