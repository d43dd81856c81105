/* Stand-in for the Facebook SDK's DialogError: the login dialog failed. */
package com.facebook.android;

public class DialogError extends Throwable {
}
