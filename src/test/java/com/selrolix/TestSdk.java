package com.selrolix;

import android.content.Context;

import com.selrolix.server.LocalizationServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/** Starts the SDK in a test as an app would, pointed by selrolix.xml at the server stand-in. */
final class TestSdk {
    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    private static int port;

    static Context init() throws IOException {
        if (port == 0) {
            port = LocalizationServer.start();
        }
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(null), "selrolix");
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "selrolix.xml"))) {
            out.write("<SelroLix><Connection address=\"127.0.0.1\" port=\"" + port + "\"/></SelroLix>");
        }
        SelroLix.init(context, KEY);
        return context;
    }
}
