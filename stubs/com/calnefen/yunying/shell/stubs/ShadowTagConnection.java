/*
 * Stand-in for the connection to an NFC tag, which needs a device's NFC service: the tag is always
 * in range, so connecting and closing succeed. ShadowNdefTag keeps the tag's content.
 */
package com.calnefen.yunying.shell.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagConnection {
    @Implementation
    protected void connect() {
    }

    @Implementation
    protected void close() {
    }
}
