package it.evrovik.android.selrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelroLixLocalLogTest {

    @Test
    public void logsOnceEnabledAndRotatesThePreviousFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SelroLixLocalLog log = new SelroLixLocalLog(context, 0);
        log.appendLog("dropped");
        assertFalse(log.isEnabled());
        log.enable(context, 2);
        log.appendLog("hello");
        String text = new String(Files.readAllBytes(Paths.get(log.filePathName)));
        assertTrue(text.contains(" | local log enabled lvl:2"));
        assertTrue(text.contains(" | hello"));
        assertFalse(text.contains("dropped"));

        SelroLixLocalLog next = new SelroLixLocalLog(context, 1);
        assertEquals(0, new File(next.filePathName).length());
        assertTrue(new String(Files.readAllBytes(Paths.get(next.lastBackupFilePath))).contains(" | hello"));
    }
}
