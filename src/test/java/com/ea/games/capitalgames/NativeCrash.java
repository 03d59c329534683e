/*
 * A single test that calls doSegfault. It is run by class name in a child JVM, and the parent test
 * checks that JVM's nonzero exit and crash output.
 */
package com.ea.games.capitalgames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Not part of the suite: DeviceQueriesTest runs it in a child JVM, which doSegfault ends. */
@RunWith(RobolectricTestRunner.class)
public class NativeCrash {
    @Test
    public void segfault() {
        CapitalGamesActivity.doSegfault();
    }
}
