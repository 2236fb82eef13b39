package zz;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// scratch: starts every declared activity that is in the build; to be deleted
@RunWith(RobolectricTestRunner.class)
public class ScreensScratchTest {
    @Test
    public void startAll() throws Exception {
        try { Class.forName("stubs.StandIns").getMethod("start").invoke(null); } catch (Throwable t) { System.out.println("SCR no standins " + t); }
        String m = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        Matcher mt = Pattern.compile("<activity[^>]*?android:name=\"([^\"]+)\"", Pattern.DOTALL).matcher(m);
        String only = System.getProperty("scr.only");
        int ok = 0, bad = 0, absent = 0;
        while (mt.find()) {
            String n = mt.group(1);
            if (n.startsWith(".")) n = "com.dranevex.zhiwang" + n;
            if (only != null && !n.contains(only)) continue;
            Class<?> c;
            try { c = Class.forName(n); } catch (Throwable t) { absent++; continue; }
            try {
                Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
                Robolectric.buildActivity((Class<Activity>) c, i).setup();
                ok++;
                System.out.println("SCR OK " + n);
            } catch (Throwable t) {
                bad++;
                Throwable r = t;
                while (r.getCause() != null && r.getCause() != r) r = r.getCause();
                StringBuilder sb = new StringBuilder("SCR FAIL " + n + " : " + r);
                int k = 0;
                for (StackTraceElement e : r.getStackTrace()) {
                    if (e.getClassName().startsWith("com.dranevex") && k++ < 3) sb.append("\n      at ").append(e);
                }
                if (k == 0) for (int j = 0; j < Math.min(4, r.getStackTrace().length); j++) sb.append("\n      at ").append(r.getStackTrace()[j]);
                System.out.println(sb);
            }
        }
        System.out.println("SCR ok=" + ok + " fail=" + bad + " absent=" + absent);
    }
}
