// Stand-in for the signature core's option types (com.sytavio.sig): only what SigXLoader passes on.
package com.sytavio.sig;

public enum SigOptions { NORMAL }
