// Stand-in for the Facebook SDK's Response, handed to request callbacks.
package com.facebook;

public class Response {
}
