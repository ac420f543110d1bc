package com.telteno.promotionmessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Cloud2ProbeTest {
    @Test
    public void probe() {
        try {
            System.out.println("DBG info=" + com.telteno.ms.settings.FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).buildUpdateInfo());
        } catch (Throwable t) {
            System.out.println("DBG thrown=" + t);
            t.printStackTrace(System.out);
        }
    }
}
