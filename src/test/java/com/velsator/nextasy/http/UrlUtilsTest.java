package com.velsator.nextasy.http;

import static org.junit.Assert.*;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

    /** getQueryKeys gives the decoded names once each, in the order they first appear. */
    @Test
    public void queryKeysInOrderWithoutDuplicates() {
        // "b" appears once, at its first position. "flag" has no '=' but still counts, "x%20y" is
        // decoded, and in "c=k=v" only "c" is the name.
        assertEquals(Arrays.asList("b", "a", "flag", "x y", "c"),
                new ArrayList<>(UrlUtils.getQueryKeys(Uri.parse("http://h/p?b=1&a=2&b=3&flag&x%20y=4&c=k=v"))));
        assertTrue(UrlUtils.getQueryKeys(Uri.parse("http://h/p")).isEmpty());
    }

    /** encodeUrl encodes the file name and the query values, leaving a name or values with '%' as they are. */
    @Test
    public void encodeUrlEncodesFileNameAndValues() {
        // A value-less "s" becomes "s=". Spaces become %20 in the file name but '+' in values, and
        // the already-encoded "50%25" is left unchanged.
        assertEquals("http://h/docs/my%20file.pdf?q=a+b%2Fc&r=50%25&s=",
                UrlUtils.encodeUrl("http://h/docs/my file.pdf?q=a b/c&r=50%25&s"));
        assertEquals("http://h/docs/my%20file.pdf?q=a+b", UrlUtils.encodeUrl("http://h/docs/my%20file.pdf?q=a b"));
        assertEquals("http://h/docs/a%20b%26c", UrlUtils.encodeUrl("http://h/docs/a b&c"));
        assertEquals("http://h/docs/a b", UrlUtils.encodeUrl("http://h/docs/a b"));
        // Both null and empty input give null.
        assertNull(UrlUtils.encodeUrl(null));
        assertNull(UrlUtils.encodeUrl(""));
    }
}
