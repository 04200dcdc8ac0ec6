// Stand-in for the signature core's option types (com.shazam.sig): only what SigXLoader passes on.
package com.shazam.sig;

public enum SigOptions { NORMAL }
