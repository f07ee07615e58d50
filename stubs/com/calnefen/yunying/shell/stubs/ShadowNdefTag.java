/*
 * Stand-in for an NFC tag's NDEF storage, which needs a device's NFC service: Robolectric hands a
 * Tag to the app but cannot connect to it. A tag made here keeps, by its id, the NDEF message
 * written to it, so a run can read back what the app wrote. Register it with
 * ShadowTagConnection.
 */
package com.calnefen.yunying.shell.stubs;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Ndef.class)
public class ShadowNdefTag extends ShadowTagConnection {
    private static final Map<String, NdefMessage> CONTENTS = new ConcurrentHashMap<>();
    @RealObject private Ndef ndef;

    /** A writable NDEF tag with the given id and content (null for a blank tag). */
    public static Tag tag(byte[] id, NdefMessage content) {
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        CONTENTS.remove(Arrays.toString(id));
        if (content != null) CONTENTS.put(Arrays.toString(id), content);
        return Tag.createMockTag(id, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 0L);
    }

    public static NdefMessage content(Tag tag) {
        return CONTENTS.get(Arrays.toString(tag.getId()));
    }

    @Implementation
    protected NdefMessage getNdefMessage() {
        return content(ndef.getTag());
    }

    @Implementation
    protected void writeNdefMessage(NdefMessage message) {
        CONTENTS.put(Arrays.toString(ndef.getTag().getId()), message);
    }
}
