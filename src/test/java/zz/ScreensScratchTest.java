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
    public void inflateAll() throws Exception {
        android.content.Context ctx = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.dranevex.zhiwang.R.style.AppTheme);
        android.view.LayoutInflater inf = android.view.LayoutInflater.from(ctx);
        int ok = 0, bad = 0;
        for (java.lang.reflect.Field f : com.dranevex.zhiwang.R.layout.class.getFields()) {
            try {
                inf.inflate(f.getInt(null), new android.widget.FrameLayout(ctx), false);
                ok++;
            } catch (Throwable e) {
                Throwable r = e;
                while (r.getCause() != null && r.getCause() != r) r = r.getCause();
                if (r instanceof ClassNotFoundException) { System.out.println("INF NOCLASS " + f.getName() + " " + r.getMessage()); continue; }
                bad++;
                System.out.println("INF FAIL " + f.getName() + " : " + r + (r.getStackTrace().length > 0 ? " at " + r.getStackTrace()[0] : ""));
            }
        }
        System.out.println("INF ok=" + ok + " fail=" + bad);
    }

    @Test
    public void tabFragments() throws Exception {
        try { Class.forName("stubs.StandIns").getMethod("start").invoke(null); } catch (Throwable t) { }
        if (new java.io.File("/tmp/lay/login").exists()) {
            Class<?> uc = Class.forName("com.dranevex.zhiwang.bean.User");
            Object u = uc.newInstance();
            uc.getField("user_id").setLong(u, 1L);
            uc.getField("success_pay_bank_cards").set(u, java.lang.reflect.Array.newInstance(Class.forName("com.dranevex.zhiwang.bean.BankCard"), 0));
            Class.forName("com.dranevex.zhiwang.QxfApplication").getMethod("setCurrentUser", uc).invoke(null, u);
        }
        String[] names = {"com.dranevex.zhiwang.activity.recommend.RecommendFragment", "com.dranevex.zhiwang.activity.ProductListFragment",
                "com.dranevex.zhiwang.activity.pension.InvestPlanFragment", "com.dranevex.zhiwang.activity.asset.AssetsFragment"};
        for (String n : names) {
            Class<?> c;
            try { c = Class.forName(n); } catch (Throwable t) { System.out.println("FRG absent " + n); continue; }
            try {
                android.support.v4.app.FragmentActivity a = (android.support.v4.app.FragmentActivity) Robolectric.buildActivity((Class<Activity>) Class.forName("com.dranevex.zhiwang.activity.TabContainerActivity")).setup().get();
                android.support.v4.app.Fragment fr = (android.support.v4.app.Fragment) c.newInstance();
                a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fr).commitNow();
                System.out.println("FRG OK " + n);
            } catch (Throwable t) {
                Throwable r = t;
                while (r.getCause() != null && r.getCause() != r) r = r.getCause();
                StringBuilder sb = new StringBuilder("FRG FAIL " + n + " : " + r);
                int k = 0;
                for (StackTraceElement e : r.getStackTrace()) if (e.getClassName().startsWith("com.dranevex") && k++ < 3) sb.append("\n      at ").append(e);
                System.out.println(sb);
            }
        }
    }

    @Test
    public void startAll() throws Exception {
        try { Class.forName("stubs.StandIns").getMethod("start").invoke(null); } catch (Throwable t) { System.out.println("SCR no standins " + t); }
        String m = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        Matcher mt = Pattern.compile("<activity[^>]*?android:name=\"([^\"]+)\"", Pattern.DOTALL).matcher(m);
        String only = System.getProperty("scr.only");
        if (new java.io.File("/tmp/lay/login").exists()) {
            Class<?> uc = Class.forName("com.dranevex.zhiwang.bean.User");
            Object u = uc.newInstance();
            uc.getField("user_id").setLong(u, 1L);
            uc.getField("success_pay_bank_cards").set(u, java.lang.reflect.Array.newInstance(Class.forName("com.dranevex.zhiwang.bean.BankCard"), 0));
            Class.forName("com.dranevex.zhiwang.QxfApplication").getMethod("setCurrentUser", uc).invoke(null, u);
        }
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
